/*
 * On logout, removes the OAuth2 authorizations tied to the ending user session and answers with
 * HTTP 200. For a LoginedAuthenticationToken it reads the session identity and fetches every Redis
 * key under TOKEN_SESSION_PREFIX. It loads each TokenMappingUserSession and collects the
 * authorization ids whose session identity matches. It then removes each authorization that
 * OAuth2AuthorizationService still finds. A null or other authentication skips the cleanup but
 * still gets the 200 response.
 */
package org.ralmemex.oauth.authorization.portal.web.authentication;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.ralmemex.form.authorization.authentication.LoginedAuthenticationToken;
import org.ralmemex.oauth.authorization.AuthorizeServerConstants;
import org.ralmemex.oauth.authorization.service.internal.TokenMappingUserSession;
import org.ralmemex.utils.auxiliary.StringUtils;
import org.ralmemex.utils.redis.RedisTemplateUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

/**
 * 用户注销时的处理。
 */
public class UserLogoutSuccessHandler implements AuthenticationSuccessHandler {
    /**
     * Combined with TOKEN_SESSION_PREFIX to match every token-to-session mapping key.
     */
    static final String WILDCARD = "*";

    /**
     * Store in which authorizations are looked up and removed by id.
     */
    private final OAuth2AuthorizationService authorizationService;
    /**
     * Used to list the mapping keys by pattern and to read each mapping value.
     */
    private final RedisTemplateUtils redisTemplateUtils;

    /**
     * 构造函数初始化
     *
     * @param authorizationService 认证的服务
     * @param redisTemplateUtils   Redis操作工具
     */
    public UserLogoutSuccessHandler(OAuth2AuthorizationService authorizationService,
                                    RedisTemplateUtils redisTemplateUtils) {
        this.authorizationService = authorizationService;
        this.redisTemplateUtils = redisTemplateUtils;
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
                                        Authentication authentication)
            throws IOException, ServletException {

        // isAssignableFrom also accepts subclasses of LoginedAuthenticationToken. Any other type
        // carries no session identity to match against.
        if (authentication != null &&
                LoginedAuthenticationToken.class.isAssignableFrom(authentication.getClass())) {
            final LoginedAuthenticationToken loginedAuthenticationToken =
                    (LoginedAuthenticationToken) authentication;
            final String userSessionIdentity = loginedAuthenticationToken.getUserSessionIdentity();
            //找到用户会话对应的授权并删除
            Set<String> keys = redisTemplateUtils.keys(AuthorizeServerConstants.TOKEN_SESSION_PREFIX + WILDCARD);
            // A set, so several mapping keys that share one authorization id lead to a single
            // removal.
            Set<String> authorizationIds = new HashSet<>();
            if (CollectionUtils.isNotEmpty(keys)) {
                // A key whose value is gone by the time get() runs yields null and is skipped.
                keys.forEach(key -> Optional.ofNullable((TokenMappingUserSession) redisTemplateUtils.get(key))
                        .ifPresent(item -> {
                            if (StringUtils.equals(item.userSessionIdentity(), userSessionIdentity)) {
                                authorizationIds.add(item.authorizationId());
                            }
                        }));

                for (String authorizationId : authorizationIds) {
                    // findById returns null when the authorization no longer exists, and only
                    // found authorizations are passed to remove.
                    Optional.ofNullable(authorizationService.findById(authorizationId))
                            .ifPresent(authorizationService::remove);
                }
            }
        }

        //http回应
        try (ServletServerHttpResponse httpResponse = new ServletServerHttpResponse(response)) {
            // Status 200 is set whether or not any authorization was removed.
            httpResponse.setStatusCode(HttpStatus.OK);
        }
    }
}
