/*
 * Chooses, after login, an OAuth2 client to send the user to and builds its authorization-code
 * request URL. determineTargetUri first classifies the device from the User-Agent header, then
 * asks UserService whether the user's authority codes belong to an SSO module. Only if they do
 * does it load the user's registered clients and take the first one that allows the
 * authorization_code grant, has exactly one redirect URI and lists that device type. buildUri then
 * joins the host, the authorization endpoint and the client's data, adding a fresh hashed state.
 */
package org.ralmemex.oauth.authorization.portal.web.authentication;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.form.authorization.authentication.LoginedAuthenticationToken;
import org.ralmemex.form.authorization.service.UserService;
import org.ralmemex.oauth.authorization.AuthorizeServerConstants;
import org.ralmemex.oauth.authorization.client.RegisteredClientRepositoryEnhance;
import org.ralmemex.oauth.authorization.client.SupportedDeviceType;
import org.ralmemex.utils.auxiliary.HttpUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationResponseType;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 通过设备类型判定认证客户端。
 */
class DetermineRegisteredClientUtils {
    private static final Logger logger = LoggerFactory.getLogger(DetermineRegisteredClientUtils.class);
    /**
     * Lower-case fragments matched against the lower-cased User-Agent. The order of the checks in
     * determineDeviceType decides which type wins.
     */
    static final String WINDOWS_TAG = "windows";
    static final String LINUX_TAG = "linux";
    static final String MAC_TAG = "macintosh";
    static final String ANDROID_TAG = "android";
    static final String TABLET_TAG = "tablet";
    static final String IPHONE_TAG = "iphone";
    static final String IPAD_TAG = "ipad";
    static final String SLASH = "/";

    /**
     * 根据条件进行匹配，生成目标的URL。
     *
     * @param request               request请求
     * @param userService           用户的服务{@link UserService}
     * @param registeredClientRepository 认证客户端仓库
     * @param loginedAuthentication      已经登录的身份
     * @param hostUrl               前端Ui或后端Api的URL
     * @param authorizationEndpoint     Oauth2授权或认证接口地址
     * @return 生成目标的URL
     */
    static String determineTargetUri(HttpServletRequest request, UserService userService,
                                     RegisteredClientRepositoryEnhance registeredClientRepository,
                                     LoginedAuthenticationToken loginedAuthentication, String hostUrl,
                                     String authorizationEndpoint) {
        SupportedDeviceType deviceType = determineDeviceType(request);

        // Authorities are reduced to their string codes and deduplicated in a set before the
        // SSO-module check.
        Set<String> roleCodes = new HashSet<>();
        loginedAuthentication.getAuthorities().forEach(authority -> roleCodes.add(authority.getAuthority()));
        boolean oAuthModule = userService.isSsoModule(roleCodes.toArray(String[]::new));
        if (oAuthModule) {
            Set<RegisteredClient> registeredClients =
                    registeredClientRepository.getRegisteredClients(loginedAuthentication.getUserId());
            // When several clients qualify, findFirst takes whichever the returned set yields
            // first, so the choice follows that set's iteration order.
            RegisteredClient registeredClient = registeredClients.stream()
                    .filter(client -> {
                        // Exactly one redirect URI is required because buildUri sends that single
                        // URI without asking the user to choose.
                        if (client.getAuthorizationGrantTypes()
                                .contains(AuthorizationGrantType.AUTHORIZATION_CODE) &&
                                client.getRedirectUris().size() == 1) {
                            List<SupportedDeviceType> supportedDeviceTypes =
                                    client.getClientSettings()
                                            .getSetting(AuthorizeServerConstants.CLIENT_SUPPORTED_DEVICE_TYPE);
                            if (supportedDeviceTypes.contains(deviceType)) {
                                return true;
                            }
                        }
                        return false;
                    })
                    .findFirst().orElse(null);
            if (registeredClient != null) {
                return buildUri(request, registeredClient, hostUrl, authorizationEndpoint);
            }
        }

        // Null tells the calling handler that no custom target applies, because the user is not in
        // an SSO module or no client fits.
        return null;
    }

