/*
 * Stores OAuth2 authorizations through redisTemplateUtils, with index keys that lead from a token
 * value back to its authorization. save writes one index key per active code, token or state, each
 * holding the authorization id with its own time to live. It then stores the whole authorization
 * under its token key for the longest of those times and records every index key in a correlation
 * set. findByToken reads an index key, loads the authorization through findById, and keeps it only
 * if it still holds the value; remove deletes the authorization, its session mapping and every key
 * listed in the correlation set.
 */
package org.ralmemex.oauth.authorization.service.internal;

import java.security.Principal;
import java.time.Duration;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.form.authorization.authentication.LoginedAuthenticationToken;
import org.ralmemex.oauth.authorization.AuthorizeServerConstants;
import org.ralmemex.oauth.authorization.client.RegisteredClientRepositoryEnhance;
import org.ralmemex.utils.redis.RedisTemplateUtils;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2DeviceCode;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import org.springframework.security.oauth2.core.OAuth2UserCode;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.endpoint.OidcParameterNames;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationCode;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings;
import org.springframework.util.Assert;

/**
 * 授权命令存储管理器
 */
public class AuthorizationServiceImpl implements OAuth2AuthorizationService {

    /**
     * Consulted only in save, to read the registered client's TokenSettings that supply the code,
     * access, refresh and device code lifetimes.
     */
    private final RegisteredClientRepositoryEnhance registeredClientRepository;

    /**
     * Holds every key this class writes: the authorization itself, the index keys, the session
     * mapping and the correlation set.
     */
    private final RedisTemplateUtils redisTemplateUtils;

    /**
     * Both collaborators are required; Assert.notNull throws IllegalArgumentException at
     * construction instead of failing later in save or in a lookup.
     */
    public AuthorizationServiceImpl(RegisteredClientRepositoryEnhance registeredClientRepository, RedisTemplateUtils redisTemplateUtils) {
        Assert.notNull(registeredClientRepository, "registeredClientRepository不能为空值");
        Assert.notNull(redisTemplateUtils, "redisTemplateUtils不能为空值");
        this.registeredClientRepository = registeredClientRepository;
        this.redisTemplateUtils = redisTemplateUtils;
    }

