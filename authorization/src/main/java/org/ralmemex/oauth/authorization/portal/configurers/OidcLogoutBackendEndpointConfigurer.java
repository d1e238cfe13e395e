/*
 * Sets up the back-end logout endpoint. In init it builds a matcher for GET and POST on the
 * configured back-end logout path and registers the authentication providers with HttpSecurity. In
 * configure it creates a LogoutBackendEndpointFilter, wires it to the shared AuthenticationManager
 * and a delegating converter, and places it before LogoutFilter. init must run before configure,
 * because the filter uses the matcher built in init.
 */
package org.ralmemex.oauth.authorization.portal.configurers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.collections4.CollectionUtils;
import org.ralmemex.oauth.authorization.portal.oidc.authentication.LogoutBackendAuthenticationProvider;
import org.ralmemex.oauth.authorization.portal.oidc.web.LogoutBackendEndpointFilter;
import org.ralmemex.oauth.authorization.portal.oidc.web.authentication.LogoutBackendAuthenticationConverter;
import org.ralmemex.oauth.authorization.portal.settings.AuthorizeServerSettings;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.config.ObjectPostProcessor;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.authentication.AuthenticationConverter;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.DelegatingAuthenticationConverter;
import org.springframework.security.web.authentication.logout.LogoutFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * 后端登出端点配置.
 */
public final class OidcLogoutBackendEndpointConfigurer
        extends AbstractAuthorizeServerConfigurer {

    private RequestMatcher requestMatcher;
    /**
     * Converters held here go ahead of the default converter when configure builds the list.
     */
    private final List<AuthenticationConverter> requestAuthenticationConverters = new ArrayList<>();
    /**
     * Receives the combined converter list and may edit or reorder it before the delegating
     * converter is built; the default does nothing.
     */
    private Consumer<List<AuthenticationConverter>> requestAuthenticationConvertersConsumer =
            requestAuthenticationConverters -> {
                // do nothing
            };
    private final List<AuthenticationProvider> authenticationProviders = new ArrayList<>();
    /**
     * Receives the combined provider list in init and may edit it before each provider is
     * registered; the default does nothing.
     */
    private Consumer<List<AuthenticationProvider>> authenticationProvidersConsumer = authenticationProviders -> {
        // do nothing
    };
    /**
     * When this or either handler below is null, the filter keeps whatever it uses by default.
     */
    private AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource;
    private AuthenticationSuccessHandler authenticationSuccessHandler;
    private AuthenticationFailureHandler authenticationFailureHandler;

    OidcLogoutBackendEndpointConfigurer(ObjectPostProcessor<Object> objectPostProcessor) {
        super(objectPostProcessor);
    }

    @Override
    void init(HttpSecurity httpSecurity) throws Exception {

        AuthorizeServerSettings authorizationServerSettings = ConfigurerUtils.getAuthorizationServerSettings(httpSecurity);
        String logoutBackendEndpointUri = authorizationServerSettings.getOidcLogoutBackendEndpoint();

        // Example: for a configured path "/connect/logout/backend", GET and POST requests to that
        // path match, and any other method does not.
        this.requestMatcher = new OrRequestMatcher(
                AntPathRequestMatcher.antMatcher(HttpMethod.GET, logoutBackendEndpointUri),
                AntPathRequestMatcher.antMatcher(HttpMethod.POST, logoutBackendEndpointUri)
        );

        List<AuthenticationProvider> authenticationProviders =
                createDefaultAuthenticationProviders(httpSecurity);
        if (CollectionUtils.isNotEmpty(this.authenticationProviders)) {
            // Inserting at index 0 puts the held providers first, in their own order, ahead of the
            // default LogoutBackendAuthenticationProvider.
            authenticationProviders.addAll(0, this.authenticationProviders);
        }
        this.authenticationProvidersConsumer.accept(authenticationProviders);
        // Providers are added in init because HttpSecurity builds the shared AuthenticationManager
        // from them before the configure phase reads it.
        authenticationProviders.forEach(authenticationProvider -> httpSecurity.authenticationProvider(postProcess(authenticationProvider)));
    }

    @Override
    void configure(HttpSecurity httpSecurity) throws Exception {
        // This is the manager built from the providers registered during init.
        AuthenticationManager authenticationManager = httpSecurity.getSharedObject(AuthenticationManager.class);
        LogoutBackendEndpointFilter logoutBackendEndpointFilter =
                new LogoutBackendEndpointFilter(authenticationManager, this.requestMatcher);
        // 转换器
        List<AuthenticationConverter> authenticationConverters =
                createDefaultAuthenticationConverters(httpSecurity);
        if (CollectionUtils.isNotEmpty(this.requestAuthenticationConverters)) {
            authenticationConverters.addAll(0, this.requestAuthenticationConverters);
        }
        this.requestAuthenticationConvertersConsumer.accept(authenticationConverters);
        // DelegatingAuthenticationConverter tries the converters in list order and uses the first
        // non-null result, so held converters take precedence over the default.
        logoutBackendEndpointFilter.setAuthenticationConverter(
                new DelegatingAuthenticationConverter(authenticationConverters));
        // 属性设置
        if (authenticationSuccessHandler != null) {
            logoutBackendEndpointFilter.setAuthenticationSuccessHandler(authenticationSuccessHandler);
        }
        if (authenticationFailureHandler != null) {
            logoutBackendEndpointFilter.setAuthenticationFailureHandler(authenticationFailureHandler);
        }
        if (authenticationDetailsSource != null) {
            logoutBackendEndpointFilter.setAuthenticationDetailsSource(authenticationDetailsSource);
        }
        // Placed ahead of LogoutFilter so that back-end logout requests reach this filter first.
        httpSecurity.addFilterBefore(postProcess(logoutBackendEndpointFilter), LogoutFilter.class);
    }

    @Override
    RequestMatcher getRequestMatcher() {
        return requestMatcher;
    }

    private List<AuthenticationConverter> createDefaultAuthenticationConverters(HttpSecurity httpSecurity) {
        List<AuthenticationConverter> authenticationConverters = new ArrayList<>();
        authenticationConverters.add(new LogoutBackendAuthenticationConverter());
        return authenticationConverters;
    }

    /**
     * The default provider is built from the client repository, authorization service, session
     * repository and log service that ConfigurerUtils looks up from httpSecurity.
     */
    private List<AuthenticationProvider> createDefaultAuthenticationProviders(HttpSecurity httpSecurity) {
        List<AuthenticationProvider> authenticationProviders = new ArrayList<>();
        authenticationProviders.add(new LogoutBackendAuthenticationProvider(
                ConfigurerUtils.getRegisteredClientRepository(httpSecurity),
                ConfigurerUtils.getAuthorizationService(httpSecurity),
                ConfigurerUtils.getSessionRepository(httpSecurity),
                ConfigurerUtils.getLogService(httpSecurity)
        ));
        return authenticationProviders;
    }


}
