/*
 * Pairs an authorization id with a user session identity; AuthorizationServiceImpl stores it under
 * the session key.
 */
package org.ralmemex.oauth.authorization.service.internal;

import java.io.Serializable;

public record TokenMappingUserSession(String authorizationId, String userSessionIdentity) implements Serializable {
}
