/*
 * Holds authorization-server settings in the string-keyed map of Spring's AbstractSettings, and
 * instances come only through the Builder. builder() pre-seeds the OIDC back-channel logout
 * endpoint with /oidc/logout/backend, so a caller may override it before build().
 * getOidcLogoutBackendEndpoint reads the same key back.
 */
package org.ralmemex.oauth.authorization.portal.settings;

import java.util.Map;

import org.springframework.security.oauth2.server.authorization.settings.AbstractSettings;

/**
 * 认证服务的配置项
 *
 * @see AbstractSettings
 */
public final class AuthorizeServerSettings extends AbstractSettings {

    /**
     * Private, so the only way to get an instance is Builder.build(), which passes the collected
     * settings map.
     */
    private AuthorizeServerSettings(Map<String, Object> settings) {
        super(settings);
    }

    /**
     * 获取Oidc的后端注销的回调地址的配置信息
     *
     * @return 后端注销的回调地址
     */
    public String getOidcLogoutBackendEndpoint() {
        // Reads the key from ConfigurationSettingNames.Oidc that the builder writes. The result is
        // the default path unless the builder overrode it.
        return getSetting(ConfigurationSettingNames.Oidc.LOGOUT_BACKEND_ENDPOINT);
    }

    /**
     * 返回认证服务配置的构造器，初始化包含默认配置
     *
     * @return 认证服务配置的构造器
     */
    public static Builder builder() {
        return new Builder().oidcLogoutBackendEndpoint("/oidc/logout/backend");
    }

    /**
     * {@link AuthorizeServerSettings} 的建造者
     *
     * @see AbstractBuilder
     */
    public static final class Builder extends AbstractBuilder<AuthorizeServerSettings, Builder> {

        private Builder() {
        }

        /**
         * 设置Oidc的后端注销的回调地址的配置信息。
         *
         * @param oidcLogoutBackendEndpoint Oidc的后端注销的回调地址
         * @return 认证服务配置的构造器
         */
        public Builder oidcLogoutBackendEndpoint(String oidcLogoutBackendEndpoint) {
            setting(ConfigurationSettingNames.Oidc.LOGOUT_BACKEND_ENDPOINT, oidcLogoutBackendEndpoint);
            return this;
        }

        /**
         * 根据配置对象，创建认证服务配置的构造器
         *
         * @return 认证服务配置的对象
         */
        @Override
        public AuthorizeServerSettings build() {
            return new AuthorizeServerSettings(getSettings());
        }

    }

}
