/*
 * Ends a successful authorization-code request at the authorization endpoint. The handler casts
 * the authentication to the code request token and rebuilds the remote address and host from the
 * servlet request with its own details source. It writes the log entry only for a signed-in
 * principal, then builds the client redirect and sends it through a default redirect strategy. No
 * request parameters are read here; every value comes from the authenticated token.
 */
package org.ralmemex.oauth.authorization.portal.web.authentication;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.ralmemex.form.authorization.authentication.LoginedAuthenticationToken;
import org.ralmemex.form.web.authentication.WebAuthenticationDetails;
import org.ralmemex.form.web.authentication.WebAuthenticationDetailsSource;
import org.ralmemex.oauth.authorization.service.AuthorizeServerLogService;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationToken;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

/**
 * 授权端点的响应处理: logs the authorization of a signed-in user, then redirects to the redirect
 * URI with the code and, when there is one, the state.
 */
public class AuthorizationEndpointSuccessHandler implements AuthenticationSuccessHandler {

    private final AuthorizeServerLogService logService;
    private final WebAuthenticationDetailsSource authenticationDetailsSource = new WebAuthenticationDetailsSource();
    private final RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();

    public AuthorizationEndpointSuccessHandler(AuthorizeServerLogService logService) {
        this.logService = logService;
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
                                        Authentication authentication) throws IOException {
        // The cast expects the authorization endpoint's code request token. Any other
        // Authentication type stops here with a ClassCastException before anything is logged or
        // redirected.
        OAuth2AuthorizationCodeRequestAuthenticationToken authorizationCodeRequestAuthentication =
                (OAuth2AuthorizationCodeRequestAuthenticationToken) authentication;
        // Only this principal type carries the session identity and user id that the log needs.
        // Any other principal skips logging but still gets the redirect below.
        if (authorizationCodeRequestAuthentication.getPrincipal() instanceof LoginedAuthenticationToken loginedAuthenticationToken) {
            WebAuthenticationDetails webAuthenticationDetails = authenticationDetailsSource.buildDetails(request);
            // The scopes are logged as one comma-joined string, so the set {openid, profile} is
            // stored as "openid,profile", in the set's iteration order.
            logService.logAuthorization(loginedAuthenticationToken.getUserSessionIdentity(),
                    webAuthenticationDetails.getRemoteAddress(), webAuthenticationDetails.getHost(),
                    loginedAuthenticationToken.getUserId(), authorizationCodeRequestAuthentication.getClientId(),
                    StringUtils.collectionToCommaDelimitedString(authorizationCodeRequestAuthentication.getScopes()),
                    authorizationCodeRequestAuthentication.getRedirectUri());
        }

        // The builder keeps any query the registered redirect URI already has and appends code
        // after it. The state comes last, which the flow tests rely on when they check that the
        // redirect ends with the state.
        UriComponentsBuilder uriBuilder = UriComponentsBuilder
                .fromUriString(authorizationCodeRequestAuthentication.getRedirectUri())
                .queryParam(OAuth2ParameterNames.CODE, authorizationCodeRequestAuthentication.getAuthorizationCode().getTokenValue());
        // A null or blank state is left out entirely instead of being sent as an empty parameter.
        if (StringUtils.hasText(authorizationCodeRequestAuthentication.getState())) {
            // The state is client-supplied text, so it is percent-encoded before it is joined into
            // the URI. For example, "a b&c" goes out as "a%20b%26c" and cannot split into extra
            // parameters.
            uriBuilder.queryParam(OAuth2ParameterNames.STATE,
                    UriUtils.encode(authorizationCodeRequestAuthentication.getState(), StandardCharsets.UTF_8));
        }
        // The values are encoded above, so build(true) takes the URI as it stands.
        this.redirectStrategy.sendRedirect(request, response, uriBuilder.build(true).toUriString());
    }
}
