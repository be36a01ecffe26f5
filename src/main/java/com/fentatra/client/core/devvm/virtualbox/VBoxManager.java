package com.fentatra.client.core.devvm.virtualbox;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.types.IpAddress;
import com.fentatra.base.util.StringUtils;
import com.fentatra.generator.config.CpuCount;
import com.fentatra.generator.config.RamMB;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Drives VirtualBox through its command line, VBoxManage, found on the PATH. */
public class VBoxManager {
    /** The folder that holds one folder per VM. */
    private final File baseFolder;

    /** Whether VMs use a host-only NIC rather than NAT. */
    final boolean hostMode;

    /** The host-only forwards this manager serves. */
    private final List<HostForward> hostForwards = new ArrayList<>();

    /** A localhost port forwarded to a VM's address and port. */
    record HostForward(IpAddress hostIp, Port port, Port localPort, ServerSocket serverSocket) {
    }

    /** Creates a manager of the VMs in this folder. */
    public VBoxManager(File baseFolder, boolean hostMode) {
        this.baseFolder = baseFolder;
        this.hostMode = hostMode;
    }

    /** Runs VBoxManage with these arguments and returns its trimmed output. */
    public String runCommand(String... args) {
        List<String> command = new ArrayList<>(List.of("VBoxManage"));
        command.addAll(List.of(args));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes()).trim();
            if (process.waitFor() != 0) {
                throw new FentatraException("VirtualBox command failed: " + command + ": " + output);
            }
            return output;
        } catch (IOException | InterruptedException e) {
            throw new FentatraException("Unable to run " + command, e);
        }
    }

    /** @return the names of the VMs in this list. */
    private List<String> listVms(String list) {
        List<String> names = new ArrayList<>();
        for (String line : StringUtils.tokenizeToStringArray(runCommand("list", list), "\n")) {
            names.add(line.substring(1, line.lastIndexOf('"')));
        }
        return names;
    }

    /** @return whether this VM is registered. */
    public boolean exists(String vmName) {
        return listVms("vms").contains(vmName);
    }

    /** @return the names of the running VMs. */
    public List<String> listRunningVms() {
        return listVms("runningvms");
    }

    /** @return the info VirtualBox gives of this VM. */
    public VmInfo getVmInfo(String vmName) {
        return new VmInfo(runCommand("showvminfo", vmName, "--machinereadable"));
    }

    /** Deletes what an earlier creation of this VM left. */
    public void prepareVm(String vmName) {
        File folder = new File(baseFolder, vmName);
        if (folder.exists()) {
            try (var paths = Files.walk(folder.toPath())) {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException e) {
                throw new FentatraException("Unable to delete " + folder, e);
            }
        }
    }

    /** Creates and registers a VM. */
    public void createVm(String vmName, String description, CpuCount cpuCount, RamMB ramMB, boolean usb) {
        runCommand("createvm", "--name", vmName, "--basefolder", baseFolder.getAbsolutePath(), "--register");
        List<String> args = new ArrayList<>(List.of("modifyvm", vmName, "--description", description,
                "--cpus", String.valueOf(cpuCount.getValue()), "--memory", String.valueOf(ramMB.getValue()),
                "--ioapic", "on", "--usb", usb ? "on" : "off"));
        args.addAll(hostMode ? List.of("--nic1", "hostonly", "--hostonlyadapter1", "vboxnet0") : List.of("--nic1", "nat"));
        runCommand(args.toArray(new String[0]));
    }

    /** @return the name of this VM's storage controller. */
    public static String getStorageControllerName(String vmName) {
        return vmName + "-SATA";
    }

    /** Adds a SATA controller to the VM. */
    public void addController(String vmName, int portCount) {
        runCommand("storagectl", vmName, "--name", getStorageControllerName(vmName), "--add", "sata",
                "--portcount", String.valueOf(portCount));
    }

    /** @return the VM's own disk image file. */
    public File getHddFile(String vmName) {
        return new File(new File(baseFolder, vmName), vmName + ".vdi");
    }

    /** Makes this file writable. */
    public void makeWritable(File file) {
        if (!file.setWritable(true)) {
            throw new FentatraException("Unable to make " + file + " writable");
        }
    }

    /** Attaches this medium, or none. */
    private void attach(String vmName, String controllerName, int port, String medium) {
        runCommand("storageattach", vmName, "--storagectl", controllerName, "--port", String.valueOf(port),
                "--device", "0", "--type", "hdd", "--medium", medium);
    }

    /** Attaches this disk. */
    public void attachDisk(String vmName, String controllerName, File file, int port) {
        attach(vmName, controllerName, port, file.getAbsolutePath());
    }

    /** Detaches this disk and deletes it. */
    public void deleteMedium(String vmName, String controllerName, File file, int port) {
        attach(vmName, controllerName, port, "none");
        runCommand("closemedium", "disk", file.getAbsolutePath(), "--delete");
    }

    /** Unregisters the VM and deletes its files. */
    public void unregisterVm(String vmName) {
        runCommand("unregistervm", vmName, "--delete");
    }

    /** Starts the VM, with a window or headless. */
    public void startVm(String vmName, boolean gui) {
        runCommand("startvm", vmName, "--type", gui ? "gui" : "headless");
    }

    /** Powers the VM off. */
    public void poweroff(String vmName) {
        runCommand("controlvm", vmName, "poweroff");
    }

    /** @return the VM's IP address; fails until the guest has one. */
    public IpAddress getIpAddress(String vmName) {
        String value = runCommand("guestproperty", "get", vmName, "/VirtualBox/GuestInfo/Net/0/V4/IP");
        if (!value.startsWith("Value: ")) {
            throw new FentatraException("No IP address for " + vmName + ": " + value);
        }
        return IpAddress.of(value.substring("Value: ".length()));
    }

    /** Forwards the localhost port to the running VM's port through NAT. */
    public void addPortForward(String vmName, String name, Port port, Port localPort) {
        runCommand("controlvm", vmName, "natpf1", name + ",tcp,127.0.0.1," + localPort + ",," + port);
    }

    /** Forwards the localhost port to this address and port itself. */
    public void addPortForward(String name, String service, IpAddress hostIp, Port port, Port localPort) {
        ServerSocket serverSocket;
        try {
            serverSocket = new ServerSocket(localPort.getNumber(), 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new FentatraException("Unable to listen on localhost:" + localPort, e);
        }
        hostForwards.add(new HostForward(hostIp, port, localPort, serverSocket));
        new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket client = serverSocket.accept();
                    try {
                        Socket target = new Socket(hostIp.toString(), port.getNumber());
                        pipe(client, target);
                        pipe(target, client);
                    } catch (IOException e) {
                        // The VM's service is not reachable
                        client.close();
                    }
                } catch (IOException e) {
                    // The forward was closed
                }
            }
        }, name + "-" + service).start();
    }

    /** Copies one socket to the other on a new thread, then closes both. */
    private static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException e) {
                // A side closed
            }
        }).start();
    }

    /** @return the host-only forwards this manager serves. */
    public List<HostForward> getHostForwards() {
        return hostForwards;
    }

    /** @return the local port forwarded to this address and port, or null. */
    public static Port findForwardedPort(List<HostForward> forwards, IpAddress hostIp, Port port) {
        for (HostForward forward : forwards) {
            if (forward.hostIp().equals(hostIp) && forward.port().equals(port)) {
                return forward.localPort();
            }
        }
        return null;
    }

    /** @return the local ports of the host-only forwards. */
    public List<Port> getUsedPorts() {
        return hostForwards.stream().map(HostForward::localPort).toList();
    }

    /** Closes and drops the host-only forwards whose VM no longer runs. */
    public void syncHostPorts() {
        List<IpAddress> runningIps = new ArrayList<>();
        for (String vmName : listRunningVms()) {
            try {
                runningIps.add(getIpAddress(vmName));
            } catch (FentatraException e) {
                // No address yet
            }
        }
        try {
            for (HostForward forward : List.copyOf(hostForwards)) {
                if (!runningIps.contains(forward.hostIp())) {
                    hostForwards.remove(forward);
                    forward.serverSocket().close();
                }
            }
        } catch (IOException e) {
            throw new FentatraException("Unable to close a host forward", e);
        }
    }
}
