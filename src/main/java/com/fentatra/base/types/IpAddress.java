package com.fentatra.base.types;

/** An IP address. */
public final class IpAddress {
    /** The address as text. */
    private final String address;

    /** Creates an IP address. */
    private IpAddress(String address) {
        this.address = address;
    }

    /** @return the IP address of this text. */
    public static IpAddress of(String address) {
        return new IpAddress(address);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IpAddress && ((IpAddress) o).address.equals(address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        return address;
    }
}
