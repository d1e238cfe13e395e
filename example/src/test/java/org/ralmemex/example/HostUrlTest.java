/*
 * Checks that, with cattle.web.host-url set, every redirect around sign-in is built on that host
 * instead of the request's own host, both for the saved-request return and for an SSO user's
 * authorization URL.
 */
package org.ralmemex.example;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.test.context.TestPropertySource;

/**
 * The trailing slash in the property is kept, which is why the saved-request redirect below
 * carries a double slash.
 */
@TestPropertySource(properties = "cattle.web.host-url=http://front.test/")
class HostUrlTest extends ExampleTestSupport {

    @Test
    void loginEndpointAndLoginUrlsUseTheHostUrl() {
        Browser browser = new Browser();
        assertThat(location(browser.get(authorizeUri(client(false), "openid")))).isEqualTo("http://front.test/login");
        assertThat(location(browser.get("/some/page?a=1"))).isEqualTo("http://front.test/login");
        // The saved request is rewritten onto the host URL, joined as given.
        assertThat(location(browser.post("/api/login", "username", user("USER").username(), "password", PASSWORD)))
                .isEqualTo("http://front.test//some/page?a=1");

        User ssoUser = user("SSO");
        RegisteredClient client = client(false);
        // Linking the SSO user to a client makes sign-in go to that client's authorization URL,
        // which is also built on the host URL.
        registeredClientRepository.saveUseRegisteredClientByUser(ssoUser.id(), client.getId());
        assertThat(location(new Browser().post("/api/login", "username", ssoUser.username(), "password", PASSWORD)))
                .startsWith("http://front.test/authorize?response_type=code&client_id=" + client.getClientId());
    }
}