    @Override
    public void save(OAuth2Authorization authorization) {
        Assert.notNull(authorization, "authorization不能为空值");

        // The client's settings decide the lifetime of each index key; the OIDC id token is the
        // only part whose lifetime is fixed in this class instead.
        String registeredClientId = authorization.getRegisteredClientId();
        RegisteredClient registeredClient = registeredClientRepository.findById(registeredClientId);
        TokenSettings tokenSettings = registeredClient.getTokenSettings();
        Duration authorizationCodeTimeToLive = tokenSettings.getAuthorizationCodeTimeToLive();
        Duration accessTokenTimeToLive = tokenSettings.getAccessTokenTimeToLive();
        Duration refreshTokenTimeToLive = tokenSettings.getRefreshTokenTimeToLive();
        Duration deviceCodeTimeToLive = tokenSettings.getDeviceCodeTimeToLive();

        // Every index key written below stores this id as its value, so a lookup by token value
        // ends in findById with this id.
        String authorizationId = authorization.getId();
        // 记录最大的保存时间
        Duration maxTimeToLive = null;

        // 收集关联的key，方便清理
        Set<String> correlationKeys = new HashSet<>();

        // 授权码
        Duration timeToLive = saveAuthorizationCode(authorizationId, authorization.getToken(OAuth2AuthorizationCode.class), authorizationCodeTimeToLive, correlationKeys);
        // A null return means the part was absent or inactive and nothing was written, so it
        // leaves the maximum alone; for example, a 5 minute code and a 30 minute access token
        // leave maxTimeToLive at 30 minutes.
        if (timeToLive != null) {
            maxTimeToLive = compareTimeToLive(maxTimeToLive, timeToLive);
        }

        // 状态码
        if (authorization.getAuthorizationGrantType().equals(AuthorizationGrantType.AUTHORIZATION_CODE)) {
            // For the authorization code grant the state is indexed for as long as the code lives,
            // and for the device code grant for as long as the device code; other grants never
            // index their state.
            timeToLive = saveState(authorizationId, authorization.getAttribute(OAuth2ParameterNames.STATE), authorizationCodeTimeToLive, correlationKeys);
            if (timeToLive != null) {
                maxTimeToLive = compareTimeToLive(maxTimeToLive, timeToLive);
            }
        } else if (authorization.getAuthorizationGrantType().equals(AuthorizationGrantType.DEVICE_CODE)){
            timeToLive = saveState(authorizationId, authorization.getAttribute(OAuth2ParameterNames.STATE), deviceCodeTimeToLive, correlationKeys);
            if (timeToLive != null) {
                maxTimeToLive = compareTimeToLive(maxTimeToLive, timeToLive);
            }
        }

        // 设备码
        timeToLive = saveDeviceCode(authorizationId, authorization.getToken(OAuth2DeviceCode.class), deviceCodeTimeToLive, correlationKeys);
        if (timeToLive != null) {
            maxTimeToLive = compareTimeToLive(maxTimeToLive, timeToLive);
        }

        // 提供在请求用户授权时在浏览器上显示的用户代码
        timeToLive = saveUserCode(authorizationId, authorization.getToken(OAuth2UserCode.class), deviceCodeTimeToLive, correlationKeys);
        if (timeToLive != null) {
            maxTimeToLive = compareTimeToLive(maxTimeToLive, timeToLive);
        }

        // 访问令牌
        OAuth2Authorization.Token<OAuth2AccessToken> accessToken = authorization.getAccessToken();
        timeToLive = saveAccessToken(authorizationId, accessToken, accessTokenTimeToLive, correlationKeys);
        if (timeToLive != null) {
            maxTimeToLive = compareTimeToLive(maxTimeToLive, timeToLive);
        }

        // 刷新令牌
        timeToLive = saveRefreshToken(authorizationId, authorization.getRefreshToken(), refreshTokenTimeToLive, correlationKeys);
        if (timeToLive != null) {
            maxTimeToLive = compareTimeToLive(maxTimeToLive, timeToLive);
        }

        // OIDC 标识
        timeToLive = saveOidcIdToken(authorizationId, authorization.getToken(OidcIdToken.class), correlationKeys);
        if (timeToLive != null) {
            maxTimeToLive = compareTimeToLive(maxTimeToLive, timeToLive);
        }

        // With no active token and no state, for example after a refresh token is revoked, the
        // authorization and the keys from earlier saves are removed, so no token finds it again.
        if (maxTimeToLive != null) {
            // 保存授权id和用户会话的映射关系
            saveTokenMappingUserSession(authorizationId, authorization.getAttribute(Principal.class.getName()), maxTimeToLive, correlationKeys);
            // The session mapping and the authorization get the same maximum lifetime as the
            // longest index key written in this call, so findById still works while any of those
            // keys can point to it.
            redisTemplateUtils.set(getTokenKey(authorizationId), authorization, maxTimeToLive);
        } else {
            remove(authorization);
        }

        // sadd adds to any set left by earlier saves of the same authorization, so keys of
        // replaced tokens stay listed and are deleted by remove; expire then resets the whole set
        // to the new maximum.
        if (CollectionUtils.isNotEmpty(correlationKeys)) {
            String correlationKey = getCorrelationKey(authorizationId);
            redisTemplateUtils.sadd(correlationKey, correlationKeys.toArray(Object[]::new));
            // The set lives exactly as long as the authorization under its token key, so remove
            // can still list the index keys while the authorization exists.
            redisTemplateUtils.expire(correlationKey, maxTimeToLive);
        }
    }

    /**
     * Writes the device code index key, holding the authorization id, with the device code
     * lifetime and returns that lifetime, or returns null without writing when the device code is
     * absent or no longer active.
     */
    private Duration saveDeviceCode(String authorizationId, OAuth2Authorization.Token<OAuth2DeviceCode> deviceCode, Duration deviceCodeTimeToLive, Set<String> correlationKeys) {
        if (deviceCode == null || !deviceCode.isActive()) {
            return null;
        }
        String deviceCodeKey = getDeviceCodeKey(deviceCode.getToken().getTokenValue());
        redisTemplateUtils.set(deviceCodeKey, authorizationId, deviceCodeTimeToLive);
        correlationKeys.add(deviceCodeKey);
        return deviceCodeTimeToLive;
    }

