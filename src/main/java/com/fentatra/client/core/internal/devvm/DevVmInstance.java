package com.fentatra.client.core.internal.devvm;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.port.Port;
import com.fentatra.base.types.IpAddress;

/** A Dev VM serving an app's database. */
public interface DevVmInstance {
    /** @return the IP address at which the host reaches this Dev VM. */
    IpAddress getHostIp();

    /** @return the localhost port forwarded to this db. */
    Port getForwardedPort(DbType dbType);

    /** @return the port to connect to for this db. */
    Port getDbPort(DbType dbType);

    /** Starts the Dev VM, creating it when missing. */
    void start();

    /** Stops the Dev VM. */
    void stop();

    /** @return whether the Dev VM is running. */
    boolean isRunning();

    /** Destroys the Dev VM and its files. */
    void destroy();
}
