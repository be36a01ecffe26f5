package com.fentatra.base.enums;

import com.fentatra.base.port.Port;

/** A type of database. */
public enum DbType {
    POSTGRESQL("postgresql", "PostgreSQL", 5432),
    MYSQL("mysql", "MySQL", 3306);

    /** The db's name. */
    private final String name;

    /** The db's description. */
    private final String description;

    /** The db's own port. */
    private final Port port;

    /** Creates a db type. */
    DbType(String name, String description, int port) {
        this.name = name;
        this.description = description;
        this.port = Port.of(port);
    }

    /** @return the db's name. */
    public String getName() {
        return name;
    }

    /** @return the db's description. */
    public String getDescription() {
        return description;
    }

    /** @return the db's own port. */
    public Port getPort() {
        return port;
    }
}
