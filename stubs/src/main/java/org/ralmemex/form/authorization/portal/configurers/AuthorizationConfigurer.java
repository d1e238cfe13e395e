package org.ralmemex.form.authorization.portal.configurers;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.ralmemex.form.CommonWebProperties;
import org.ralmemex.form.authorization.authentication.LoginedAuthenticationToken;
import org.ralmemex.form.authorization.service.LogService;
import org.ralmemex.form.authorization.service.SessionRepository;
import org.ralmemex.form.authorization.service.UserService;
import org.ralmemex.form.authorization.web.authentication.LoginSuccessHandler;
import org.ralmemex.form.web.authentication.WebAuthenticationDetails;
import org.ralmemex.form.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.logout.LogoutFilter;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.HtmlUtils;

/**
 * Stand-in for the maker's form sign-in module: the login page (GET: the form; POST: sign in), the
 * login endpoint (POST /api/login) and the logout endpoint (POST /api/logout). Sign-in takes the
 * username and password parameters.
 */
public class AuthorizationConfigurer extends AbstractHttpConfigurer<AuthorizationConfigurer, HttpSecurity> {

    public static final String LOGIN_ENDPOINT_URI = "/api/login";
    public static final String LOGOUT_ENDPOINT_URI = "/api/logout";

    private final AuthorizeEndpoint authorizeEndpoint = new AuthorizeEndpoint();
    private final UserEndpoint userEndpoint = new UserEndpoint();
    private RequestMatcher endpointsMatcher;

    public RequestMatcher getEndpointsMatcher() {
        // Read at match time, so the matcher can be handed out before init builds it.
        return request -> this.endpointsMatcher.matches(request);
    }

    public AuthorizationConfigurer authorizeEndpoint(Customizer<AuthorizeEndpoint> customizer) {
        customizer.customize(authorizeEndpoint);
        return this;
    }

    public AuthorizationConfigurer userEndpoint(Customizer<UserEndpoint> customizer) {
        customizer.customize(userEndpoint);
        return this;
    }

    @Override
    public void init(HttpSecurity httpSecurity) {
        String loginPageUri = getBean(httpSecurity, CommonWebProperties.class).getLoginPageUri();
        this.endpointsMatcher = new OrRequestMatcher(AntPathRequestMatcher.antMatcher(loginPageUri),
                AntPathRequestMatcher.antMatcher(HttpMethod.POST, LOGIN_ENDPOINT_URI),
                AntPathRequestMatcher.antMatcher(HttpMethod.POST, LOGOUT_ENDPOINT_URI));
    }

    @Override
    public void configure(HttpSecurity httpSecurity) {
        String loginPageUri = getBean(httpSecurity, CommonWebProperties.class).getLoginPageUri();
        AuthenticationSuccessHandler defaultHandler = new LoginSuccessHandler(loginPageUri);
        httpSecurity.addFilterBefore(new EndpointFilter(loginPageUri, getBean(httpSecurity, UserService.class),
                getBean(httpSecurity, SessionRepository.class), getBean(httpSecurity, LogService.class),
                orDefault(authorizeEndpoint.loginPageEndpoint.authenticationSuccessHandler, defaultHandler),
                orDefault(authorizeEndpoint.loginEndpoint.authenticationSuccessHandler, defaultHandler),
                orDefault(userEndpoint.logoutEndpoint.authenticationSuccessHandler,
                        (request, response, authentication) -> response.setStatus(HttpServletResponse.SC_OK))),
                LogoutFilter.class);
    }

    private static AuthenticationSuccessHandler orDefault(AuthenticationSuccessHandler handler,
                                                          AuthenticationSuccessHandler defaultHandler) {
        return handler != null ? handler : defaultHandler;
    }

    private static <T> T getBean(HttpSecurity httpSecurity, Class<T> type) {
        return httpSecurity.getSharedObject(ApplicationContext.class).getBean(type);
    }

    public static final class AuthorizeEndpoint {

        private final Endpoint loginPageEndpoint = new Endpoint();
        private final Endpoint loginEndpoint = new Endpoint();

        public AuthorizeEndpoint loginPageEndpoint(Customizer<Endpoint> customizer) {
            customizer.customize(loginPageEndpoint);
            return this;
        }

        public AuthorizeEndpoint loginEndpoint(Customizer<Endpoint> customizer) {
            customizer.customize(loginEndpoint);
            return this;
        }
    }

    public static final class UserEndpoint {

        private final Endpoint logoutEndpoint = new Endpoint();

        public UserEndpoint logoutEndpoint(Customizer<Endpoint> customizer) {
            customizer.customize(logoutEndpoint);
            return this;
        }
    }

    public static final class Endpoint {

