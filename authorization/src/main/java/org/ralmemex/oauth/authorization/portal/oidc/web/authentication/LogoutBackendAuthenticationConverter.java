/*
 * Turns a back-channel OIDC logout request into a LogoutBackendAuthenticationToken for the
 * authentication step that follows. The id_token_hint, username and client_id parameters must each
 * be non-blank and sent exactly once. The state parameter is optional, but it may not be repeated
 * when present. Any breach stops conversion with an invalid_request OAuth2 error that names the
 * parameter.
 */
package org.ralmemex.oauth.authorization.portal.oidc.web.authentication;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.oauth.authorization.portal.oidc.authentication.LogoutBackendAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.OAuth2ErrorCodes;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.web.authentication.AuthenticationConverter;

/**
 * 后端OIDC的注销的请求的身份转换器
 */
public class LogoutBackendAuthenticationConverter implements AuthenticationConverter {
    public static final String ID_TOKEN_HINT = "id_token_hint";

    @Override
    public Authentication convert(HttpServletRequest request) {
        String idTokenHint = request.getParameter(ID_TOKEN_HINT);
        // Blank is tested first, so getParameterValues is only reached when the parameter exists.
        // A value sent twice, such as id_token_hint=a&id_token_hint=b, fails the length check
        // instead of quietly using the first value.
        if (StringUtils.isBlank(idTokenHint) || request.getParameterValues(ID_TOKEN_HINT).length != 1) {
            throwError(OAuth2ErrorCodes.INVALID_REQUEST, ID_TOKEN_HINT);
        }

        String username = request.getParameter(OAuth2ParameterNames.USERNAME);
        if (StringUtils.isBlank(username) || request.getParameterValues(OAuth2ParameterNames.USERNAME).length != 1) {
            throwError(OAuth2ErrorCodes.INVALID_REQUEST, OAuth2ParameterNames.USERNAME);
        }

        String clientId = request.getParameter(OAuth2ParameterNames.CLIENT_ID);
        if (StringUtils.isBlank(clientId) || request.getParameterValues(OAuth2ParameterNames.CLIENT_ID).length != 1) {
            throwError(OAuth2ErrorCodes.INVALID_REQUEST, OAuth2ParameterNames.CLIENT_ID);
        }

        String state = request.getParameter(OAuth2ParameterNames.STATE);
        // Unlike the other three, a missing or blank state passes and is handed to the token as it
        // is. Only a non-blank state sent more than once is rejected.
        if (StringUtils.isNotBlank(state) && request.getParameterValues(OAuth2ParameterNames.STATE).length != 1) {
            throwError(OAuth2ErrorCodes.INVALID_REQUEST, OAuth2ParameterNames.STATE);
        }

        return new LogoutBackendAuthenticationToken(idTokenHint, username, clientId, state);
    }

    /**
     * Always throws, so a caller never continues past a failed check. The message names the
     * offending parameter, and no error URI is set.
     */
    private static void throwError(String errorCode, String parameterName) {
        OAuth2Error error = new OAuth2Error(errorCode, "Oidc注销的参数:" + parameterName + ",信息错误", null);
        throw new OAuth2AuthenticationException(error);
    }
}
