/*
 * Supplies the portal configurers with the server settings, client registry, authorization
 * service, session repository and log service, each found by its type. All five getters go through
 * one lookup, so they all use the same order: an object registered on HttpSecurity comes first,
 * and the Spring bean of that type is used only when none is registered.
 */
package org.ralmemex.oauth.authorization.portal.configurers;

import org.ralmemex.form.authorization.service.LogService;
import org.ralmemex.form.authorization.service.SessionRepository;
import org.ralmemex.oauth.authorization.portal.settings.AuthorizeServerSettings;
import org.springframework.context.ApplicationContext;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;

/**
 * Looks up what the configurers need: HttpSecurity's shared object first, else the application
 * context's bean.
 */
final class ConfigurerUtils {

    private ConfigurerUtils() {
    }

    static AuthorizeServerSettings getAuthorizationServerSettings(HttpSecurity httpSecurity) {
        return getObject(httpSecurity, AuthorizeServerSettings.class);
    }

    static RegisteredClientRepository getRegisteredClientRepository(HttpSecurity httpSecurity) {
        return getObject(httpSecurity, RegisteredClientRepository.class);
    }

    static OAuth2AuthorizationService getAuthorizationService(HttpSecurity httpSecurity) {
        return getObject(httpSecurity, OAuth2AuthorizationService.class);
    }

    static SessionRepository getSessionRepository(HttpSecurity httpSecurity) {
        return getObject(httpSecurity, SessionRepository.class);
    }

    static LogService getLogService(HttpSecurity httpSecurity) {
        return getObject(httpSecurity, LogService.class);
    }

    private static <T> T getObject(HttpSecurity httpSecurity, Class<T> type) {
        T object = httpSecurity.getSharedObject(type);
        // A shared object on HttpSecurity takes precedence over the bean. When no shared object is
        // set, getBean(Class) throws if the context has no bean of that type, so this branch never
        // yields null.
        return object != null ? object : httpSecurity.getSharedObject(ApplicationContext.class).getBean(type);
    }
}
