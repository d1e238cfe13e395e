/*
 * Validates an OpenID Connect logout request and ends the matching login. The unauthenticated
 * LogoutBackendAuthenticationToken carries the id_token_hint, which locates the stored
 * OAuth2Authorization. The ID token in that authorization must still be usable, list the owning
 * client in its audience, match any client_id sent, and name the stored principal as its subject.
 * When that principal is a LoginedAuthenticationToken, the sid claim must equal createHash of the
 * user session identity, and a session that still exists is removed and its logout logged. The
 * authorization is then removed and an authenticated LogoutBackendAuthenticationToken is returned.
 */
package org.ralmemex.oauth.authorization.portal.oidc.authentication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.Base64;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.form.authorization.authentication.LoginedAuthenticationToken;
import org.ralmemex.form.authorization.service.LogService;
import org.ralmemex.form.authorization.service.SessionRepository;
import org.ralmemex.form.web.authentication.WebAuthenticationDetails;
import org.ralmemex.oauth.authorization.portal.oidc.web.authentication.LogoutBackendAuthenticationConverter;
import org.ralmemex.web.security.CattleAuthenticationException;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.OAuth2ErrorCodes;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.endpoint.OidcParameterNames;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.util.Assert;

public class LogoutBackendAuthenticationProvider implements AuthenticationProvider {

    /**
     * Token type under which the authorization service is asked to find the authorization by its
     * ID token value.
     */
    private static final OAuth2TokenType ID_TOKEN_TOKEN_TYPE = new OAuth2TokenType(OidcParameterNames.ID_TOKEN);

    // 客户端管理
    private final RegisteredClientRepository registeredClientRepository;

    // 登录授权管理
    private final OAuth2AuthorizationService authorizationService;

    // 用户会话存储
    private final SessionRepository sessionRepository;

    // 日志服务
    private final LogService logService;

