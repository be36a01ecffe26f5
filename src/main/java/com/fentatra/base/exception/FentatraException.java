package com.fentatra.base.exception;

/** An error reported by Fentatra. */
public class FentatraException extends RuntimeException {
    /** Creates an exception with this message. */
    public FentatraException(String message) {
        super(message);
    }

    /** Creates an exception with this message and cause. */
    public FentatraException(String message, Throwable cause) {
        super(message, cause);
    }
}
