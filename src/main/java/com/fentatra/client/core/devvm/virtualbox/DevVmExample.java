/*
 * Command-line entry point that checks its arguments and builds a VBoxManager over the user's
 * "VirtualBox VMs" folder. It wraps that manager in a DevVm for one template, app and database,
 * runs the named job, then prints the Dev VM's state.
 */
package com.fentatra.client.core.devvm.virtualbox;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.enums.DbType;
import com.fentatra.generator.template.Template;

import java.io.File;
import java.util.List;

/** Runs one job of a Dev VM from the command line. */
public final class DevVmExample {
    /** The usage line. */
    private static final String USAGE = "Usage: DevVmExample start|stop|status|destroy TEMPLATE_NAME "
            + "TEMPLATE_VERSION TEMPLATE_FILE OWNER APP postgresql|mysql [host]";

    /** Runs the job that the arguments name and prints the Dev VM's state. */
    public static void main(String[] args) {
        // It needs seven or eight arguments, and the first must be one of the four jobs; anything
        // else prints the usage line and exits.
        if (args.length < 7 || args.length > 8 || !List.of("start", "stop", "status", "destroy").contains(args[0])) {
            System.out.println(USAGE);
            return;
        }
        // The database name is upper-cased before valueOf, so "mysql" becomes MYSQL, and any other
        // name throws IllegalArgumentException.
        DbType dbType = DbType.valueOf(args[6].toUpperCase());
        VBoxManager vBoxManager = new VBoxManager(new File(System.getProperty("user.home"), "VirtualBox VMs"),
                args.length == 8 && args[7].equals("host"));
        DevVm devVm = new DevVm(vBoxManager, new Template(args[1], args[2], new File(args[3])),
                new AppCoordinates(args[4], args[5]), dbType);
        // "status" has no case here, so it only prints the state below.
        switch (args[0]) {
            case "start" -> devVm.start();
            case "stop" -> devVm.stop();
            case "destroy" -> devVm.destroy();
        }
        System.out.println("running: " + devVm.isRunning() + ", host IP: " + devVm.getHostIp() + ", db port: "
                + devVm.getDbPort(dbType) + ", forwarded port: " + devVm.getForwardedPort(dbType));
    }
}
