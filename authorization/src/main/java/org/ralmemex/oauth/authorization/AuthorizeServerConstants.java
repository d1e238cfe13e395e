/*
 * Shared string constants: the config key for the stored JWK pair, client setting names, and a set
 * of distinct prefixes, one per token or authorization value kind.
 */
package org.ralmemex.oauth.authorization;

public interface AuthorizeServerConstants {

    /**
     * Read by jwkSource as the config name for the hex-encoded RSA key pair.
     */
    String CONFIG_JWK_KEY = "JWK";

    /**
     * Supported Device Types
     */
    String CLIENT_SUPPORTED_DEVICE_TYPE = "supported-device-type";

    /**
     * Client PIC Uri
     */
    String CLIENT_PIC_URI = "pic-uri";

    String TOKEN_PREFIX = "SC_OT_";
    String TOKEN_CODE_PREFIX = "SC_OC_";
    String TOKEN_ACCESS_PREFIX = "SC_OA_";
    String TOKEN_REFRESH_PREFIX = "SC_OR_";
    String TOKEN_CORRELATION_PREFIX = "SC_OCT_";
    String TOKEN_OIDC_ID_PREFIX = "SC_OOI_";
    String TOKEN_SESSION_PREFIX = "SC_OSID_";
    String TOKEN_DEVICE_CODE_PREFIX = "SC_ODC_";
    String TOKEN_USER_CODE_PREFIX = "SC_OUC_";
    String TOKEN_STATE_PREFIX = "SC_OS_";
}
