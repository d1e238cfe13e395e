/*
 * Login-page success handler for the authorization server that decides where the browser goes
 * after a form login. The parent LoginPageSuccessHandler receives the private key and the login
 * page URI. determineCustomizeTargetUri delegates to DetermineRegisteredClientUtils to build an
 * authorization-code request for a client that fits the user and device. getSavedRequest moves a
 * saved request's URL onto the configured host URL.
 */
package org.ralmemex.oauth.authorization.portal.web.authentication;

import jakarta.servlet.http.HttpServletRequest;

import java.security.PrivateKey;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.form.CommonWebProperties;
import org.ralmemex.form.authorization.authentication.LoginedAuthenticationToken;
import org.ralmemex.form.authorization.service.UserService;
import org.ralmemex.form.authorization.web.authentication.LoginPageSuccessHandler;
import org.ralmemex.oauth.authorization.client.RegisteredClientRepositoryEnhance;
import org.springframework.security.web.savedrequest.DefaultSavedRequest;

/**
 * 从登录页面登录的登录成功处理
 *
 * @see LoginPageSuccessHandler
 */
public class AuthorizeServerLoginPageSuccessHandler extends LoginPageSuccessHandler {
    private final UserService userService;
    private final RegisteredClientRepositoryEnhance registeredClientRepository;
    private final String authorizationEndpointUri;
    /**
     * Public base URL taken from CommonWebProperties. When it is blank, saved-request URLs keep
     * their own host and client URLs use the current request's host.
     */
    private final String hostUrl;

    /**
     * 构造函数初始化
     *
     * @param userService              用户的服务{@link UserService}
     * @param registeredClientRepository 认证客户端仓库
     * @param privateKey               私钥
     * @param authorizationEndpointUri     Oauth2授权或认证地址
     * @param commonWebProperties      系统Http访问配置
     */
    public AuthorizeServerLoginPageSuccessHandler(UserService userService,
                                                  RegisteredClientRepositoryEnhance registeredClientRepository,
                                                  PrivateKey privateKey, String authorizationEndpointUri,
                                                  CommonWebProperties commonWebProperties) {
        super(privateKey, commonWebProperties.getLoginPageUri());
        this.userService = userService;
        this.registeredClientRepository = registeredClientRepository;
        this.authorizationEndpointUri = authorizationEndpointUri;
        this.hostUrl = commonWebProperties.getHostUrl();
    }

    protected String determineCustomizeTargetUri(HttpServletRequest request,
                                                 LoginedAuthenticationToken loginedAuthentication) {
        // Returns null when the user is not in an SSO module or no client fits. Otherwise it
        // returns the full authorization URL.
        return DetermineRegisteredClientUtils.determineTargetUri(request, userService, registeredClientRepository,
                loginedAuthentication, hostUrl, authorizationEndpointUri);
    }

    /**
     * 获取保存的请求的URL，配置了hostUrl时以hostUrl为前缀
     *
     * @param savedRequest 保存的请求
     * @return 重写之后的URL
     */
    protected String getSavedRequest(final DefaultSavedRequest savedRequest) {
        // Without a host URL, the saved request's own redirect URL is used unchanged.
        if (StringUtils.isBlank(hostUrl)) {
            return savedRequest.getRedirectUrl();
        }

        // Rebuilds the URL from the servlet path and query only. For example, host H, path /p and
        // query q=1 give H/p?q=1. The ? is added only when a query exists.
        return hostUrl + savedRequest.getServletPath()
                + (savedRequest.getQueryString() != null ? "?" + savedRequest.getQueryString() : "");
    }
}
