package org.ralmemex.exception;

/**
 * Stand-in for the maker's framework: its unchecked exception.
 */
public class CattleException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CattleException(String message) {
        super(message);
    }

    public CattleException(String message, Throwable cause) {
        super(message, cause);
    }
}
