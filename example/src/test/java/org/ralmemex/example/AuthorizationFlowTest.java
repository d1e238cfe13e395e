/*
 * Drives complete OAuth2 and OpenID Connect flows against the running example through the shared
 * Browser and client helpers. The tests check both the HTTP answers and the rows the server
 * writes. They cover the authorization code with and without stored consent, refresh-token
 * rotation, client credentials, userinfo, introspection, revocation, rebuilding the signing key
 * and the device flow. Each test creates users and clients with random ids, so database counts
 * filtered by those ids see only that test's rows.
 */
package org.ralmemex.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.ralmemex.db.services.ConfigService;
import org.ralmemex.oauth.authorization.AuthorizeServerAutoConfiguration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configuration.OAuth2AuthorizationServerConfiguration;
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings;

class AuthorizationFlowTest extends ExampleTestSupport {

    @Autowired
    private AuthorizeServerAutoConfiguration autoConfiguration;
    @Autowired
    private ConfigService configService;

    /**
     * The client id is random for each client() call, so this count belongs to a single test.
     */
    private int logRows(RegisteredClient client) {
        return jdbcTemplate.queryForObject("select count(*) from S_AUTHORIZATION_LOG where CLIENT_ID=?", Integer.class,
                client.getClientId());
    }

    @Test
    void authorizationCodeWithAndWithoutConsent() {
        RegisteredClient client = client(false);
        Browser browser = new Browser();
        // An anonymous authorize request is first sent to the login page. Signing in then answers
        // with a redirect back to the saved authorize request, which is followed by hand on the
        // next line.
        assertThat(location(browser.get(authorizeUri(client, "openid profile")))).endsWith("/login");
        User user = user("USER");
        HttpResponse<String> response = browser.get(location(browser.signIn(user)));
        // The code comes first and the state st1 last, matching the order in which the success
        // handler appends them.
        assertThat(location(response)).startsWith(REDIRECT_URI + "?code=").endsWith("&state=st1");
        // One authorization by a signed-in user writes exactly one log row for that client.
        assertThat(logRows(client)).isEqualTo(1);

        RegisteredClient consentClient = client(true);
        response = browser.get(authorizeUri(consentClient, "openid profile"));
        // A client that requires consent is sent to the consent page, whose query carries the
        // state that must be posted back.
        assertThat(location(response)).contains("/consent?scope=");
        // Only profile is posted, yet the stored authorities checked below also include openid.
        response = browser.post("/authorize", "client_id", consentClient.getClientId(), "state", query(response, "state"),
                "scope", "profile");
        assertThat(location(response)).startsWith(REDIRECT_URI + "?code=").endsWith("&state=st1");
        // The stored authorities are a comma-joined list keyed by the client's registered id and
        // the user id, so the check splits the list and compares it as a set.
        assertThat(jdbcTemplate.queryForObject("select AUTHORITIES from S_USER_CONSENT where CLIENT_ID=? and USER_ID=?",
                String.class, consentClient.getId(), user.id()).split(",")).containsExactlyInAnyOrder("SCOPE_openid", "SCOPE_profile");
        // Consent given once is not asked again.
        assertThat(location(browser.get(authorizeUri(consentClient, "openid profile")))).startsWith(REDIRECT_URI + "?code=");
    }

    @Test
    void codeRefreshAndClientCredentialsGiveTokens() throws Exception {
        // Turning off refresh-token reuse makes each refresh issue a new refresh token, which the
        // rotation check below depends on.
        RegisteredClient client = RegisteredClient.from(registeredClientRepository.findById(client(false).getId()))
                .tokenSettings(TokenSettings.builder().reuseRefreshTokens(false).build()).build();
        registeredClientRepository.save(client);
        Browser browser = new Browser();
        User user = user("USER");
        browser.signIn(user);
        Map<String, Object> tokens = tokensFor(browser, client);
        assertThat(tokens).containsKeys("access_token", "refresh_token", "id_token");
        // Recomputes the expected sid claim: the SHA-256 of the session identity's ASCII bytes,
        // encoded as unpadded base64url, the same form the ID token customizer writes.
        byte[] sessionHash = MessageDigest.getInstance("SHA-256").digest(sessionOf(browser, user).getBytes(StandardCharsets.US_ASCII));
        assertThat(claims(tokens.get("id_token"))).containsEntry("sid", Base64.getUrlEncoder().withoutPadding().encodeToString(sessionHash))
                .containsEntry("sub", user.username());

        Map<String, Object> refreshed = token(client, "grant_type", "refresh_token", "refresh_token", (String) tokens.get("refresh_token"));
        assertThat(refreshed.get("access_token")).isNotNull().isNotEqualTo(tokens.get("access_token"));
        // The refresh token was rotated: the old one is refused.
        assertThat(token(client, "grant_type", "refresh_token", "refresh_token", (String) tokens.get("refresh_token")))
                .containsEntry("error", "invalid_grant");
        // The client credentials grant needs no user session, only the client's Basic credentials.
        assertThat(token(client, "grant_type", "client_credentials", "scope", "profile")).containsKey("access_token");
    }

