/*
 * Unchecked exception carrying a message plus a flag that tells callers whether the failed
 * operation may be retried.
 */
package com.ixsadex.connectors.anda.exception;

public class ParseException extends RuntimeException {

    /**
     * Set only by the constructor and read back through isRetryable().
     */
    private boolean isRetryable;

    public ParseException(String message, boolean isRetryable)
    {
        super(message);
        this.isRetryable = isRetryable;
    }

    public boolean isRetryable() {
        return isRetryable;
    }

}
