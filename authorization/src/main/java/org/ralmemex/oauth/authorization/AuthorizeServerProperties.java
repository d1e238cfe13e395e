/*
 * Holds page paths bound from the cattle.authorization.web property prefix. The authorization
 * server filter chain passes them to the authorization, device authorization and device
 * verification endpoints.
 */
package org.ralmemex.oauth.authorization;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("cattle.authorization.web")
public class AuthorizeServerProperties {

    /**
     * Client应用授权同意页
     */
    private String authorizationConsentPageUri = "/consent";

    /**
     * Device客户端验证URI
     */
    private String deviceAuthorizationVerificationUri = "/activate";

    /**
     * Device客户端授权同意页
     */
    private String deviceVerificationConsentPageUri = "/consent";

    /**
     * The no-argument constructor and setters let Spring bind values. Any property left unset
     * keeps its default, and both consent pages default to the same "/consent" path.
     */
    public AuthorizeServerProperties() {
    }

    public String getAuthorizationConsentPageUri() {
        return this.authorizationConsentPageUri;
    }

    public void setAuthorizationConsentPageUri(String authorizationConsentPageUri) {
        this.authorizationConsentPageUri = authorizationConsentPageUri;
    }

    public String getDeviceAuthorizationVerificationUri() {
        return this.deviceAuthorizationVerificationUri;
    }

    public void setDeviceAuthorizationVerificationUri(String deviceAuthorizationVerificationUri) {
        this.deviceAuthorizationVerificationUri = deviceAuthorizationVerificationUri;
    }

    public String getDeviceVerificationConsentPageUri() {
        return this.deviceVerificationConsentPageUri;
    }

    public void setDeviceVerificationConsentPageUri(String deviceVerificationConsentPageUri) {
        this.deviceVerificationConsentPageUri = deviceVerificationConsentPageUri;
    }
}
