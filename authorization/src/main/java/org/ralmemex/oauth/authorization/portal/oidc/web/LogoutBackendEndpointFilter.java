/*
 * Answers the OpenID Connect back-channel logout endpoint as a servlet filter: requests that match
 * the endpoint are turned into a LogoutBackendAuthenticationToken by the converter, get web
 * details built from the request, and are passed to the authentication manager, while all others
 * continue down the chain. The result goes to a success or failure handler, by default this
 * class's own onAuthenticationSuccess and sendErrorResponse. The setters swap the converter,
 * handlers and details source, and each one rejects null.
 */
package org.ralmemex.oauth.authorization.portal.oidc.web;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

import org.ralmemex.form.web.authentication.WebAuthenticationDetailsSource;
import org.ralmemex.oauth.authorization.portal.oidc.authentication.LogoutBackendAuthenticationToken;
import org.ralmemex.oauth.authorization.portal.oidc.web.authentication.LogoutBackendAuthenticationConverter;
import org.springframework.core.log.LogMessage;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.OAuth2ErrorCodes;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.web.authentication.AuthenticationConverter;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.DelegatingAuthenticationConverter;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.Assert;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Serves the back-channel logout endpoint. It converts the request, authenticates it, and replies
 * 200 with any state echoed as a header; any failure gets a 400 reply.
 */
public class LogoutBackendEndpointFilter extends OncePerRequestFilter {

    /**
     * Receives every converted logout token; the checks against the stored authorization, and the
     * session removal, happen behind this call.
     */
    private final AuthenticationManager authenticationManager;
    private final RequestMatcher endpointMatcher;
    private AuthenticationConverter authenticationConverter;
    /**
     * A replacement source must still build WebAuthenticationDetails, because the logout provider
     * casts the details to that type and a different type fails there as an exception.
     */
    protected AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource = new WebAuthenticationDetailsSource();
    /**
     * Both defaults are method references bound to this instance, so they are in place before the
     * constructor body runs.
     */
    private AuthenticationSuccessHandler authenticationSuccessHandler = this::onAuthenticationSuccess;
    private AuthenticationFailureHandler authenticationFailureHandler = this::sendErrorResponse;

    public LogoutBackendEndpointFilter(AuthenticationManager authenticationManager,
                                       RequestMatcher endpointMatcher) {
        Assert.notNull(authenticationManager, "authenticationManager不能为空值");
        Assert.notNull(endpointMatcher, "endpointMatcher不能为空值");
        this.authenticationManager = authenticationManager;
        this.endpointMatcher = endpointMatcher;
        // DelegatingAuthenticationConverter returns the first non-null result from its list, which
        // here holds only one converter, so a request that converter cannot read yields null.
        this.authenticationConverter = new DelegatingAuthenticationConverter(
                Arrays.asList(new LogoutBackendAuthenticationConverter()));
    }

    public void setAuthenticationConverter(AuthenticationConverter authenticationConverter) {
        Assert.notNull(authenticationConverter, "authenticationConverter不能为空值");
        this.authenticationConverter = authenticationConverter;
    }

    public void setAuthenticationSuccessHandler(AuthenticationSuccessHandler authenticationSuccessHandler) {
        Assert.notNull(authenticationSuccessHandler, "authenticationSuccessHandler不能为空值");
        this.authenticationSuccessHandler = authenticationSuccessHandler;
    }

    public void setAuthenticationFailureHandler(AuthenticationFailureHandler authenticationFailureHandler) {
        Assert.notNull(authenticationFailureHandler, "authenticationFailureHandler不能为空值");
        this.authenticationFailureHandler = authenticationFailureHandler;
    }

    /**
     * OncePerRequestFilter calls this at most once per request, even when the request is forwarded
     * again through the same chain.
     */
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        // Requests that do not match the endpoint pass through unchanged.
        if (!this.endpointMatcher.matches(request)) {
            // Nothing below runs for these requests, so other endpoints never see this filter's
            // error replies.
            filterChain.doFilter(request, response);
            return;
        }