    public LogoutBackendAuthenticationProvider(RegisteredClientRepository registeredClientRepository,
                                               OAuth2AuthorizationService authorizationService,
                                               SessionRepository sessionRepository,
                                               LogService logService) {
        Assert.notNull(registeredClientRepository, "registeredClientRepository不能为空值");
        Assert.notNull(authorizationService, "authorizationService不能为空值");
        Assert.notNull(sessionRepository, "sessionRepository不能为空值");
        Assert.notNull(logService, "logService不能为空值");
        this.registeredClientRepository = registeredClientRepository;
        this.authorizationService = authorizationService;
        this.sessionRepository = sessionRepository;
        this.logService = logService;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {

        // The cast relies on supports, which accepts only LogoutBackendAuthenticationToken and its
        // subtypes.
        LogoutBackendAuthenticationToken logoutBackendAuthentication = (LogoutBackendAuthenticationToken) authentication;

        // An unknown hint yields no authorization and is reported as invalid_token on
        // id_token_hint.
        OAuth2Authorization authorization = this.authorizationService.findByToken(
                logoutBackendAuthentication.getIdTokenHint(), ID_TOKEN_TOKEN_TYPE);
        if (authorization == null) {
            throwError(OAuth2ErrorCodes.INVALID_TOKEN, LogoutBackendAuthenticationConverter.ID_TOKEN_HINT);
        }

        OAuth2Authorization.Token<OidcIdToken> authorizedIdToken = authorization.getToken(OidcIdToken.class);
        // A token that was invalidated, or is not yet valid for use, is rejected the same way as
        // an unknown hint.
        if (authorizedIdToken.isInvalidated() || authorizedIdToken.isBeforeUse()) {
            throwError(OAuth2ErrorCodes.INVALID_TOKEN, LogoutBackendAuthenticationConverter.ID_TOKEN_HINT);
        }

        RegisteredClient registeredClient = this.registeredClientRepository.findById(
                authorization.getRegisteredClientId());

        OidcIdToken idToken = authorizedIdToken.getToken();

        List<String> audClaim = idToken.getAudience();
        // The audience must be non-empty and contain the owning client's id, so an ID token issued
        // to client A cannot end an authorization held by client B.
        if (CollectionUtils.isEmpty(audClaim) || !audClaim.contains(registeredClient.getClientId())) {
            throwError(OAuth2ErrorCodes.INVALID_TOKEN, "aud");
        }

        // client_id is optional: when blank this check is skipped, but when sent it must equal the
        // owning client's id or invalid_request is raised.
        if (StringUtils.isNotBlank(logoutBackendAuthentication.getClientId()) &&
                !logoutBackendAuthentication.getClientId().equals(registeredClient.getClientId())) {
            throwError(OAuth2ErrorCodes.INVALID_REQUEST, OAuth2ParameterNames.CLIENT_ID);
        }

        Authentication authorizedUserPrincipal = authorization.getAttribute(Principal.class.getName());

        // The subject must be non-blank and equal the name of the principal stored at login, tying
        // the token to that user.
        if (StringUtils.isBlank(idToken.getSubject()) ||
                !idToken.getSubject().equals(authorizedUserPrincipal.getName())) {
            throwError(OAuth2ErrorCodes.INVALID_TOKEN, "sub");
        }

        // 登录退出记录
        if (LoginedAuthenticationToken.class.isAssignableFrom(authorizedUserPrincipal.getClass())) {
            WebAuthenticationDetails webAuthenticationDetails =
                    (WebAuthenticationDetails) logoutBackendAuthentication.getDetails();

            LoginedAuthenticationToken loginedAuthenticationToken =
                    (LoginedAuthenticationToken) authorizedUserPrincipal;

            // The sid claim holds the hashed session identity, so the hash is recomputed and
            // compared as strings.
            String sessionIdHash;
            try {
                sessionIdHash = createHash(loginedAuthenticationToken.getUserSessionIdentity());
            } catch (NoSuchAlgorithmException e) {
                throw new CattleAuthenticationException("Failed to compute hash for Session ID.", e);
            }
            String sidClaim = idToken.getClaim("sid");
            if (StringUtils.isBlank(sidClaim) || !sidClaim.equals(sessionIdHash)) {
                throwError(OAuth2ErrorCodes.INVALID_TOKEN, "sid");
            }
            // 已经退出不需要记录退出日志成功失败
            if (sessionRepository.exist(loginedAuthenticationToken.getUserSessionIdentity())) {
                // The session is removed before the log entry is written; a failure in either step
                // is rethrown, so the authorization below is then left in place.
                try {
                    // 退出执行记录退出日志
                    sessionRepository.remove(loginedAuthenticationToken.getUserSessionIdentity());
                    logService.logLogout(loginedAuthenticationToken.getUserSessionIdentity(),
                            webAuthenticationDetails.getRemoteAddress(),
                            webAuthenticationDetails.getHost(),
                            loginedAuthenticationToken.getUserId());
                } catch (Throwable e) {
                    throw new CattleAuthenticationException(e.getMessage(), e);
                }
            }
        }
        // 删除旧的授权记录
        this.authorizationService.remove(authorization);

        // The result holds the resolved ID token and stored principal, while client_id and state
        // are passed through as received and may be null.
        return new LogoutBackendAuthenticationToken(
                idToken, authorizedUserPrincipal, logoutBackendAuthentication.getClientId(),
                logoutBackendAuthentication.getState());
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return LogoutBackendAuthenticationToken.class.isAssignableFrom(authentication);
    }

    /**
     * Raises an OAuth2 error whose description ends with the offending parameter, such as
     * invalid_token with sid; it never returns normally.
     */
    private static void throwError(String errorCode, String parameterName) {
        OAuth2Error error = new OAuth2Error(
                errorCode,
                "OpenID Connect 1.0 Logout Request Parameter: " + parameterName,
                "https://openid.net/specs/openid-connect-rpinitiated-1_0.html#ValidationAndErrorHandling");
        throw new OAuth2AuthenticationException(error);
    }

    /**
     * Hashes the US-ASCII bytes with SHA-256 and encodes the 32-byte digest as unpadded base64url,
     * giving 43 characters; sid values must be issued in this same form for the check above to
     * pass.
     */
    public static String createHash(String value) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(value.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }
}
