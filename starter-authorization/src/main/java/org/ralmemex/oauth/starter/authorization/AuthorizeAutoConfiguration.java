/*
 * Registers two Spring Security filter chains for an OAuth authorization server. The first chain
 * is limited to the configurer's endpoints. It opens the login page to GET requests and attaches
 * success handlers to the login-page, login and logout endpoints. The second chain takes every
 * other request. It adds a session check, lets error dispatches and configured ignore patterns
 * through, and sends HTML requests that lack sign-in to a login URL built from the host URL and
 * login page URI. Both chains set the same response headers, and defaults come from the bundled
 * properties file, which is loaded before AuthorizationAutoConfiguration runs.
 */
package org.ralmemex.oauth.starter.authorization;

import jakarta.servlet.DispatcherType;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.form.CommonWebProperties;
import org.ralmemex.form.authorization.AuthorizationAutoConfiguration;
import org.ralmemex.form.authorization.portal.configurers.AuthorizationConfigurer;
import org.ralmemex.form.authorization.service.SessionRepository;
import org.ralmemex.form.authorization.service.UserService;
import org.ralmemex.form.authorization.web.SessionCheckFilter;
import org.ralmemex.form.environment.service.ProtectionService;
import org.ralmemex.oauth.authorization.client.RegisteredClientRepositoryEnhance;
import org.ralmemex.oauth.authorization.portal.web.authentication.AuthorizeServerLoginPageSuccessHandler;
import org.ralmemex.oauth.authorization.portal.web.authentication.AuthorizeServerLoginSuccessHandler;
import org.ralmemex.oauth.authorization.portal.web.authentication.UserLogoutSuccessHandler;
import org.ralmemex.security.crypto.SmUtils;
import org.ralmemex.utils.redis.RedisTemplateUtils;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.settings.AuthorizationServerSettings;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.context.SecurityContextHolderFilter;
import org.springframework.security.web.header.writers.XXssProtectionHeaderWriter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.MediaTypeRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * 此自动化配置类，将注入两个安全过滤链
 * 一个是针对用于鉴权服务器授权端点及登录页和登录接口的过滤链
 * 一个是关于其它路径资源的过滤链
 */
@AutoConfiguration(before = AuthorizationAutoConfiguration.class)
@PropertySource(value = "classpath:/org/ralmemex/oauth/starter/authorization/authorize.properties")
@EnableConfigurationProperties(AuthorizeWebProperties.class)
public class AuthorizeAutoConfiguration {

    /**
     * Trailing separator removed from the host URL before the login page URI is appended.
     */
    static final String SLASH = "/";
    /**
     * Defining a bean with this name replaces the authorization chain below.
     */
    static final String SECURITY_FILTER_CHAIN_BEAN_NAME_AUTHORIZATION = "authorizationSecurityFilterChain";
    /**
     * Defining a bean with this name replaces the catch-all chain below.
     */
    static final String SECURITY_FILTER_CHAIN_BEAN_NAME = "securityFilterChain";

    /**
     * Highest precedence so the endpoint chain is matched before the catch-all chain. The security
     * matcher keeps it from claiming any other request.
     */
    @Bean(name = SECURITY_FILTER_CHAIN_BEAN_NAME_AUTHORIZATION)
    @ConditionalOnMissingBean(name = SECURITY_FILTER_CHAIN_BEAN_NAME_AUTHORIZATION)
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public SecurityFilterChain authorizationSecurityFilterChain(HttpSecurity httpSecurity, CommonWebProperties commonWebProperties,
                                                                UserService userService, RegisteredClientRepositoryEnhance registeredClientRepository,
                                                                AuthorizationServerSettings authorizationServerSettings,
                                                                ProtectionService protectionService, SessionRepository sessionRepository,
                                                                OAuth2AuthorizationService authorizationService, RedisTemplateUtils redisTemplateUtils) throws Exception {
        // One configurer instance supplies both the matcher that scopes this chain and the
        // endpoint setup applied through with(), so the requests this chain claims and the
        // endpoints it configures come from the same object.
        AuthorizationConfigurer authorizationConfigurer = new AuthorizationConfigurer();
        // Spring Security checks request rules in order and uses the first match, so the GET login
        // page rule must come before anyRequest. Without it, an unauthenticated user could not
        // load the page needed to sign in. A POST to the same URI is not covered by that rule and
        // still needs authentication.
        httpSecurity.securityMatcher(authorizationConfigurer.getEndpointsMatcher())
                .authorizeHttpRequests(authorize ->
                        authorize.requestMatchers(AntPathRequestMatcher.antMatcher(HttpMethod.GET, commonWebProperties.getLoginPageUri())).permitAll()
                                .anyRequest().authenticated()
                )
                .with(authorizationConfigurer, configurer -> configurer
                        .authorizeEndpoint(endpoint -> {
                            // Both success handlers receive the authorization endpoint path. The
                            // login endpoint handler also gets the SM2 private key built from the
                            // protection service's transmission key.
                            endpoint.loginPageEndpoint(loginPage -> loginPage
                                            .authenticationSuccessHandler(new AuthorizeServerLoginSuccessHandler(userService, registeredClientRepository, authorizationServerSettings.getAuthorizationEndpoint(), commonWebProperties)))
                                    .loginEndpoint(login -> login.authenticationSuccessHandler(
                                            new AuthorizeServerLoginPageSuccessHandler(userService, registeredClientRepository,
                                                    SmUtils.getSm2PrivateKey(protectionService.getTransmissionKey().getPrivateKey()),
                                                    authorizationServerSettings.getAuthorizationEndpoint(),
                                                    commonWebProperties)));
                        })
                        .userEndpoint(user -> user.logoutEndpoint(logout -> logout.authenticationSuccessHandler(
                                new UserLogoutSuccessHandler(authorizationService, redisTemplateUtils)
                        )))
                )
                .headers(headers -> {
                    // Pages may be framed only by the same origin.
                    headers.frameOptions(frameOptions -> frameOptions.sameOrigin())//允许来自相同来源的请求
                            .xssProtection(xssProtection -> xssProtection.headerValue(XXssProtectionHeaderWriter.HeaderValue.ENABLED_MODE_BLOCK))
                            .contentTypeOptions(Customizer.withDefaults());
                });
        // Spring Boot gives HttpSecurity prototype scope, so this method and securityFilterChain
        // each build from their own builder, and nothing set here leaks into the other chain.
        return httpSecurity.build();
    }

