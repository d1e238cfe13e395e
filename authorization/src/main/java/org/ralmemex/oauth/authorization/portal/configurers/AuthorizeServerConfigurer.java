/*
 * Plugs the authorize-server endpoints into an HttpSecurity chain by holding an ordered set of
 * sub-configurers and driving them through Spring Security's init and configure phases. During
 * init each sub-configurer is initialized and its request matcher is gathered into one OR matcher.
 * During configure a context filter is added right after SecurityContextHolderFilter, and then
 * each sub-configurer adds its own filters. The only sub-configurer registered is the OIDC
 * endpoint configurer.
 */
package org.ralmemex.oauth.authorization.portal.configurers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.web.context.SecurityContextHolderFilter;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * {@link org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer}
 * defining the Security configuration for an Authorize Server.
 */
public final class AuthorizeServerConfigurer
        extends AbstractHttpConfigurer<AuthorizeServerConfigurer, HttpSecurity> {
    private final Map<Class<? extends AbstractAuthorizeServerConfigurer>, AbstractAuthorizeServerConfigurer> configurers = createConfigurers();

    private RequestMatcher endpointsMatcher;


    /**
     * Returns a {@link RequestMatcher} for the authorization server endpoints.
     *
     * @return a {@link RequestMatcher} for the authorization server endpoints
     */
    public RequestMatcher getEndpointsMatcher() {
        // The lambda reads endpointsMatcher at match time, so the returned matcher may be obtained
        // before init but only works once init has set the field; matching earlier throws
        // NullPointerException.
        return (request) -> this.endpointsMatcher.matches(request);
    }


    @Override
    public void init(HttpSecurity httpSecurity) throws Exception {
        Collection<AbstractAuthorizeServerConfigurer> configurers = this.configurers.values();
        List<RequestMatcher> requestMatchers = new ArrayList<>();
        for (AbstractAuthorizeServerConfigurer configurer : configurers) {
            configurer.init(httpSecurity);
            requestMatchers.add(configurer.getRequestMatcher());
        }
        // A request counts as an endpoint request if any sub-configurer's matcher accepts it.
        this.endpointsMatcher = new OrRequestMatcher(requestMatchers);
    }

    @Override
    public void configure(HttpSecurity httpSecurity) throws Exception {
        AuthorizeServerContextFilter authorizationServerContextFilter =
                new AuthorizeServerContextFilter(
                        ConfigurerUtils.getAuthorizationServerSettings(httpSecurity));
        httpSecurity.addFilterAfter(
                postProcess(authorizationServerContextFilter), SecurityContextHolderFilter.class);

        Collection<AbstractAuthorizeServerConfigurer> configurers = this.configurers.values();
        for (AbstractAuthorizeServerConfigurer configurer : configurers) {
            configurer.configure(httpSecurity);
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so init and configure visit sub-configurers in the
     * order they are put here. this::postProcess hands each child this configurer's
     * post-processing.
     */
    private Map<Class<? extends AbstractAuthorizeServerConfigurer>, AbstractAuthorizeServerConfigurer> createConfigurers() {
        Map<Class<? extends AbstractAuthorizeServerConfigurer>, AbstractAuthorizeServerConfigurer> configurers = new LinkedHashMap<>();
        configurers.put(OidcEndpointConfigurer.class, new OidcEndpointConfigurer(this::postProcess));
        return configurers;
    }

}
