package org.ralmemex.oauth.authorization.portal.token;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.ralmemex.exception.ExceptionWrapUtils;
import org.ralmemex.form.authorization.authentication.LoginedAuthenticationToken;
import org.ralmemex.form.authorization.service.UserService;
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
            context.getClaims().claim("sid", createHash(loginedAuthenticationToken.getUserSessionIdentity()));
        }
    }

    private static String createHash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw ExceptionWrapUtils.wrap(e);
        }
    }
}
