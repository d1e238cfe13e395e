/*
 * Defines the dotted keys for the settings map, with nested namespaces composed, so
 * LOGOUT_BACKEND_ENDPOINT is settings.oidc.logout-backend-endpoint.
 */
package org.ralmemex.oauth.authorization.portal.settings;

/**
 * 认证服务配置项的名称
 */
public final class ConfigurationSettingNames {
    private static final String SETTINGS_NAMESPACE = "settings.";

    private ConfigurationSettingNames() {
    }

    /**
     * Oidc(OpenId Connect)的配置
     */
    public static final class Oidc {
        /**
         * Built from the parent namespace, so every OIDC key shares the settings.oidc. prefix.
         */
        private static final String OIDC_SETTINGS_NAMESPACE = SETTINGS_NAMESPACE.concat("oidc.");

        public static final String LOGOUT_BACKEND_ENDPOINT = OIDC_SETTINGS_NAMESPACE.concat("logout-backend-endpoint");
    }

}
