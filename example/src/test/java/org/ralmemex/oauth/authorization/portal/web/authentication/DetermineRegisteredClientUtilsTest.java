/*
 * Calls DetermineRegisteredClientUtils.determineTargetUri for a user holding one role code and a
 * given User-Agent, and reads client_id and state from the returned authorization URL. The tests
 * show how one of the user's linked clients is picked. The client must support the device type
 * parsed from the User-Agent, must have the authorization-code grant and exactly one redirect URI,
 * and the role must be SSO. When no client qualifies the result is null.
 */
package org.ralmemex.oauth.authorization.portal.web.authentication;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.ralmemex.example.ExampleTestSupport;
import org.ralmemex.form.authorization.authentication.LoginedAuthenticationToken;
import org.ralmemex.form.authorization.service.UserService;
import org.ralmemex.oauth.authorization.client.SupportedDeviceType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.web.util.UriComponentsBuilder;

class DetermineRegisteredClientUtilsTest extends ExampleTestSupport {

    @Autowired
    private UserService userService;

    /**
     * Builds a POST /login request with the given User-Agent and a signed-in token for the user
     * holding only roleCode. It returns the target URI or null; the null and /authorize arguments
     * are passed as given.
     */
    private String target(User user, String roleCode, String userAgent) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/login");
        request.addHeader("User-Agent", userAgent);
        return DetermineRegisteredClientUtils.determineTargetUri(request, userService, registeredClientRepository,
                new LoginedAuthenticationToken(user.id(), "session", user.username(), List.of(roleCode)), null, "/authorize");
    }

    /**
     * A null target passes through as a null parameter, so an absent target fails the comparison
     * instead of throwing.
     */
    private static String parameter(String target, String name) {
        return target == null ? null : UriComponentsBuilder.fromUriString(target).build().getQueryParams().getFirst(name);
    }

    @Test
    void deviceTypeComesFromTheUserAgent() {
        User user = user("SSO");
        // One sample agent per device type. The tablet agent must reach the AndroidTablet client
        // rather than the Android one, although both agents contain Android.
        Map<String, SupportedDeviceType> agents = Map.of(
                "Mozilla/5.0 (Linux; Android 13; SM-X700) Tablet Safari", SupportedDeviceType.AndroidTablet,
                "Mozilla/5.0 (Linux; Android 13; Pixel 7) Mobile Safari", SupportedDeviceType.Android,
                "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X)", SupportedDeviceType.iPhone,
                "Mozilla/5.0 (iPad; CPU OS 17_0 like Mac OS X)", SupportedDeviceType.iPad,
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64)", SupportedDeviceType.Pc);
        Map<SupportedDeviceType, String> clientIds = new HashMap<>();
        for (SupportedDeviceType deviceType : SupportedDeviceType.values()) {
            // One client per device type, all linked to the same user, so the chosen client_id
            // shows which device type was detected.
            RegisteredClient client = client(false, deviceType);
            registeredClientRepository.saveUseRegisteredClientByUser(user.id(), client.getId());
            clientIds.put(deviceType, client.getClientId());
        }
        agents.forEach((agent, deviceType) -> assertThat(parameter(target(user, "SSO", agent), "client_id")).as(agent)
                .isEqualTo(clientIds.get(deviceType)));
        // An agent matching no device type gives no target at all, not a default client.
        assertThat(target(user, "SSO", "curl/8.0")).isNull();
    }

    @Test
    void onlyAClientWithTheCodeGrantOneRedirectUriAndTheDeviceIsChosen() {
        User user = user("SSO");
        // Copies of freshly created clients: one loses the authorization-code grant and the other
        // gains a second redirect URI.
        RegisteredClient noCodeGrant = RegisteredClient.from(registeredClientRepository.findById(client(false).getId())).authorizationGrantTypes(grants ->
                grants.remove(AuthorizationGrantType.AUTHORIZATION_CODE)).build();
        RegisteredClient twoRedirectUris = RegisteredClient.from(registeredClientRepository.findById(client(false).getId())).redirectUri("http://client.test/other").build();
        registeredClientRepository.save(noCodeGrant);
        registeredClientRepository.save(twoRedirectUris);
        RegisteredClient otherDevice = client(false, SupportedDeviceType.iPhone);
        registeredClientRepository.saveUseRegisteredClientByUser(user.id(), noCodeGrant.getId(), twoRedirectUris.getId(), otherDevice.getId());
        // None of the three linked clients qualifies. Two fail on grant or redirect URIs, and the
        // iPhone-only one does not match DESKTOP, as the next case shows by picking the client
        // that adds Pc.
        assertThat(target(user, "SSO", DESKTOP)).isNull();

        RegisteredClient client = client(false, SupportedDeviceType.iPhone, SupportedDeviceType.Pc);
        registeredClientRepository.saveUseRegisteredClientByUser(user.id(), client.getId());
        // A client supporting several device types is chosen when any one of them matches.
        assertThat(parameter(target(user, "SSO", DESKTOP), "client_id")).isEqualTo(client.getClientId());
        // Each redirect gets a state of its own.
        assertThat(parameter(target(user, "SSO", DESKTOP), "state")).isNotEqualTo(parameter(target(user, "SSO", DESKTOP), "state"));
        // The same user and client, outside the SSO module: no target.
        assertThat(target(user, "USER", DESKTOP)).isNull();
    }
}
