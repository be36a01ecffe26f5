package com.fentatra.base.port;

import com.fentatra.base.exception.FentatraException;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

/** A network port. */
public final class Port {
    /** The port's number. */
    private final int number;

    /** Creates a port. */
    private Port(int number) {
        this.number = number;
    }

    /** @return the port of this number. */
    public static Port of(int number) {
        return new Port(number);
    }

    /** @return the port of this number, given as text. */
    public static Port of(String number) {
        return new Port(Integer.parseInt(number));
    }

    /** @return the first port from start up that is not excluded and is free now. */
    public static Port findFreePort(int start, Protocol protocol, List<Port> excluded) {
        for (int number = start; number <= 65535; number++) {
            if (!excluded.contains(Port.of(number))) {
                try (ServerSocket ignored = new ServerSocket(number)) {
                    return Port.of(number);
                } catch (IOException ignored) {
                    // In use: try the next one
                }
            }
        }
        throw new FentatraException("No free " + protocol + " port from " + start);
    }

    /** @return the port's number. */
    public int getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Port && ((Port) o).number == number;
    }

    @Override
    public int hashCode() {
        return number;
    }

    @Override
    public String toString() {
        return String.valueOf(number);
    }
}
