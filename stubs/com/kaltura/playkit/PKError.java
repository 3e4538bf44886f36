/*
 * Stand-in for the Kaltura SDK's player error, not the real SDK: type, message, fatal flag and
 * the exception behind it.
 */
package com.kaltura.playkit;

public class PKError {

    public final Object errorType;
    public final String message;
    public final Throwable exception;
    private final boolean fatal;

    public PKError(Object errorType, String message, boolean fatal, Throwable exception) {
        this.errorType = errorType;
        this.message = message;
        this.fatal = fatal;
        this.exception = exception;
    }

    public boolean isFatal() {
        return fatal;
    }
}