        try {
            // The cast expects the converter to produce a LogoutBackendAuthenticationToken. Any
            // other type, or a null that breaks setDetails, ends in the general catch below as
            // invalid_request.
            LogoutBackendAuthenticationToken oidcLogoutAuthentication =
                    (LogoutBackendAuthenticationToken) this.authenticationConverter.convert(request);

            // Details must be set before authenticating, because the provider casts them to
            // WebAuthenticationDetails and reads the remote address and host for the logout log.
            setDetails(request, oidcLogoutAuthentication);

            // An OAuth2AuthenticationException from here keeps its own error code, such as
            // invalid_token; any other exception type is turned into invalid_request by the second
            // catch.
            Authentication oidcLogoutAuthenticationResult =
                    this.authenticationManager.authenticate(oidcLogoutAuthentication);

            // This call sits inside the try, so an exception thrown while writing the success
            // reply is also caught and routed to the failure handler.
            this.authenticationSuccessHandler.onAuthenticationSuccess(
                    request, response, oidcLogoutAuthenticationResult);
        } catch (OAuth2AuthenticationException ex) {
            // The level check skips formatting the message when trace logging is off.
            if (logger.isTraceEnabled()) {
                logger.trace(LogMessage.format("Logout request failed: %s", ex.getError()), ex);
            }
            // The filter chain is not continued after a failure, so the reply written by the
            // handler is the final response.
            this.authenticationFailureHandler.onAuthenticationFailure(request, response, ex);
        } catch (Exception ex) {
            // Any other exception is wrapped with its message, so the failure handler always
            // receives an OAuth2AuthenticationException.
            OAuth2Error error = new OAuth2Error(
                    OAuth2ErrorCodes.INVALID_REQUEST,
                    "OpenID Connect 1.0 RP-Initiated Logout Error: " + ex.getMessage(),
                    "https://openid.net/specs/openid-connect-rpinitiated-1_0.html#ValidationAndErrorHandling");
            if (logger.isTraceEnabled()) {
                logger.trace(error, ex);
            }
            // The original exception is logged only at trace level; the client gets just the
            // wrapped message inside the error.
            this.authenticationFailureHandler.onAuthenticationFailure(
                    request, response, new OAuth2AuthenticationException(error));
        }
    }

    private void setDetails(HttpServletRequest request,
                            LogoutBackendAuthenticationToken logoutRequest) {
        // With the default source, the details hold the caller's remote address and host, which
        // the provider writes into the logout log.
        logoutRequest.setDetails(authenticationDetailsSource.buildDetails(request));
    }

    public void setAuthenticationDetailsSource(AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource) {
        Assert.notNull(authenticationDetailsSource, "AuthenticationDetailsSource不能为空值");
        this.authenticationDetailsSource = authenticationDetailsSource;
    }

    private void sendErrorResponse(HttpServletRequest request, HttpServletResponse response,
                                   AuthenticationException exception) throws IOException {
        // This cast holds under this filter because both catch branches pass an
        // OAuth2AuthenticationException.
        OAuth2Error error = ((OAuth2AuthenticationException) exception).getError();
        // Every error code gets status 400, so invalid_token and invalid_request replies differ
        // only in the message text.
        response.sendError(HttpStatus.BAD_REQUEST.value(), error.toString());
    }

    private void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
                                         Authentication authentication) throws IOException {

        // Closing the wrapper in try-with-resources writes the header and status to the servlet
        // response.
        try (ServletServerHttpResponse httpResponse = new ServletServerHttpResponse(response)) {
            // A null result, or a result of another type, still gets a 200 reply but with no state
            // header.
            if (authentication != null &&
                    LogoutBackendAuthenticationToken.class.isAssignableFrom(
                            authentication.getClass())) {
                LogoutBackendAuthenticationToken logoutBackendAuthenticationToken =
                        (LogoutBackendAuthenticationToken) authentication;
                // When the request had no state, no state header is sent.
                Optional.ofNullable(logoutBackendAuthenticationToken.getState()).ifPresent((state) -> {
                    HttpHeaders headers = httpResponse.getHeaders();
                    // set replaces any value already present under the state header, so at most
                    // one is sent.
                    headers.set(OAuth2ParameterNames.STATE, state);
                });
            }
            // The status is set after the header and before the wrapper closes, so both reach the
            // servlet response together.
            httpResponse.setStatusCode(HttpStatus.OK);
        }
    }
}
