package com.garvozo.reporting.common;

/**
 * Thrown when the module's licence does not allow the requested report execution.
 */
public class NotLicensedException extends Exception {

    public NotLicensedException(String message) {
        super(message);
    }
}