    /**
     * Same pattern as saveDeviceCode, keyed by the user code value, which findByToken resolves for
     * the user_code type or in its untyped search.
     */
    private Duration saveUserCode(String authorizationId, OAuth2Authorization.Token<OAuth2UserCode> userCode, Duration deviceCodeTimeToLive, Set<String> correlationKeys) {
        if (userCode == null || !userCode.isActive()) {
            return null;
        }
        String userCodeKey = getUserCodeKey(userCode.getToken().getTokenValue());
        redisTemplateUtils.set(userCodeKey, authorizationId, deviceCodeTimeToLive);
        correlationKeys.add(userCodeKey);
        return deviceCodeTimeToLive;
    }

    /**
     * Links the authorization to the user's session only when the Principal attribute is a
     * LoginedAuthenticationToken; any other principal type, or none, leaves no session key. The
     * record holds the authorization id and the token's session identity and expires together with
     * the authorization.
     */
    private void saveTokenMappingUserSession(String authorizationId, Object principalObj, Duration maxTimeToLive, Set<String> correlationKeys) {
        if (principalObj == null) {
            return;
        }
        if (!LoginedAuthenticationToken.class.isAssignableFrom(principalObj.getClass())) {
            return;
        }
        LoginedAuthenticationToken loginedAuthenticationToken = (LoginedAuthenticationToken) principalObj;
        String sessionKey = getSessionKey(authorizationId);
        redisTemplateUtils.set(sessionKey, new TokenMappingUserSession(authorizationId, loginedAuthenticationToken.getUserSessionIdentity()), maxTimeToLive);
        correlationKeys.add(sessionKey);
    }


    /**
     * Unlike the other parts, the lifetime is fixed here at 30 minutes, so on its own an id token
     * never keeps the authorization longer than that.
     */
    private Duration saveOidcIdToken(String authorizationId, OAuth2Authorization.Token<OidcIdToken> oidcIdToken, Set<String> correlationKeys) {
        if (oidcIdToken == null || !oidcIdToken.isActive()) {
            return null;
        }
        Duration oidcIdTokenTimeToLive =  Duration.ofMinutes(30);
        String oidcIdKey = getOidcIdKey(oidcIdToken.getToken().getTokenValue());
        redisTemplateUtils.set(oidcIdKey, authorizationId, oidcIdTokenTimeToLive);
        correlationKeys.add(oidcIdKey);
        return oidcIdTokenTimeToLive;
    }

    /**
     * An inactive refresh token, such as a revoked one, writes nothing, so when it was the only
     * active part save removes the authorization.
     */
    private Duration saveRefreshToken(String authorizationId,
                                      OAuth2Authorization.Token<OAuth2RefreshToken> refreshToken,
                                      Duration refreshTokenTimeToLive,
                                      Set<String> correlationKeys) {
        if (refreshToken == null || !refreshToken.isActive()){
            return null;
        }
        String refreshKey = getRefreshKey(refreshToken.getToken().getTokenValue());
        redisTemplateUtils.set(refreshKey, authorizationId, refreshTokenTimeToLive);
        correlationKeys.add(refreshKey);
        return refreshTokenTimeToLive;
    }

    private Duration saveAccessToken(String authorizationId,
                                     OAuth2Authorization.Token<OAuth2AccessToken> accessToken,
                                     Duration accessTokenTimeToLive,
                                     Set<String> correlationKeys) {
        if (accessToken == null || !accessToken.isActive()){
            return null;
        }
        String accessKey = getAccessKey(accessToken.getToken().getTokenValue());
        redisTemplateUtils.set(accessKey, authorizationId, accessTokenTimeToLive);
        correlationKeys.add(accessKey);
        return accessTokenTimeToLive;
    }

    /**
     * State is indexed only when non-blank, with the lifetime the caller picks by grant type.
     * Unlike the token savers there is no active check, so the state is indexed again on every
     * save while it remains an attribute.
     */
    private Duration saveState(String authorizationId, String state, Duration timeToLive, Set<String> correlationKeys) {
        if (StringUtils.isBlank(state)) {
            return null;
        }

        String stateKey = getStateKey(state);
        redisTemplateUtils.set(stateKey, authorizationId, timeToLive);
        correlationKeys.add(stateKey);
        return timeToLive;
    }

