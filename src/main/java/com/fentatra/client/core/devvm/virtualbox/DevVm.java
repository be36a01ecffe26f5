package com.fentatra.client.core.devvm.virtualbox;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.types.IpAddress;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.ThreadUtils;
import com.fentatra.client.core.internal.devvm.DevVmInstance;
import com.fentatra.generator.config.CpuCount;
import com.fentatra.generator.config.RamMB;
import com.fentatra.generator.template.Template;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Fentatra Dev VM.
 */
public class DevVm implements DevVmInstance {
    private static final Logger log = LoggerFactory.getLogger(DevVm.class);

    /**
     * The VirtualBoxManager to use to interact with VirtualBox.
     */
    private final VBoxManager vBoxManager;

    /**
     * The Template to use to create this Dev VM.
     */
    private final Template template;

    /**
     * The AppCoordinates this Dev VM will serve.
     */
    private final AppCoordinates appCoordinates;

    /**
     * The Database type in question.
     */
    private final DbType dbType;

    /**
     * The name of this Dev VM in VirtualBox.
     */
    private final String vmName;

    /**
     * The IP address of this Dev VM.
     */
    private IpAddress hostIp;

    /**
     * The forwarded localhost port per db.
     */
    private Map<DbType, Port> portsByDb = new HashMap<>();

    DevVm(VBoxManager vBoxManager, Template template, AppCoordinates appCoordinates, DbType dbType) {
        this.vBoxManager = vBoxManager;
        this.template = template;
        this.appCoordinates = appCoordinates;
        this.dbType = dbType;
        // Every lookup, start, stop and destroy finds the VM by this name, so changing the format
        // leaves existing VMs unfound. Example: template "t" version "2", owner "o", app "a" gives
        // "t-2_o-a".
        vmName = template.name + "-" + template.version + "_" + appCoordinates.getOwner() + "-" + appCoordinates.getName();
    }

    /**
     * @return the IP address of this Dev VM in host mode, or 10.0.2.2 otherwise.
     */
    @Override
    public final IpAddress getHostIp() {
        // hostIp stays null until start() assigns it, so in host mode this returns null before
        // start.
        return vBoxManager.hostMode ? hostIp : IpAddress.of("10.0.2.2");
    }

    /**
     * Returns the localhost port forwarded to by this Dev VM for the specified {@link DbType}.
     *
     * @return the local port
     */
    @Override
    public final Port getForwardedPort(DbType dbType) {
        // Null until start() has registered a port, and only this instance's own dbType is ever
        // registered.
        return portsByDb.get(dbType);
    }

    /**
     * Returns the port to connect to for the specified {@link DbType}: the db's own port in host mode,
     * the forwarded localhost port otherwise.
     *
     * @return the port
     */
    @Override
    public final Port getDbPort(DbType dbType) {
        return vBoxManager.hostMode ? dbType.getPort() : portsByDb.get(dbType);
    }

    /**
     * Starts the Dev VM using its name as the identifying key.
     * If the Dev VM is already running, it is not started again, only its ports are looked up.
     * <p>
     * If the Dev VM has not been created yet, it is created automatically.
     */
    @Override
    public final void start() {
        // Check if VM exists
        if (vBoxManager.exists(vmName)) {
            // VM exists. Check if its files still exist
            VmInfo vmInfo = vBoxManager.getVmInfo(vmName);
            // If the config file or disk is unreadable, the VM is destroyed and rebuilt from a
            // fresh template copy, so any data on the old disk is gone.
            File vmFile = new File(vmInfo.getValue("CfgFile"));
            if (!vmFile.canRead() || !new File(vmInfo.getDiskPath()).canRead()) {
                // Missing files. Destroy VM.
                destroy();
                // Recreate VM
                create();
            }
        } else {
            // VM does not exist yet. Create it.
            create();
        }

        // Stays null on a freshly started VM, so a new forward is always added below. Only an
        // already running VM can reuse an existing forward.
        Port port = null;
        // Read again here because the VM may have just been created or recreated above.
        VmInfo vmInfo = vBoxManager.getVmInfo(vmName);
        if (!isRunning()) {
            // Only (re)configure ports on a non-running VM
            if (vBoxManager.hostMode) {
                // Remove old host-only NIC ports
                vBoxManager.syncHostPorts();
            } else {
                // Remove old NAT adapter port forwards
                for (String forwarding : vmInfo.listForwardedHosts()) {
                    // Deletes every NAT rule, including those for other db types, leaving only the
                    // rule added below.
                    vBoxManager.runCommand("modifyvm", vmName, "--natpf1", "delete", forwarding);
                }
            }

            // This VM needs to be started
            log.info("Starting Fentatra Dev VM for " + appCoordinates + " ...");

            // Make HDD writable
            File diskFile = new File(vmInfo.getDiskPath());
            // A failure here is only logged and the VM is started anyway.
            if (!diskFile.setWritable(true)) {
                log.warn("Unable to make Dev VM HDD writable");
            }

            // Start the VM
            vBoxManager.startVm(vmName, false);

            // Find out the assigned IP
            hostIp = null;
            while (hostIp == null) {
                // Retries every 500 ms with no limit until an address is returned without an
                // exception. A null result repeats the loop at once without sleeping.
                try {
                    hostIp = vBoxManager.getIpAddress(vmName);
                } catch (Exception ignored) {
                    ThreadUtils.sleep(500);
                }
            }
        } else {
            // Find out the assigned IP
            hostIp = vBoxManager.getIpAddress(vmName);

            // Find the existing forwarding for this target VM, if any
            if (vBoxManager.hostMode) {
                // Host-only NIC
                port = VBoxManager.findForwardedPort(
                        vBoxManager.getHostForwards(), hostIp, dbType.getPort());
            } else {
                // NAT port forwarding
                port = vmInfo.findForwardingPort(dbType.getName());
            }
        }

        // Reached on every fresh start, and on a running VM that has no forward yet. The free-port
        // search starts at the db's own port number.
        if (port == null) {
            // Find a free local port to forward to the target VM service
            // For host-only NIC, ports already in use on the host network are avoided
            Port localPort = Port.findFreePort(
                    dbType.getPort().getNumber(),
                    Protocol.TCP,
                    vBoxManager.hostMode ? vBoxManager.getUsedPorts() : new ArrayList<Port>());

            // Expose the Dev VM DB on localhost
            log.info("Exposing Dev VM " + dbType.getDescription() + " port on localhost:" + localPort.getNumber());
            if (vBoxManager.hostMode) {
                // Host-only NIC: port on the vm to which you connect via the hostnet IP
                vBoxManager.addPortForward("fentatra-devvm-" + appCoordinates.getName(),
                        dbType.getName(), hostIp, dbType.getPort(), localPort);
            } else {
                // NAT port forwarding: localhost port of the host
                vBoxManager.addPortForward(vmName, dbType.getName(), dbType.getPort(), localPort);
            }

            port = localPort;
        }

        // Register opened port for this db type
        portsByDb.put(dbType, port);
    }

