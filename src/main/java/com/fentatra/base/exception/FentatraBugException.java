package com.fentatra.base.exception;

/** An error caused by a bug in Fentatra. */
public class FentatraBugException extends FentatraException {
    /** Creates an exception with this message and cause. */
    public FentatraBugException(String message, Throwable cause) {
        super(message, cause);
    }
}