    /**
     * Once the code is no longer active, later saves skip it; its earlier index key stays listed
     * in the correlation set until it expires or remove deletes it.
     */
    private Duration saveAuthorizationCode(String authorizationId,
                                           OAuth2Authorization.Token<OAuth2AuthorizationCode> authorizationCode,
                                           Duration authorizationCodeTimeToLive,
                                           Set<String> correlationKeys) {
        if (authorizationCode == null || !authorizationCode.isActive()){
            return null;
        }

        String codeKey = getCodeKey(authorizationCode.getToken().getTokenValue());
        redisTemplateUtils.set(codeKey, authorizationId, authorizationCodeTimeToLive);
        correlationKeys.add(codeKey);
        return authorizationCodeTimeToLive;
    }

    /**
     * Returns the longer of the two, treating a null current maximum as absent: null and 5 minutes
     * give 5 minutes, 5 and 30 minutes give 30 minutes, and 30 and 5 minutes keep 30 minutes.
     */
    private Duration compareTimeToLive(Duration maxTimeToLive, Duration timeToLive) {
        return maxTimeToLive == null ? timeToLive : maxTimeToLive.compareTo(timeToLive) == -1 ? timeToLive : maxTimeToLive;
    }

    @Override
    public void remove(OAuth2Authorization authorization) {
        String authorizationId = authorization.getId();

        // The token and session keys are named directly, so they are deleted even if the
        // correlation set has expired or was never written; the set's members cover every index
        // key recorded by any save.
        Set<String> removeKeys = new HashSet<>();
        removeKeys.add(getTokenKey(authorizationId));
        removeKeys.add(getSessionKey(authorizationId));
        // 将所有关联的key都删除即可
        Optional.ofNullable(redisTemplateUtils.smembers(getCorrelationKey(authorizationId))).ifPresent(keys -> keys.forEach(key -> removeKeys.add((String) key)));
        // The correlation set is read first and deleted last, in the same single del call as its
        // members.
        removeKeys.add(getCorrelationKey(authorizationId));

        redisTemplateUtils.del(removeKeys);
    }

    @Override
    public OAuth2Authorization findById(String id) {
        // Returns null when the key is missing or expired; the stored object is cast back to
        // OAuth2Authorization, so only values written by save belong under token keys.
        return (OAuth2Authorization) redisTemplateUtils.get(getTokenKey(id));
    }

    @Override
    public OAuth2Authorization findByToken(String token, OAuth2TokenType tokenType) {
        Assert.hasText(token, "token不能为空值");
        // With no type, the kinds are tried in a fixed order and the first index key found
        // decides; if its authorization fails hasToken, null is returned without trying later
        // kinds. With a type, code, id token, state, user code and device code are matched by the
        // type's string value, and access and refresh tokens by OAuth2TokenType equality.
        if (tokenType == null) {
            // 尝试逐个匹配
            return Optional.ofNullable((String)redisTemplateUtils.get(getCodeKey(token)))
                    .or(() -> Optional.ofNullable((String)redisTemplateUtils.get(getAccessKey(token))))
                    .or(() -> Optional.ofNullable((String)redisTemplateUtils.get(getRefreshKey(token))))
                    .or(() -> Optional.ofNullable((String)redisTemplateUtils.get(getOidcIdKey(token))))
                    .or(() -> Optional.ofNullable((String)redisTemplateUtils.get(getStateKey(token))))
                    .or(() -> Optional.ofNullable((String)redisTemplateUtils.get(getUserCodeKey(token))))
                    .or(() -> Optional.ofNullable((String)redisTemplateUtils.get(getDeviceCodeKey(token))))
                    .map(this::findById).filter(authorization -> hasToken(authorization, token)).orElse(null);
        } else {
            // 精准匹配
            if (OAuth2ParameterNames.CODE.equals(tokenType.getValue())) {
                // 匹配授权码
                return Optional.ofNullable((String)redisTemplateUtils.get(getCodeKey(token))).map(this::findById).filter(authorization -> hasToken(authorization, token)).orElse(null);
            } else if (OAuth2TokenType.ACCESS_TOKEN.equals(tokenType)) {
                // 匹配accessToken
                return Optional.ofNullable((String)redisTemplateUtils.get(getAccessKey(token))).map(this::findById).filter(authorization -> hasToken(authorization, token)).orElse(null);
            } else if (OAuth2TokenType.REFRESH_TOKEN.equals(tokenType)) {
                // 匹配refresh token
                return Optional.ofNullable((String)redisTemplateUtils.get(getRefreshKey(token))).map(this::findById).filter(authorization -> hasToken(authorization, token)).orElse(null);
            } else if (OidcParameterNames.ID_TOKEN.equals(tokenType.getValue())) {
                // 匹配OIDC id token
                return Optional.ofNullable((String)redisTemplateUtils.get(getOidcIdKey(token))).map(this::findById).filter(authorization -> hasToken(authorization, token)).orElse(null);
            } else if (OAuth2ParameterNames.STATE.equals(tokenType.getValue())) {
                // 匹配 state
                return Optional.ofNullable((String)redisTemplateUtils.get(getStateKey(token))).map(this::findById).filter(authorization -> hasToken(authorization, token)).orElse(null);
            } else if (OAuth2ParameterNames.USER_CODE.equals(tokenType.getValue())) {
                // 匹配 user_code
                return Optional.ofNullable((String)redisTemplateUtils.get(getUserCodeKey(token))).map(this::findById).filter(authorization -> hasToken(authorization, token)).orElse(null);
            } else if (OAuth2ParameterNames.DEVICE_CODE.equals(tokenType.getValue())) {
                // 匹配 device_code
                return Optional.ofNullable((String)redisTemplateUtils.get(getDeviceCodeKey(token))).map(this::findById).filter(authorization -> hasToken(authorization, token)).orElse(null);
            }
        }
        // Reached only for a type none of the branches know; save never indexes such a kind, so
        // there is nothing to look up.
        return null;
    }

