package org.ralmemex.form.authorization.web.authentication;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.ralmemex.form.authorization.authentication.LoginedAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.savedrequest.DefaultSavedRequest;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;

/**
 * Stand-in for the maker's form sign-in module: after sign-in, redirects to the customized target,
 * else to the saved request (unless it was the login page), else to "/".
 */
public class LoginSuccessHandler implements AuthenticationSuccessHandler {

    private final RequestCache requestCache = new HttpSessionRequestCache();
    private final RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();
    private final String loginPageUri;

    public LoginSuccessHandler(String loginPageUri) {
        this.loginPageUri = loginPageUri;
    }

    /**
     * Null keeps the default target.
     */
    protected String determineCustomizeTargetUri(HttpServletRequest request,
                                                 LoginedAuthenticationToken loginedAuthentication) {
        return null;
    }

    protected String getSavedRequest(final DefaultSavedRequest savedRequest) {
        return savedRequest.getRedirectUrl();
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
                                        Authentication authentication) throws IOException {
        String targetUri = determineCustomizeTargetUri(request, (LoginedAuthenticationToken) authentication);
        SavedRequest savedRequest = requestCache.getRequest(request, response);
        requestCache.removeRequest(request, response);
        if (targetUri == null && savedRequest instanceof DefaultSavedRequest defaultSavedRequest
                && !loginPageUri.equals(defaultSavedRequest.getServletPath())) {
            targetUri = getSavedRequest(defaultSavedRequest);
        }
        redirectStrategy.sendRedirect(request, response, targetUri != null ? targetUri : "/");
    }
}
