package org.ralmemex.exception;

/**
 * Stand-in for the maker's framework: turns any exception into an unchecked one.
 */
public final class ExceptionWrapUtils {

    private ExceptionWrapUtils() {
    }

    public static RuntimeException wrap(Throwable e) {
        return e instanceof RuntimeException runtimeException ? runtimeException : new CattleException(e.getMessage(), e);
    }
}
