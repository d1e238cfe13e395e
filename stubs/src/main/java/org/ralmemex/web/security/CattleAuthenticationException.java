package org.ralmemex.web.security;

import org.springframework.security.core.AuthenticationException;

/**
 * Stand-in for the maker's framework: an authentication failure with its cause.
 */
public class CattleAuthenticationException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    public CattleAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
