package com.fentatra.generator.config;

/** A number of CPUs. */
public final class CpuCount {
    /** The value. */
    private final int value;

    /** Creates it. */
    private CpuCount(int value) {
        this.value = value;
    }

    /** @return the CpuCount of this value. */
    public static CpuCount of(int value) {
        return new CpuCount(value);
    }

    /** @return the value. */
    public int getValue() {
        return value;
    }
}
