/*
 * Runs once per request and derives the request's base URI by stripping a configured endpoint path
 * from the request path. It publishes that URI, together with the settings, as an
 * AuthorizeServerContext in AuthorizeServerContextHolder for the rest of the filter chain. The
 * resolver collects the endpoint paths from the settings once, at construction. The holder is
 * cleared in a finally block, so no context outlives the request.
 */
package org.ralmemex.oauth.authorization.portal.configurers;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.oauth.authorization.portal.context.AuthorizeServerContext;
import org.ralmemex.oauth.authorization.portal.context.AuthorizeServerContextHolder;
import org.ralmemex.oauth.authorization.portal.settings.AuthorizeServerSettings;
import org.springframework.security.web.util.UrlUtils;
import org.springframework.util.Assert;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 授权服务上下文过滤器.<br>
 * 过滤所有请求, 将请求根路径解析, 并构建 {@link AuthorizeServerContext}.
 *
 * @see AuthorizeServerContext
 * @see AuthorizeServerContextHolder
 */
final class AuthorizeServerContextFilter extends OncePerRequestFilter {

    private final AuthorizeServerSettings authorizeServerSettings;

    private final RequestUriResolver requestUriResolver;

    AuthorizeServerContextFilter(AuthorizeServerSettings authorizeServerSettings) {
        Assert.notNull(authorizeServerSettings, "authorizeServerSettings不能为空");
        this.authorizeServerSettings = authorizeServerSettings;
        this.requestUriResolver = new RequestUriResolver(authorizeServerSettings);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        try {
            String requestUri = this.requestUriResolver.resolve(request);
            AuthorizeServerContext authorizeServerContext =
                    new DefaultAuthorizeServerContext(requestUri, this.authorizeServerSettings);
            AuthorizeServerContextHolder.setContext(authorizeServerContext);
            filterChain.doFilter(request, response);
        } finally {
            // Runs even when a downstream filter throws, so the holder never keeps this request's
            // context afterwards.
            AuthorizeServerContextHolder.resetContext();
        }
    }

    private static final class RequestUriResolver {

        /**
         * Filled once at construction. HashSet iteration order is unspecified, so if several
         * endpoint paths occur in one request path, which one gets stripped is not fixed.
         */
        private final Set<String> endpointUris = new HashSet<>();

        private RequestUriResolver(AuthorizeServerSettings authorizeServerSettings) {
            // 循环遍历授权服务设置并选择所有以"-endpoint"结尾的键
            Map<String, Object> settings = authorizeServerSettings.getSettings();
            for (Map.Entry<String, Object> setting : settings.entrySet()) {
                if (setting.getKey().endsWith("-endpoint")) {
                    // Every setting whose key ends in "-endpoint" must hold a String; any other
                    // value type throws ClassCastException when the filter is created.
                    this.endpointUris.add((String) setting.getValue());
                }
            }
        }

        private String resolve(HttpServletRequest request) {
            String path = request.getRequestURI();
            if (StringUtils.isNotBlank(path)) {
                for (String endpointUri : this.endpointUris) {
                    // Example: with endpoint "/oauth2/logout" and request path
                    // "/ctx/oauth2/logout", the match removes every occurrence of that endpoint
                    // and leaves "/ctx". The break means only the first matching endpoint is
                    // stripped.
                    if (path.contains(endpointUri)) {
                        path = path.replace(endpointUri, "");
                        break;
                    }
                }
            } else {
                path = "";
            }

            return UriComponentsBuilder.fromUriString(UrlUtils.buildFullRequestUrl(request))
                    .replacePath(path)
                    .replaceQuery(null)
                    .fragment(null)
                    .build()
                    .toUriString();
        }

    }

    private static final class DefaultAuthorizeServerContext implements AuthorizeServerContext {

        private final String requestUri;

        private final AuthorizeServerSettings authorizeServerSettings;

        private DefaultAuthorizeServerContext(String requestUri, AuthorizeServerSettings authorizeServerSettings) {
            this.requestUri = requestUri;
            this.authorizeServerSettings = authorizeServerSettings;
        }

        @Override
        public String getRequestUri() {
            return requestUri;
        }

        @Override
        public AuthorizeServerSettings getAuthorizeServerSettings() {
            return authorizeServerSettings;
        }
    }
}
