package com.raldefen.common.core.exception;

/**
 * Unchecked wrapper for failures the caller is not expected to recover from.
 */
public class SystemException extends RuntimeException {

    public SystemException(Throwable cause) {
        super(cause);
    }

    /**
     * Keeps the cause so the original failure stays in the stack trace.
     */
    public SystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
