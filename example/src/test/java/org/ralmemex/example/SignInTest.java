/*
 * Covers form sign-in at /login and /api/login and the catch-all security chain. A user linked to
 * a client for SSO is sent after sign-in to that client's authorization URL. Other users return to
 * the saved request with continue added. Wrong credentials, a session removed from the repository
 * and URIs outside the ignore patterns all lead back to /login.
 */
package org.ralmemex.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.ralmemex.form.authorization.service.SessionRepository;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;

class SignInTest extends ExampleTestSupport {

    @Autowired
    private SessionRepository sessionRepository;

    @Test
    void loginPageSendsSsoUserToItsClientAndOthersToTheSavedRequest() {
        User ssoUser = user("SSO");
        RegisteredClient client = client(false);
        registeredClientRepository.saveUseRegisteredClientByUser(ssoUser.id(), client.getId());

        Browser browser = new Browser();
        assertThat(browser.get("/login").statusCode()).isEqualTo(200);
        // For the SSO user the redirect starts the code flow for the linked client with
        // REDIRECT_URI, a scope list and a state.
        HttpResponse<String> response = browser.signIn(ssoUser);
        assertThat(location(response)).startsWith("http://localhost:" + port + "/authorize?response_type=code&client_id="
                + client.getClientId() + "&redirect_uri=" + REDIRECT_URI + "&scope=");
        assertThat(location(response)).contains("&state=");
        // The target is the client's authorization URL, which gives the code to a signed-in user.
        assertThat(location(browser.get(location(response).replace(" ", "%20")))).startsWith(REDIRECT_URI + "?code=");

        Browser other = new Browser();
        assertThat(location(other.get("/some/page"))).isEqualTo("http://localhost:" + port + "/login");
        // The other user returns to /some/page, saved by the request two lines up. It has no
        // query, so continue becomes the whole query: ?continue.
        assertThat(location(other.signIn(user("USER")))).isEqualTo("http://localhost:" + port + "/some/page?continue");
    }

    @Test
    void wrongPasswordOrUnknownUserIsRefused() {
        User user = user("USER");
        Browser browser = new Browser();
        // A wrong password and an unknown username get the same /login?error redirect. Afterwards
        // the browser is still signed out, shown by a 302 on a protected page.
        for (String[] credentials : new String[][]{{user.username(), "wrong"}, {"nobody", PASSWORD}}) {
            HttpResponse<String> response = browser.post("/login", "username", credentials[0], "password", credentials[1]);
            assertThat(location(response)).endsWith("/login?error");
            assertThat(browser.get("/some/page").statusCode()).isEqualTo(302);
        }
    }

    @Test
    void loginEndpointGoesToTheSavedRequest() {
        Browser browser = new Browser();
        browser.get("/some/page?a=1");
        HttpResponse<String> response = browser.post("/api/login", "username", user("USER").username(), "password", PASSWORD);
        // The saved query a=1 is kept and continue is appended with an ampersand.
        assertThat(location(response)).isEqualTo("http://localhost:" + port + "/some/page?a=1&continue");
        // Once signed in, the URL without continue passes as well.
        assertThat(browser.get("/some/page?a=1").statusCode()).isEqualTo(404);
    }

    @Test
    void catchAllChainAsksForSignInAndDropsRemovedSessions() {
        Browser browser = new Browser();
        assertThat(location(browser.get("/some/page"))).endsWith("/login");
        User user = user("USER");
        browser.signIn(user);
        assertThat(browser.get("/some/page").statusCode()).isEqualTo(404);

        // The session repository no longer holds the session: the request counts as signed out.
        sessionRepository.remove(sessionOf(browser, user));
        assertThat(location(browser.get("/some/page"))).endsWith("/login");
    }

    @Test
    void ignoreUriPatternsPassWithoutSignIn() {
        Browser browser = new Browser();
        // /public/page.html matches an ignore pattern and is served with no sign-in, while
        // /other/page.html does not and is redirected.
        assertThat(browser.get("/public/page.html").statusCode()).isEqualTo(200);
        assertThat(location(browser.get("/other/page.html"))).endsWith("/login");
    }
}