    /**
     * This chain has no security matcher and no order, so it sorts last and takes every request
     * the authorization chain did not match.
     */
    @Bean(name = SECURITY_FILTER_CHAIN_BEAN_NAME)
    @ConditionalOnMissingBean(name = SECURITY_FILTER_CHAIN_BEAN_NAME)
    public SecurityFilterChain securityFilterChain(HttpSecurity httpSecurity, CommonWebProperties commonWebProperties,
                                                   SessionRepository sessionRepository,
                                                   AuthorizeWebProperties authorizeWebProperties) throws Exception {
        // Runs after SecurityContextHolderFilter, so the session check sees the loaded security
        // context.
        httpSecurity.addFilterAfter(new SessionCheckFilter(sessionRepository), SecurityContextHolderFilter.class)
                .authorizeHttpRequests(authorize -> {
                    // An error page keeps the status that another chain's endpoint sent, e.g. 400,
                    // instead of asking for sign-in.
                    authorize.dispatcherTypeMatchers(DispatcherType.ERROR).permitAll();
                    // Requests that match an ignore-uri-pattern pass without sign-in.
                    if (authorizeWebProperties.getIgnoreUriPatterns() != null) {
                        authorizeWebProperties.getIgnoreUriPatterns().forEach(pattern ->
                                authorize.requestMatchers(AntPathRequestMatcher.antMatcher(pattern)).permitAll());
                    }
                    // anyRequest has to be registered last. Spring rejects further request
                    // matchers after it, so any new permit rule must be added above this line.
                    authorize.anyRequest().authenticated();
                })
                .exceptionHandling(exceptionHandling -> {
                    // With no host URL configured, the redirect target stays the relative login
                    // page URI as configured.
                    String loginUrl = commonWebProperties.getLoginPageUri();
                    // isNotBlank treats null, empty and whitespace-only host URLs as unset. Only
                    // one trailing slash is stripped. A host "X/" with login URI "/login" gives
                    // "X/login". A host "X//" becomes "X/", which gives "X//login".
                    if(StringUtils.isNotBlank(commonWebProperties.getHostUrl())) {
                        //判定是否以 "/" 结尾
                        loginUrl = commonWebProperties.getHostUrl().endsWith(SLASH) ?
                                commonWebProperties.getHostUrl().substring(0, commonWebProperties.getHostUrl().length() - 1) :
                                commonWebProperties.getHostUrl();
                        // The login page URI is appended unchanged, so its own leading separator
                        // decides whether the joined URL has one slash between host and path.
                        loginUrl = loginUrl + commonWebProperties.getLoginPageUri();
                    }
                    // The login redirect applies only to requests matched by createRequestMatcher.
                    // Other unauthenticated requests fall to the default entry point.
                    exceptionHandling
                            .defaultAuthenticationEntryPointFor(new LoginUrlAuthenticationEntryPoint(loginUrl),
                                    createRequestMatcher());
                })
                .headers(headers -> {
                    // These are the same header settings as the authorization chain, so responses
                    // from either chain carry the same frame, XSS and content-type headers.
                    // contentTypeOptions with defaults writes "X-Content-Type-Options: nosniff".
                    headers.frameOptions(frameOptions -> frameOptions.sameOrigin())//允许来自相同来源的请求
                            .xssProtection(xssProtection -> xssProtection.headerValue(XXssProtectionHeaderWriter.HeaderValue.ENABLED_MODE_BLOCK))
                            .contentTypeOptions(Customizer.withDefaults());
                });
        // This chain has no securityMatcher call, which is why it matches any request the
        // higher-precedence authorization chain let pass.
        return httpSecurity.build();
    }

    /**
     * Builds the matcher that decides which unauthenticated requests get the login-page redirect,
     * based on what the client says it accepts in the Accept header.
     */
    private static RequestMatcher createRequestMatcher() {
        // The match succeeds when the request's Accept header lists a type compatible with
        // text/html, as browsers do for page navigation.
        MediaTypeRequestMatcher requestMatcher = new MediaTypeRequestMatcher(MediaType.TEXT_HTML);
        requestMatcher.setIgnoredMediaTypes(Set.of(MediaType.ALL));
        // Returns a new matcher on each call. securityFilterChain calls it once while building, so
        // no matcher state is shared between chains.
        return requestMatcher;
    }
}
