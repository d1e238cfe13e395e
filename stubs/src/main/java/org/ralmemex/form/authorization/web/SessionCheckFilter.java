package org.ralmemex.form.authorization.web;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.ralmemex.form.authorization.authentication.LoginedAuthenticationToken;
import org.ralmemex.form.authorization.service.SessionRepository;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Stand-in for the maker's form sign-in module: a signed-in request whose session identity the
 * repository no longer holds goes on unauthenticated.
 */
public class SessionCheckFilter extends OncePerRequestFilter {

    private final SessionRepository sessionRepository;

    public SessionCheckFilter(SessionRepository sessionRepository) {
        this.sessionRepository = sessionRepository;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof LoginedAuthenticationToken loginedAuthenticationToken
                && !sessionRepository.exist(loginedAuthenticationToken.getUserSessionIdentity())) {
            SecurityContextHolder.clearContext();
        }
        filterChain.doFilter(request, response);
    }
}