    /**
     * 根据配置生成目标Url访问的地址
     *
     * @param request         request请求
     * @param client          注册的客户端
     * @param hostUrl         前端Ui或后端Api的URL
     * @param authorizationEndpoint Oauth2授权或认证接口地址
     * @return 目标Url访问的地址
     */
    private static String buildUri(HttpServletRequest request, RegisteredClient client, String hostUrl,
                                   String authorizationEndpoint) {
        // The filter in determineTargetUri admits only clients with exactly one redirect URI, so
        // get() has a value here.
        String redirectUri = client.getRedirectUris().stream().findFirst().get();
        String uri;
        if (StringUtils.isNotBlank(hostUrl)) {
            // A trailing slash is stripped so that joining with an endpoint that begins with /
            // leaves one slash. For example, H/ plus /oauth2/authorize gives H/oauth2/authorize.
            uri = hostUrl.endsWith(SLASH) ? hostUrl.substring(0, hostUrl.length() - 1) : hostUrl;
        } else {
            // With no configured host URL, the base comes from HttpUtils.getHostInfo for the
            // current request, trimmed the same way.
            HttpUtils.HostInfo hostInfo = HttpUtils.getHostInfo(request);
            uri = hostInfo.hostUrl().endsWith(SLASH) ?
                    hostInfo.hostUrl().substring(0, hostInfo.hostUrl().length() - 1)
                    : hostInfo.hostUrl();
        }
        uri = uri + authorizationEndpoint;
        // Adds the authorization-code request parameters: response_type=code, the client_id and
        // the client's sole redirect_uri.
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(uri)
                .queryParam(OAuth2ParameterNames.RESPONSE_TYPE,
                        OAuth2AuthorizationResponseType.CODE.getValue())
                .queryParam(OAuth2ParameterNames.CLIENT_ID, client.getClientId())
                .queryParam(OAuth2ParameterNames.REDIRECT_URI, redirectUri);
        if (CollectionUtils.isNotEmpty(client.getScopes())) {
            StringBuilder buffer = new StringBuilder();
            client.getScopes()
                    .forEach(scope -> {
                        // Scopes are joined with single spaces in the set's iteration order. For
                        // example, openid and profile give scope=openid profile.
                        if (!buffer.isEmpty()) {
                            buffer.append(" ");
                        }
                        buffer.append(scope);
                    });

            uriBuilder.queryParam(OAuth2ParameterNames.SCOPE, buffer.toString());
        }

        // A random part makes every redirect's state new and unpredictable.
        String state = org.ralmemex.utils.auxiliary.StringUtils.getHashName(client.getClientId() + "_" +
                UUID.randomUUID());
        uriBuilder.queryParam(OAuth2ParameterNames.STATE, state);
        return uriBuilder.build().toUriString();
    }

    /**
     * 根据User-Agent判定设备类型
     *
     * @param request request请求
     * @return 设备的类型，无法判定时为null
     */
    private static SupportedDeviceType determineDeviceType(HttpServletRequest request) {
        // Lower-casing makes every tag match case-insensitive.
        String userAgent = HttpUtils.getHeaderValue(request, "User-Agent").toLowerCase();
        // Android is tested before the desktop tags because Android agents also mention Linux.
        // Within Android, a tablet tag picks AndroidTablet.
        if (userAgent.contains(ANDROID_TAG)) {
            if (userAgent.contains(TABLET_TAG)) {
                return SupportedDeviceType.AndroidTablet;
            }
            return SupportedDeviceType.Android;
        }

        // Order sets precedence: a string holding both the iphone and ipad tags is classed as
        // iPhone.
        if (userAgent.contains(IPHONE_TAG)) {
            return SupportedDeviceType.iPhone;
        }

        if (userAgent.contains(IPAD_TAG)) {
            return SupportedDeviceType.iPad;
        }

        // Any one of the three desktop OS tags maps to Pc.
        if (userAgent.contains(WINDOWS_TAG) ||
                userAgent.contains(MAC_TAG) ||
                userAgent.contains(LINUX_TAG)) {
            return SupportedDeviceType.Pc;
        }

        // Unrecognised agents are logged at debug level and return null, which determineTargetUri
        // then uses as the device type in its filter.
        logger.debug("userAgent:{}", userAgent);
        return null;
    }
}
