/*
 * Carries two texts: one for the log, returned by getMessage, and one meant for core. It also
 * carries a flag marking the failure as a business error, and the second constructor also keeps
 * the cause. getStackTraceString returns the printed stack trace, cause included, as one string.
 * getErrorCode returns 0, since nothing in this class sets the code.
 */
package utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * getMessage() is the log message; getUserMessage() is what the error report tells core.
 */
public class ItgMsException extends Exception {
    private String userMessage;
    private boolean isBusinessError;
    private long errorCode;

    public ItgMsException(String userMessage, String message, boolean isBusinessError) {
        super(message);
        this.userMessage = userMessage;
        this.isBusinessError = isBusinessError;
    }

    public ItgMsException(String userMessage, String message, boolean isBusinessError, Throwable cause) {
        super(message, cause);
        this.userMessage = userMessage;
        this.isBusinessError = isBusinessError;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public boolean isBusinessError() {
        return isBusinessError;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public String getStackTraceString() {
        StringWriter sw = new StringWriter();
        printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
