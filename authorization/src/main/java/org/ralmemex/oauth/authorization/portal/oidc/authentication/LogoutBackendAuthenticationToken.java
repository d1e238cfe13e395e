/*
 * Carries a logout request through Spring Security in two states. The first constructor builds the
 * unauthenticated request from the raw id_token_hint and the requesting username. The second
 * builds the authenticated result from the resolved ID token and stored principal, taking the hint
 * from the token value. client_id and state pass through both states unchanged.
 */
package org.ralmemex.oauth.authorization.portal.oidc.authentication;

import java.util.Collections;

import org.springframework.lang.Nullable;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.util.Assert;

public class LogoutBackendAuthenticationToken extends AbstractAuthenticationToken {

    private static final long serialVersionUID = 1L;

    private final String idTokenHint;

    private final OidcIdToken idToken;

    private final String clientId;

    private final String state;

    private final Authentication principal;

    // 请求登出的用户名
    private final String username;

    /**
     * Requires a non-blank hint; idToken and principal stay null until validation resolves them,
     * and the token is marked unauthenticated.
     */
    public LogoutBackendAuthenticationToken(String idTokenHint,
                                            String username,
                                            @Nullable String clientId,
                                            @Nullable String state) {
        super(Collections.emptyList());
        Assert.hasText(idTokenHint, "idTokenHint不能为空值");
        this.idTokenHint = idTokenHint;
        this.idToken = null;
        this.principal = null;
        this.username = username;
        this.clientId = clientId;
        this.state = state;
        setAuthenticated(false);
    }

    /**
     * Because idTokenHint is copied from idToken, getIdTokenHint still answers on the result,
     * while username is dropped and becomes null.
     */
    public LogoutBackendAuthenticationToken(OidcIdToken idToken,
                                            Authentication principal,
                                            @Nullable String clientId,
                                            @Nullable String state) {
        super(Collections.emptyList());
        Assert.notNull(idToken, "idToken不能为空值");
        Assert.notNull(principal, "principal不能为空值");
        this.idTokenHint = idToken.getTokenValue();
        this.idToken = idToken;
        this.principal = principal;
        this.username = null;
        this.clientId = clientId;
        this.state = state;
        setAuthenticated(true);
    }

    @Override
    public Object getPrincipal() {
        return this.principal;
    }

    @Override
    public Object getCredentials() {
        // No credential is kept; the ID token takes that role and is read through getIdToken.
        return null;
    }

    public String getIdTokenHint() {
        return idTokenHint;
    }

    /**
     * Returns the {@link OidcIdToken ID Token}.
     *
     * @return the {@link OidcIdToken} if authenticated, otherwise {@code null}
     */
    @Nullable
    public OidcIdToken getIdToken() {
        return this.idToken;
    }

    /**
     * Returns the client identifier.
     *
     * @return the client identifier if present, otherwise {@code null}
     */
    @Nullable
    public String getClientId() {
        return this.clientId;
    }

    /**
     * Returns the state.
     *
     * @return the state if present, otherwise {@code null}
     */
    @Nullable
    public String getState() {
        return this.state;
    }

    public String getUsername() {
        return username;
    }
}