    @Test
    void userinfoIntrospectionAndRevocation() {
        RegisteredClient client = client(false);
        Browser browser = new Browser();
        User user = user("USER");
        browser.signIn(user);
        Object accessToken = tokensFor(browser, client).get("access_token");

        // A fresh Browser has no cookies, so userinfo is reached on the bearer token alone.
        HttpResponse<String> userinfo = new Browser().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + port + "/userinfo")).header("Authorization", "Bearer " + accessToken));
        assertThat(json(userinfo.body())).containsEntry("sub", user.username());
        assertThat(active(client, accessToken)).isTrue();
        // Revocation answers 200, and introspection of the same token must then report it
        // inactive.
        assertThat(new Browser().send(post("/revoke", "token", (String) accessToken).header("Authorization", basic(client)))
                .statusCode()).isEqualTo(200);
        assertThat(active(client, accessToken)).isFalse();

        // A key made again from the stored pair, as after a restart, still verifies the token.
        assertThat(OAuth2AuthorizationServerConfiguration.jwtDecoder(autoConfiguration.jwkSource(configService))
                .decode((String) accessToken).getSubject()).isEqualTo(user.username());

        // Without openid, revoking the refresh token ends the whole authorization.
        String code = query(browser.get(authorizeUri(client, "profile")), "code");
        // The redirect_uri must match the one sent in the authorize request, so the same constant
        // is passed.
        Map<String, Object> tokens = token(client, "grant_type", "authorization_code", "code", code, "redirect_uri", REDIRECT_URI);
        new Browser().send(post("/revoke", "token", (String) tokens.get("refresh_token")).header("Authorization", basic(client)));
        assertThat(token(client, "grant_type", "refresh_token", "refresh_token", (String) tokens.get("refresh_token")))
                .containsEntry("error", "invalid_grant");
        // The access token from that same authorization is now inactive too, which shows the whole
        // authorization was removed and not only the refresh token.
        assertThat(active(client, tokens.get("access_token"))).isFalse();
    }

    @Test
    void deviceFlowThroughConsent() {
        // The client requires consent so that device verification has to pass through the consent
        // page.
        RegisteredClient client = client(true);
        Map<String, Object> device = json(new Browser().send(post("/device_authorization", "client_id", client.getClientId(),
                "scope", "profile").header("Authorization", basic(client))).body());
        assertThat((String) device.get("verification_uri")).endsWith("/activate");

        Browser browser = new Browser();
        browser.signIn(user("USER"));
        // The signed-in browser submits the user code. Because consent is required, the answer is
        // a redirect to the consent page instead of an immediate approval.
        HttpResponse<String> response = browser.get("/device_verification?user_code=" + device.get("user_code"));
        assertThat(location(response)).contains("/consent?scope=");
        response = browser.post("/device_verification", "client_id", client.getClientId(), "state", query(response, "state"),
                "scope", "profile", "user_code", (String) device.get("user_code"));
        // After consent on a device flow there is no client redirect, and the user lands on the
        // home page with ?success.
        assertThat(location(response)).endsWith("/?success");

        // The device then exchanges its device code under the standard device grant type,
        // authenticating as the client.
        Map<String, Object> tokens = token(client, "grant_type", "urn:ietf:params:oauth:grant-type:device_code",
                "device_code", (String) device.get("device_code"));
        assertThat(active(client, tokens.get("access_token"))).isTrue();
    }
}
