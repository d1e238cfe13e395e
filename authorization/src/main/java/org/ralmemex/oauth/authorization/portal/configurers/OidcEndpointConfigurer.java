/*
 * Groups the OIDC endpoint configurers and forwards both lifecycle phases to them in registration
 * order, the same way the top-level configurer does. Its request matcher is the OR of its
 * children's matchers, built in init. getRequestMatcher therefore returns null until init has run.
 * The only child registered is the back-end logout endpoint configurer.
 */
package org.ralmemex.oauth.authorization.portal.configurers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.config.ObjectPostProcessor;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

public final class OidcEndpointConfigurer
        extends AbstractAuthorizeServerConfigurer {

    private RequestMatcher requestMatcher;
    /**
     * Built during construction, after the superclass has stored the post-processor, so
     * this::postProcess is usable by the children from the start.
     */
    private final Map<Class<? extends AbstractAuthorizeServerConfigurer>, AbstractAuthorizeServerConfigurer> configurers = createConfigurers();


    OidcEndpointConfigurer(ObjectPostProcessor<Object> objectPostProcessor) {
        super(objectPostProcessor);
    }

    @Override
    void init(HttpSecurity httpSecurity) throws Exception {
        Collection<AbstractAuthorizeServerConfigurer> configurers = this.configurers.values();
        List<RequestMatcher> requestMatchers = new ArrayList<>();
        for (AbstractAuthorizeServerConfigurer configurer : configurers) {
            configurer.init(httpSecurity);
            requestMatchers.add(configurer.getRequestMatcher());
        }
        // A request matches if any child's matcher accepts it.
        this.requestMatcher = new OrRequestMatcher(requestMatchers);
    }

    @Override
    void configure(HttpSecurity httpSecurity) throws Exception {
        Collection<AbstractAuthorizeServerConfigurer> configurers = this.configurers.values();
        for (AbstractAuthorizeServerConfigurer configurer : configurers) {
            configurer.configure(httpSecurity);
        }
    }

    @Override
    RequestMatcher getRequestMatcher() {
        return requestMatcher;
    }

    @SuppressWarnings("unchecked")
    <T> T getConfigurer(Class<T> type) {
        // Looks up a child by its exact class key and returns null for any type not registered.
        // The unchecked cast relies on each key being its value's class, which createConfigurers
        // keeps.
        return (T) configurers.get(type);
    }


    private Map<Class<? extends AbstractAuthorizeServerConfigurer>, AbstractAuthorizeServerConfigurer> createConfigurers() {
        Map<Class<? extends AbstractAuthorizeServerConfigurer>, AbstractAuthorizeServerConfigurer> configurers = new LinkedHashMap<>();
        // logout backend endpoint
        configurers.put(OidcLogoutBackendEndpointConfigurer.class,
                new OidcLogoutBackendEndpointConfigurer(this::postProcess));

        return configurers;
    }

}