        private AuthenticationSuccessHandler authenticationSuccessHandler;

        public Endpoint authenticationSuccessHandler(AuthenticationSuccessHandler authenticationSuccessHandler) {
            this.authenticationSuccessHandler = authenticationSuccessHandler;
            return this;
        }
    }

    private static final class EndpointFilter extends OncePerRequestFilter {

        private final String loginPageUri;
        private final UserService userService;
        private final SessionRepository sessionRepository;
        private final LogService logService;
        private final AuthenticationSuccessHandler loginPageHandler;
        private final AuthenticationSuccessHandler loginHandler;
        private final AuthenticationSuccessHandler logoutHandler;
        private final RequestMatcher loginPageMatcher;
        private final RequestMatcher loginMatcher = AntPathRequestMatcher.antMatcher(HttpMethod.POST, LOGIN_ENDPOINT_URI);
        private final RequestMatcher logoutMatcher = AntPathRequestMatcher.antMatcher(HttpMethod.POST, LOGOUT_ENDPOINT_URI);
        private final SecurityContextRepository securityContextRepository = new HttpSessionSecurityContextRepository();
        private final WebAuthenticationDetailsSource detailsSource = new WebAuthenticationDetailsSource();

        private EndpointFilter(String loginPageUri, UserService userService, SessionRepository sessionRepository,
                               LogService logService, AuthenticationSuccessHandler loginPageHandler,
                               AuthenticationSuccessHandler loginHandler, AuthenticationSuccessHandler logoutHandler) {
            this.loginPageUri = loginPageUri;
            this.userService = userService;
            this.sessionRepository = sessionRepository;
            this.logService = logService;
            this.loginPageHandler = loginPageHandler;
            this.loginHandler = loginHandler;
            this.logoutHandler = logoutHandler;
            this.loginPageMatcher = AntPathRequestMatcher.antMatcher(loginPageUri);
        }

        @Override
        protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
                throws ServletException, IOException {
            if (loginPageMatcher.matches(request) && HttpMethod.GET.matches(request.getMethod())) {
                writeLoginPage(request, response);
            } else if (loginPageMatcher.matches(request) && HttpMethod.POST.matches(request.getMethod())) {
                signIn(request, response, loginPageHandler);
            } else if (loginMatcher.matches(request)) {
                signIn(request, response, loginHandler);
            } else if (logoutMatcher.matches(request)) {
                signOut(request, response);
            } else {
                filterChain.doFilter(request, response);
            }
        }

        private void writeLoginPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
            CsrfToken csrfToken = (CsrfToken) request.getAttribute(CsrfToken.class.getName());
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write("<!DOCTYPE html><html><body><form method=\"post\" action=\""
                    + HtmlUtils.htmlEscape(request.getContextPath() + loginPageUri) + "\">"
                    + "<input name=\"username\"><input name=\"password\" type=\"password\">"
                    + (csrfToken == null ? "" : "<input type=\"hidden\" name=\"" + csrfToken.getParameterName()
                    + "\" value=\"" + csrfToken.getToken() + "\">")
                    + "<button type=\"submit\">Sign in</button></form></body></html>");
        }

        private void signIn(HttpServletRequest request, HttpServletResponse response,
                            AuthenticationSuccessHandler successHandler) throws IOException, ServletException {
            // The user session identity is the HTTP session's id, created or changed at sign-in.
            String userSessionIdentity = request.getSession(false) != null ? request.changeSessionId()
                    : request.getSession().getId();
            LoginedAuthenticationToken authentication = userService.authenticate(request.getParameter("username"),
                    request.getParameter("password"), userSessionIdentity);
            if (authentication == null) {
                response.sendRedirect(request.getContextPath() + loginPageUri + "?error");
                return;
            }
            authentication.setDetails(detailsSource.buildDetails(request));
            sessionRepository.add(authentication.getUserSessionIdentity());
            SecurityContext context = SecurityContextHolder.createEmptyContext();
            context.setAuthentication(authentication);
            SecurityContextHolder.setContext(context);
            securityContextRepository.saveContext(context, request, response);
            successHandler.onAuthenticationSuccess(request, response, authentication);
        }

        private void signOut(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            if (authentication instanceof LoginedAuthenticationToken loginedAuthentication) {
                sessionRepository.remove(loginedAuthentication.getUserSessionIdentity());
                WebAuthenticationDetails details = detailsSource.buildDetails(request);
                logService.logLogout(loginedAuthentication.getUserSessionIdentity(), details.getRemoteAddress(),
                        details.getHost(), loginedAuthentication.getUserId());
            }
            SecurityContextHolder.clearContext();
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.invalidate();
            }
            logoutHandler.onAuthenticationSuccess(request, response, authentication);
        }
    }
}
