package org.ralmemex.form.authorization.authentication;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Stand-in for the maker's form sign-in module: a signed-in user, named by the username, with the
 * role codes as authorities and the identity of this sign-in's session.
 */
public class LoginedAuthenticationToken extends AbstractAuthenticationToken {

    private static final long serialVersionUID = 1L;

    private final Object userId;
    private final String userSessionIdentity;
    private final String username;

    public LoginedAuthenticationToken(Object userId, String userSessionIdentity, String username,
                                      Collection<String> roleCodes) {
        super(roleCodes.stream().map(SimpleGrantedAuthority::new).toList());
        this.userId = userId;
        this.userSessionIdentity = userSessionIdentity;
        this.username = username;
        setAuthenticated(true);
    }

    @Override
    public Object getPrincipal() {
        return username;
    }

    @Override
    public Object getCredentials() {
        return null;
    }

    public Object getUserId() {
        return userId;
    }

    public String getUserSessionIdentity() {
        return userSessionIdentity;
    }
}