    /**
     * An index key outlives a token that was replaced, for example a rotated refresh token, so the
     * authorization found counts only if it still holds the value as a token or as its state.
     */
    private boolean hasToken(OAuth2Authorization authorization, String token) {
        // A match either as a token or as the state attribute is enough, which lets a state lookup
        // succeed even though state is an attribute rather than a token.
        return authorization.getToken(token) != null || token.equals(authorization.getAttribute(OAuth2ParameterNames.STATE));
    }


    /**
     * Each key builder joins its own AuthorizeServerConstants prefix with getHashName of the
     * value; save, findByToken and remove must use the same builder for a kind, or lookups and
     * deletes miss the key.
     */
    private String getCodeKey(String code) {
        return AuthorizeServerConstants.TOKEN_CODE_PREFIX + org.ralmemex.utils.auxiliary.StringUtils.getHashName(code);
    }

    private String getAccessKey(String token) {
        return AuthorizeServerConstants.TOKEN_ACCESS_PREFIX + org.ralmemex.utils.auxiliary.StringUtils.getHashName(token);
    }

    private String getRefreshKey(String token) {
        return AuthorizeServerConstants.TOKEN_REFRESH_PREFIX + org.ralmemex.utils.auxiliary.StringUtils.getHashName(token);
    }

    private String getOidcIdKey(String token) {
        return AuthorizeServerConstants.TOKEN_OIDC_ID_PREFIX + org.ralmemex.utils.auxiliary.StringUtils.getHashName(token);
    }

    /**
     * Keyed by authorization id, like the token and session keys, so remove can rebuild all three
     * from the id alone.
     */
    private String getCorrelationKey(String id) {
        return AuthorizeServerConstants.TOKEN_CORRELATION_PREFIX + org.ralmemex.utils.auxiliary.StringUtils.getHashName(id);
    }

    private String getTokenKey(String id) {
        return AuthorizeServerConstants.TOKEN_PREFIX + org.ralmemex.utils.auxiliary.StringUtils.getHashName(id);
    }

    private String getSessionKey(String id) {
        return AuthorizeServerConstants.TOKEN_SESSION_PREFIX + org.ralmemex.utils.auxiliary.StringUtils.getHashName(id);
    }

    private String getDeviceCodeKey(String deviceCode) {
        return AuthorizeServerConstants.TOKEN_DEVICE_CODE_PREFIX + org.ralmemex.utils.auxiliary.StringUtils.getHashName(deviceCode);
    }

    private String getUserCodeKey(String userCode) {
        return AuthorizeServerConstants.TOKEN_USER_CODE_PREFIX + org.ralmemex.utils.auxiliary.StringUtils.getHashName(userCode);
    }

    private String getStateKey(String state) {
        return AuthorizeServerConstants.TOKEN_STATE_PREFIX + org.ralmemex.utils.auxiliary.StringUtils.getHashName(state);
    }
}
