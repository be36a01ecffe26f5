package com.fentatra.generator.config;

/** An amount of RAM in MB. */
public final class RamMB {
    /** The value. */
    private final int value;

    /** Creates it. */
    private RamMB(int value) {
        this.value = value;
    }

    /** @return the RamMB of this value. */
    public static RamMB of(int value) {
        return new RamMB(value);
    }

    /** @return the value. */
    public int getValue() {
        return value;
    }
}
