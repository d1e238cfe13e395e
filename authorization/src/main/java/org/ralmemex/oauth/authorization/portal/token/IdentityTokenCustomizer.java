package org.ralmemex.oauth.authorization.portal.token;

import java.security.NoSuchAlgorithmException;

import org.ralmemex.exception.ExceptionWrapUtils;
import org.ralmemex.form.authorization.authentication.LoginedAuthenticationToken;
import org.ralmemex.form.authorization.service.UserService;
import org.ralmemex.oauth.authorization.portal.oidc.authentication.LogoutBackendAuthenticationProvider;
import org.springframework.security.oauth2.core.oidc.endpoint.OidcParameterNames;
import org.springframework.security.oauth2.server.authorization.token.JwtEncodingContext;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenCustomizer;

/**
 * Puts the signed-in session into the ID token: its sid claim is the unpadded base64url SHA-256 of
 * the user session identity, the value the back-channel logout checks.
 */
public class IdentityTokenCustomizer implements OAuth2TokenCustomizer<JwtEncodingContext> {

    private final UserService userService;

    public IdentityTokenCustomizer(UserService userService) {
        this.userService = userService;
    }

    @Override
    public void customize(JwtEncodingContext context) {
        if (OidcParameterNames.ID_TOKEN.equals(context.getTokenType().getValue())
                && context.getPrincipal() instanceof LoginedAuthenticationToken loginedAuthenticationToken) {
            try {
                // The same hash the back-channel logout compares the sid claim with.
                context.getClaims().claim("sid", LogoutBackendAuthenticationProvider.createHash(
                        loginedAuthenticationToken.getUserSessionIdentity()));
            } catch (NoSuchAlgorithmException e) {
                throw ExceptionWrapUtils.wrap(e);
            }
        }
    }
}
