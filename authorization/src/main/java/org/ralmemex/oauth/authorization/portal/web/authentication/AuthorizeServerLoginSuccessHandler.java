/*
 * Success handler for the general login flow that adds authorization-server redirects. The parent
 * LoginSuccessHandler receives only the login page URI. determineCustomizeTargetUri passes the
 * request, the logged-in token and the stored user service, client repository, host URL and
 * authorization endpoint to DetermineRegisteredClientUtils. The login-page handler uses the same
 * routine, so both flows pick the same client and URL.
 */
package org.ralmemex.oauth.authorization.portal.web.authentication;

import jakarta.servlet.http.HttpServletRequest;

import org.ralmemex.form.CommonWebProperties;
import org.ralmemex.form.authorization.authentication.LoginedAuthenticationToken;
import org.ralmemex.form.authorization.service.UserService;
import org.ralmemex.form.authorization.web.authentication.LoginSuccessHandler;
import org.ralmemex.oauth.authorization.client.RegisteredClientRepositoryEnhance;

/**
 * 登录功能的登录成功处理
 *
 * @see LoginSuccessHandler
 */
public class AuthorizeServerLoginSuccessHandler extends LoginSuccessHandler {
    private final UserService userService;
    private final RegisteredClientRepositoryEnhance registeredClientRepository;
    private final String authorizationEndpointUri;
    private final String hostUrl;

    /**
     * 构造函数初始化
     *
     * @param userService              用户的服务{@link UserService}
     * @param registeredClientRepository 认证客户端仓库
     * @param authorizationEndpointUri     Oauth2授权或认证地址
     * @param commonWebProperties      系统Http访问配置
     */
    public AuthorizeServerLoginSuccessHandler(UserService userService,
                                              RegisteredClientRepositoryEnhance registeredClientRepository,
                                              String authorizationEndpointUri, CommonWebProperties commonWebProperties) {
        super(commonWebProperties.getLoginPageUri());
        this.userService = userService;
        this.registeredClientRepository = registeredClientRepository;
        this.authorizationEndpointUri = authorizationEndpointUri;
        // Read once at construction, so this handler keeps the host URL it was given.
        this.hostUrl = commonWebProperties.getHostUrl();
    }

    protected String determineCustomizeTargetUri(HttpServletRequest request,
                                                 LoginedAuthenticationToken loginedAuthentication) {
        // A null result means no registered client matched the user's roles, clients and device.
        return DetermineRegisteredClientUtils.determineTargetUri(request, userService, registeredClientRepository,
                loginedAuthentication, hostUrl, authorizationEndpointUri);
    }
}
