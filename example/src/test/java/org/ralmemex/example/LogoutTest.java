/*
 * Exercises three ways of ending a sign-in: the back-channel endpoint /oidc/logout/backend,
 * RP-initiated /connect/logout and POST /api/logout. Most tests sign two users in with separate
 * Browser instances and get tokens for the same client. They then end one session and check that
 * only that user's access token stops being active and only that browser is sent back to /login.
 * The other browser still gets 404 on /some/page, meaning its request passed sign-in. The
 * remaining test sends malformed or mismatched back-channel requests and checks that none of them
 * ends the session.
 */
package org.ralmemex.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;
import java.security.Principal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.ralmemex.form.authorization.authentication.LoginedAuthenticationToken;
import org.ralmemex.form.authorization.service.SessionRepository;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;

class LogoutTest extends ExampleTestSupport {

    @Autowired
    private SessionRepository sessionRepository;
    @Autowired
    private OAuth2AuthorizationService authorizationService;

    /**
     * A new Browser is used so the call carries none of the signed-in browsers' state; only the
     * form fields can name the user, and just the status code is returned.
     */
    private int backend(String... form) {
        return new Browser().send(post("/oidc/logout/backend", form)).statusCode();
    }

    @Test
    void backChannelLogoutEndsThatUsersSessionOnly() {
        RegisteredClient client = client(false);
        User alice = user("USER");
        User bob = user("USER");
        Browser aliceBrowser = new Browser();
        Browser bobBrowser = new Browser();
        aliceBrowser.signIn(alice);
        bobBrowser.signIn(bob);
        Map<String, Object> aliceTokens = tokensFor(aliceBrowser, client);
        Map<String, Object> bobTokens = tokensFor(bobBrowser, client);
        // Alice's session ID is read while she is still signed in, because after logout it is
        // needed to query the session store and the logout log.
        String aliceSession = sessionOf(aliceBrowser, alice);

        // A complete request: the ID token, the matching username and client ID, plus a state
        // value that the response must echo back as a header.
        String[] logout = {"id_token_hint", (String) aliceTokens.get("id_token"), "username", alice.username(),
                "client_id", client.getClientId(), "state", "st2"};
        HttpResponse<String> response = new Browser().send(post("/oidc/logout/backend", logout));
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.headers().firstValue("state")).hasValue("st2");
        assertThat(sessionRepository.exist(aliceSession)).isFalse();
        // Exactly one row must exist for this session and user, so a missing write or a doubled
        // write both fail.
        assertThat(jdbcTemplate.queryForObject("select count(*) from S_LOGOUT_LOG where SESSION_ID=? and USER_ID=?",
                Integer.class, aliceSession, alice.id())).isEqualTo(1);
        assertThat(active(client, aliceTokens.get("access_token"))).isFalse();
        // The same Browser is reused, yet it is now treated as signed out and sent to /login.
        assertThat(location(aliceBrowser.get("/some/page"))).endsWith("/login");
        // The token's authorization is gone: the same request is refused.
        assertThat(backend(logout)).isEqualTo(400);

        // Bob, signed in to the same client, keeps an active token and a working session, so
        // back-channel logout is limited to the one session its token belongs to.
        assertThat(active(client, bobTokens.get("access_token"))).isTrue();
        assertThat(bobBrowser.get("/some/page").statusCode()).isEqualTo(404);
    }

    @Test
    void rpInitiatedLogoutEndsTheSignedInSession() {
        RegisteredClient client = client(false);
        Browser aliceBrowser = new Browser();
        Browser bobBrowser = new Browser();
        aliceBrowser.signIn(user("USER"));
        bobBrowser.signIn(user("USER"));
        Object aliceIdToken = tokensFor(aliceBrowser, client).get("id_token");
        Object bobIdToken = tokensFor(bobBrowser, client).get("id_token");

        // Alice's browser presenting Bob's ID token gets 400, and this ends nothing: Bob's browser
        // still gets 404 at the end.
        assertThat(aliceBrowser.get("/connect/logout?id_token_hint=" + bobIdToken).statusCode()).isEqualTo(400);
        // With her own ID token the logout succeeds as a 302 redirect.
        assertThat(aliceBrowser.get("/connect/logout?id_token_hint=" + aliceIdToken).statusCode()).isEqualTo(302);
        assertThat(location(aliceBrowser.get("/some/page"))).endsWith("/login");
        assertThat(bobBrowser.get("/some/page").statusCode()).isEqualTo(404);
    }

    @Test
    void backChannelLogoutRefusesBadRequests() {
        RegisteredClient client = client(false);
        User user = user("USER");
        Browser browser = new Browser();
        browser.signIn(user);
        String idToken = (String) tokensFor(browser, client).get("id_token");

        // Each request here lacks one of id_token_hint, username and client_id, repeats a
        // parameter, uses an unknown token or names another client, and every one gets 400.
        assertThat(backend("username", user.username(), "client_id", client.getClientId())).isEqualTo(400);
        assertThat(backend("id_token_hint", idToken, "client_id", client.getClientId())).isEqualTo(400);
        assertThat(backend("id_token_hint", idToken, "username", user.username())).isEqualTo(400);
        assertThat(backend("id_token_hint", idToken, "username", user.username(), "username", user.username(),
                "client_id", client.getClientId())).isEqualTo(400);
        assertThat(backend("id_token_hint", idToken, "username", user.username(), "client_id", client.getClientId(),
                "state", "a", "state", "b")).isEqualTo(400);
        assertThat(backend("id_token_hint", "unknown", "username", user.username(), "client_id", client.getClientId()))
                .isEqualTo(400);
        // client(false) creates a new client here, not the one the token was issued to.
        assertThat(backend("id_token_hint", idToken, "username", user.username(), "client_id", client(false).getClientId()))
                .isEqualTo(400);

        // An ID token whose sid is not its session's.
        OAuth2Authorization authorization = authorizationService.findByToken(idToken, new OAuth2TokenType("id_token"));
        // The saved authorization's principal is replaced by one carrying session other-session
        // while the ID token string stays the same. Username and client still match, so only the
        // session check can cause the 400 below.
        authorizationService.save(OAuth2Authorization.from(authorization).attribute(Principal.class.getName(),
                new LoginedAuthenticationToken(user.id(), "other-session", user.username(), List.of())).build());
        assertThat(backend("id_token_hint", idToken, "username", user.username(), "client_id", client.getClientId()))
                .isEqualTo(400);
        // None of the refused requests ended the session: the browser still passes sign-in.
        assertThat(browser.get("/some/page").statusCode()).isEqualTo(404);
    }

    @Test
    void starterLogoutRemovesThatSessionsAuthorizations() {
        RegisteredClient client = client(false);
        Browser aliceBrowser = new Browser();
        Browser bobBrowser = new Browser();
        aliceBrowser.signIn(user("USER"));
        bobBrowser.signIn(user("USER"));
        Object aliceToken = tokensFor(aliceBrowser, client).get("access_token");
        Object bobToken = tokensFor(bobBrowser, client).get("access_token");

        // The browser's own logout call returns 200 rather than a redirect.
        assertThat(aliceBrowser.post("/api/logout").statusCode()).isEqualTo(200);
        // Only authorizations issued under Alice's session lose their tokens; Bob's token for the
        // same client stays active.
        assertThat(active(client, aliceToken)).isFalse();
        assertThat(active(client, bobToken)).isTrue();
        assertThat(location(aliceBrowser.get("/some/page"))).endsWith("/login");
        assertThat(bobBrowser.get("/some/page").statusCode()).isEqualTo(404);
    }
}
