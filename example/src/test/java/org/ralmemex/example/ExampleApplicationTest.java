/*
 * Checks that the example starts with exactly three security filter chains and serves the
 * discovery document and the JWK set. It also checks that the published key's modulus comes from
 * the key pair stored in the configuration table.
 */
package org.ralmemex.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.Hex;

import com.nimbusds.jose.jwk.RSAKey;

import org.junit.jupiter.api.Test;
import org.ralmemex.db.services.ConfigService;
import org.ralmemex.oauth.authorization.AuthorizeServerConstants;
import org.ralmemex.security.crypto.RsaUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.web.SecurityFilterChain;

class ExampleApplicationTest extends ExampleTestSupport {

    @Autowired
    private Map<String, SecurityFilterChain> securityFilterChains;
    @Autowired
    private ConfigService configService;

    @Test
    void startsWithBothPartsChainsAndServesDiscoveryAndKeys() {
        // containsOnlyKeys fails on a missing or an extra chain, so adding a chain bean means
        // updating this list.
        assertThat(securityFilterChains).containsOnlyKeys("authorizationServerSecurityFilterChain",
                "authorizationSecurityFilterChain", "securityFilterChain");
        Browser browser = new Browser();
        assertThat(browser.get("/.well-known/openid-configuration").statusCode()).isEqualTo(200);
        var jwks = browser.get("/jwks");
        assertThat(jwks.statusCode()).isEqualTo(200);
        // The key is the one kept in the configuration table, so a restart serves it again.
        String[] keyPair = configService.getOrSaveConfig(AuthorizeServerConstants.CONFIG_JWK_KEY, () -> null);
        @SuppressWarnings("unchecked")
        Map<String, Object> key = ((List<Map<String, Object>>) json(jwks.body()).get("keys")).get(0);
        // Only the modulus is compared, as the base64url string that Nimbus produces for the "n"
        // member.
        assertThat(key.get("n")).isEqualTo(new RSAKey.Builder(RsaUtils.getPublicKey(Hex.decode(keyPair[0])))
                .build().getModulus().toString());
    }
}
