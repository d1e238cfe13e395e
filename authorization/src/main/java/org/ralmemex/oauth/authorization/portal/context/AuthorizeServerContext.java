package org.ralmemex.oauth.authorization.portal.context;

import org.ralmemex.oauth.authorization.portal.settings.AuthorizeServerSettings;

/**
 * 认证中心上下文信息
 *
 */
public interface AuthorizeServerContext {

    /**
     * 当前请求地址
     *
     */
    String getRequestUri();

    /**
     * 认证中心配置
     *
     */
    AuthorizeServerSettings getAuthorizeServerSettings();
}
