/*
 * JUnit tests that drive DevVm through a VBoxManager over a temporary folder: NAT and host-only
 * start, stop and restart, recreating a lost disk, destroy, and VmInfo parsing. The devVm helper
 * keeps each Dev VM and its manager in fields so the AfterEach hook can destroy it. Each test runs
 * on its own thread with a 60-second limit.
 */
package com.fentatra.client.core.devvm.virtualbox;

import static com.fentatra.base.enums.DbType.POSTGRESQL;
import static org.junit.jupiter.api.Assertions.*;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.types.IpAddress;
import com.fentatra.generator.template.Template;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Runs each Dev VM job against the VirtualBox stand-in. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class DevVmTest {
    @TempDir
    File dir;
    VBoxManager manager;
    DevVm devVm;

    DevVm devVm(String app, boolean hostMode) throws IOException {
        // Writes a one-byte t.vdi beside the template's t.vdi.xz path, so the unpacked image the
        // template expects is present.
        Files.write(new File(dir, "t.vdi").toPath(), new byte[] {1});
        manager = new VBoxManager(dir, hostMode);
        return devVm = new DevVm(manager, new Template("t", "1", new File(dir, "t.vdi.xz")),
                new AppCoordinates("o", app), POSTGRESQL);
    }

    @AfterEach
    void destroy() {
        if (devVm != null) {
            devVm.destroy();
        }
    }

    @Test
    void startNatForwardsLocalPortToDb() throws IOException {
        devVm("nat", false).start();
        assertTrue(devVm.isRunning());
        assertEquals(IpAddress.of("10.0.2.2"), devVm.getHostIp());
        Port port = devVm.getForwardedPort(POSTGRESQL);
        assertEquals(port, devVm.getDbPort(POSTGRESQL));
        // The VM's machine-readable info must hold a rule named postgresql on that same port.
        assertEquals(port, manager.getVmInfo("t-1_o-nat").findForwardingPort("postgresql"));
    }

    @Test
    void startHostRelaysToVmAddressUntilStop() throws IOException {
        devVm("host", true).start();
        int port = devVm.getForwardedPort(POSTGRESQL).getNumber();
        // Listens on 5432, PostgreSQL's own port, at the VM's address, so one byte each way proves
        // the localhost relay works in both directions.
        try (ServerSocket db = new ServerSocket(5432, 1, InetAddress.getByName(devVm.getHostIp().toString()));
             Socket client = new Socket("localhost", port);
             Socket server = db.accept()) {
            client.getOutputStream().write(42);
            assertEquals(42, server.getInputStream().read());
            server.getOutputStream().write(7);
            assertEquals(7, client.getInputStream().read());
        }
        devVm.stop();
        // After stop nothing listens on the forwarded port, so connecting is refused.
        assertThrows(ConnectException.class, () -> new Socket("localhost", port));
        devVm.start();
        assertEquals(manager.getIpAddress("t-1_o-host"), devVm.getHostIp());
    }

    @Test
    void startOnRunningVmReusesForward() throws IOException {
        // Runs in NAT and then host-only mode, destroying each VM before the next; a second start
        // must keep the same forwarded port.
        for (boolean hostMode : new boolean[] {false, true}) {
            devVm("running" + hostMode, hostMode).start();
            Port port = devVm.getForwardedPort(POSTGRESQL);
            devVm.start();
            assertEquals(port, devVm.getForwardedPort(POSTGRESQL));
            devVm.destroy();
        }
    }

    @Test
    void startRecreatesVmWhoseDiskIsGone() throws IOException {
        devVm("gone", false).start();
        // Deleting the disk image must make the next start create it again.
        assertTrue(manager.getHddFile("t-1_o-gone").delete());
        devVm.start();
        assertTrue(manager.getHddFile("t-1_o-gone").exists());
    }

    @Test
    void stopPowersOffAndFreshStartReplacesNatRules() throws IOException {
        devVm("stop", false).start();
        devVm.stop();
        assertFalse(devVm.isRunning());
        devVm.start();
        // After a fresh start exactly one forwarding rule, postgresql, is left.
        assertEquals(List.of("postgresql"), List.copyOf(manager.getVmInfo("t-1_o-stop").listForwardedHosts()));
    }

    @Test
    void destroyRemovesVmAndFiles() throws IOException {
        devVm("destroy", false).start();
        devVm.destroy();
        assertFalse(manager.exists("t-1_o-destroy"));
        assertFalse(new File(dir, "t-1_o-destroy").exists());
    }

    @Test
    void vmInfoReadsForwardsAndDiskAndRejectsBadInfo() {
        // The Forwarding value reads name, protocol, host IP, host port, empty guest IP, guest
        // port, so pg maps host port 5433; key C-0-0 gives controller C's disk.
        VmInfo info = new VmInfo("storagecontrollername0=\"C\"\n\"C-0-0\"=\"/d.vdi\"\n"
                + "Forwarding(0)=\"pg,tcp,127.0.0.1,5433,,5432\"\n");
        assertEquals(List.of("pg"), List.copyOf(info.listForwardedHosts()));
        assertEquals(Port.of(5433), info.findForwardingPort("pg"));
        assertEquals("/d.vdi", info.getDiskPath());
        // A key missing from the info throws FentatraException, while input such as "bad" throws
        // FentatraBugException.
        assertThrows(FentatraException.class, () -> info.getValue("CfgFile"));
        assertThrows(FentatraBugException.class, () -> new VmInfo("bad"));
    }
}