    /**
     * Creates this Dev VM.
     */
    private void create() {
        // Create VM
        log.info("Creating Fentatra Dev VM for " + appCoordinates + " ...");
        // The VM always gets 2 CPUs and 1024 MB of RAM.
        String vmDescription = "Fentatra Dev VM (" + template.version + ") for " + appCoordinates;
        vBoxManager.prepareVm(vmName);
        vBoxManager.createVm(vmName, vmDescription, CpuCount.of(2), RamMB.of(1024), false);

        // Get VM storage controller name
        String controllerName = VBoxManager.getStorageControllerName(vmName);

        // Add controller
        vBoxManager.addController(vmName, 1);

        // Get path of VM's own private HDD image
        File file = vBoxManager.getHddFile(vmName);

        // Copy Template HDD image to its private HDD image to be unique
        IOUtils.copy(new File(template.file.getAbsolutePath().replace(".xz", "")), file);

        // Make VM HDD writable
        vBoxManager.makeWritable(file);

        // Set a unique HDD UUID for this machine to never conflict with the template
        vBoxManager.runCommand("internalcommands", "sethduuid", file.getAbsolutePath());

        // Attach it to the Dev VM
        vBoxManager.attachDisk(vmName, controllerName, file, 0);
    }

    /**
     * Stops the Dev VM using its name as the identifying key.
     * If the Dev VM is not running, it is not powered off.
     */
    @Override
    public final void stop() {
        // Powering off only a running VM lets stop() run on a stopped or missing VM, which
        // destroy() relies on.
        List<String> runningVms = vBoxManager.listRunningVms();
        if (runningVms.contains(vmName)) {
            log.info("Shutting down Fentatra Dev VM for " + appCoordinates + " ...");
            vBoxManager.poweroff(vmName);
        }

        if (vBoxManager.hostMode) {
            // Remove stopped VM ports
            vBoxManager.syncHostPorts();
        }
    }

    /**
     * Returns whether this Dev VM is currently running.
     *
     * @return <code>true</code> if running, <code>false</code> if not.
     */
    @Override
    public final boolean isRunning() {
        return vBoxManager.listRunningVms().contains(vmName);
    }

    /**
     * Destroys the Dev VM if it exists, and deletes all its underlying files.
     */
    @Override
    public final void destroy() {
        // Stop
        stop();

        // Destroy VM
        if (vBoxManager.exists(vmName)) {
            log.info("Destroying Fentatra Dev VM for " + appCoordinates + " ...");

            // The controller name must be read before the medium is deleted and the VM is
            // unregistered.
            String controllerName = VBoxManager.getStorageControllerName(vmName);

            // Delete the Dev VM's associated HDD
            vBoxManager.deleteMedium(vmName, controllerName, vBoxManager.getHddFile(vmName), 0);

            // Unregister and delete the Dev VM
            vBoxManager.unregisterVm(vmName);
        }

        if (vBoxManager.hostMode) {
            // Remove stopped VM ports
            vBoxManager.syncHostPorts();
        }
    }
}
