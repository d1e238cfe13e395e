/*
 * Checks the stores behind the server directly instead of over HTTP. The authorization test saves
 * one authorization that carries every token type. It then reads each Redis index key and its
 * expiry, looks the authorization up by each token, and removes it. The remaining tests check how
 * the client registry and the consent service treat updates, changed identifiers, duplicates, user
 * links and unknown users, reading the tables through JdbcTemplate to count the rows they write.
 */
package org.ralmemex.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.security.Principal;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.ralmemex.exception.CattleException;
import org.ralmemex.form.authorization.authentication.LoginedAuthenticationToken;
import org.ralmemex.oauth.authorization.AuthorizeServerConstants;
import org.ralmemex.oauth.authorization.client.SupportedDeviceType;
import org.ralmemex.utils.auxiliary.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2DeviceCode;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import org.springframework.security.oauth2.core.OAuth2UserCode;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationCode;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationConsent;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationConsentService;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings;
import org.springframework.security.oauth2.server.authorization.settings.OAuth2TokenFormat;
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings;

class AuthorizationStoreTest extends ExampleTestSupport {

    @Autowired
    private OAuth2AuthorizationService authorizationService;
    @Autowired
    private OAuth2AuthorizationConsentService consentService;
    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Test
    void authorizationIsIndexedByEveryTokenWithItsTimeToLiveAndRemovedWhole() {
        User user = user("USER");
        // Each lifetime is distinct (1, 2, 3 and 4 minutes), so the expiry checks below can tell
        // which setting each index key received.
        RegisteredClient client = RegisteredClient.from(registeredClientRepository.findById(client(false).getId()))
                .tokenSettings(TokenSettings.builder().authorizationCodeTimeToLive(Duration.ofMinutes(1))
                        .accessTokenTimeToLive(Duration.ofMinutes(2)).refreshTokenTimeToLive(Duration.ofMinutes(3))
                        .deviceCodeTimeToLive(Duration.ofMinutes(4)).build()).build();
        registeredClientRepository.save(client);
        // A random suffix keeps every token value and key unique to this run, so entries left in
        // the shared Redis cannot collide with it.
        String suffix = UUID.randomUUID().toString();
        Instant now = Instant.now();
        // The tokens themselves expire after 600 seconds, which matches none of the expected times
        // to live. The checks below therefore show that the keys follow the client's token
        // settings, not the tokens' expiry.
        Instant later = now.plusSeconds(600);
        OAuth2Authorization authorization = OAuth2Authorization.withRegisteredClient(client).id("a-" + suffix)
                .principalName(user.username()).authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                .attribute(Principal.class.getName(), new LoginedAuthenticationToken(user.id(), "s-" + suffix, user.username(), List.of()))
                .attribute("state", "state-" + suffix)
                .token(new OAuth2AuthorizationCode("code-" + suffix, now, later))
                .accessToken(new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, "access-" + suffix, now, later))
                .refreshToken(new OAuth2RefreshToken("refresh-" + suffix, now, later))
                .token(new OidcIdToken("id-" + suffix, now, later, Map.of("sub", user.username())))
                .token(new OAuth2UserCode("user-" + suffix, now, later))
                .token(new OAuth2DeviceCode("device-" + suffix, now, later))
                .build();
        authorizationService.save(authorization);

        // Index key, its token type and the time to live it gets, in minutes.
        Map<String, Object[]> indexes = new LinkedHashMap<>();
        // Each key is a prefix plus the hashed raw value, built here the same way the store builds
        // it.
        indexes.put(AuthorizeServerConstants.TOKEN_CODE_PREFIX + hash("code-" + suffix), new Object[]{"code", 1});
        // The state index is expected to share the authorization code's one-minute lifetime.
        indexes.put(AuthorizeServerConstants.TOKEN_STATE_PREFIX + hash("state-" + suffix), new Object[]{"state", 1});
        indexes.put(AuthorizeServerConstants.TOKEN_ACCESS_PREFIX + hash("access-" + suffix), new Object[]{"access_token", 2});
        indexes.put(AuthorizeServerConstants.TOKEN_REFRESH_PREFIX + hash("refresh-" + suffix), new Object[]{"refresh_token", 3});
        // The user code and device code indexes both take the device code lifetime of 4 minutes.
        indexes.put(AuthorizeServerConstants.TOKEN_USER_CODE_PREFIX + hash("user-" + suffix), new Object[]{"user_code", 4});
        indexes.put(AuthorizeServerConstants.TOKEN_DEVICE_CODE_PREFIX + hash("device-" + suffix), new Object[]{"device_code", 4});
        // The ID token index and the three keys by authorization id expect 30 minutes, a value not
        // set on this client.
        indexes.put(AuthorizeServerConstants.TOKEN_OIDC_ID_PREFIX + hash("id-" + suffix), new Object[]{"id_token", 30});
        // A null type marks keys tied to the authorization id instead of a token. They are checked
        // only for expiry and removal, not for lookup.
        indexes.put(AuthorizeServerConstants.TOKEN_PREFIX + hash("a-" + suffix), new Object[]{null, 30});
        indexes.put(AuthorizeServerConstants.TOKEN_SESSION_PREFIX + hash("a-" + suffix), new Object[]{null, 30});
        indexes.put(AuthorizeServerConstants.TOKEN_CORRELATION_PREFIX + hash("a-" + suffix), new Object[]{null, 30});
        Map<String, String> values = Map.of("code", "code-", "state", "state-", "access_token", "access-",
                "refresh_token", "refresh-", "user_code", "user-", "device_code", "device-", "id_token", "id-");

        indexes.forEach((key, index) -> {
            // getExpire returns seconds, and the window allows up to 5 seconds to pass since the
            // save. For example, the access index (2 minutes) must read between 115 and 120.
            assertThat(stringRedisTemplate.getExpire(key)).as(key).isBetween(60L * (Integer) index[1] - 5, 60L * (Integer) index[1]);
            if (index[0] != null) {
                String token = values.get((String) index[0]) + suffix;
                // Each token must be found under its own type and also with no type given.
                assertThat(authorizationService.findByToken(token, new OAuth2TokenType((String) index[0])).getId()).isEqualTo("a-" + suffix);
                assertThat(authorizationService.findByToken(token, null).getId()).isEqualTo("a-" + suffix);
            }
        });
        // A token looked up under the wrong type is not found, so the indexes are kept apart by
        // type.
        assertThat(authorizationService.findByToken("access-" + suffix, OAuth2TokenType.REFRESH_TOKEN)).isNull();
        assertThat(authorizationService.findByToken("unknown-" + suffix, null)).isNull();

        authorizationService.remove(authorization);
        // Removing the authorization deletes every index key, including the state key and the keys
        // by id.
        assertThat(stringRedisTemplate.countExistingKeys(indexes.keySet())).isZero();
        assertThat(authorizationService.findById("a-" + suffix)).isNull();
    }

    /**
     * The test's keys must use the same hash function as the store to match the stored entries.
     */
    private static String hash(String value) {
        return StringUtils.getHashName(value);
    }

    @Test
    void registryKeepsClientsAndRefusesChangesAndDuplicates() {
        // The client is reloaded from the registry so that the update below starts from exactly
        // what was stored, including its id, client id and issue time.
        RegisteredClient stored = registeredClientRepository.findById(client(false).getId());
        assertThat(registeredClientRepository.findByClientId(stored.getClientId())).isEqualTo(stored);
        // Only the name and one custom client setting change, which the registry accepts as an
        // update of the existing row.
        RegisteredClient updated = RegisteredClient.from(stored).clientName("renamed")
                .clientSettings(ClientSettings.withSettings(stored.getClientSettings().getSettings()).setting("pic-uri", "http://pic.test/a.png").build())
                .build();
        registeredClientRepository.save(updated);
        RegisteredClient found = registeredClientRepository.findById(stored.getId());
        assertThat(found.getClientName()).isEqualTo("renamed");
        // The device-type list written by client() survives the update alongside the new setting.
        assertThat(found.getClientSettings().getSettings()).containsEntry("pic-uri", "http://pic.test/a.png")
                .containsEntry("supported-device-type", List.of(SupportedDeviceType.Pc));

        // For an existing id, changing the client id or the issue time is refused with a
        // CattleException.
        assertThatThrownBy(() -> registeredClientRepository.save(RegisteredClient.from(found).clientId("other").build()))
                .isInstanceOf(CattleException.class);
        assertThatThrownBy(() -> registeredClientRepository.save(RegisteredClient.from(found).clientIdIssuedAt(Instant.EPOCH).build()))
                .isInstanceOf(CattleException.class);
        // A new id is checked for clashes. Reusing the client id is reported against 客户标识, and
        // reusing the same secret under another client id is reported against 客户密钥.
        assertThatThrownBy(() -> registeredClientRepository.save(RegisteredClient.from(found).id("new-" + found.getId()).clientSecret("{noop}other").build()))
                .hasMessageContaining("客户标识");
        assertThatThrownBy(() -> registeredClientRepository.save(RegisteredClient.from(found).id("new-" + found.getId()).clientId("other").build()))
                .hasMessageContaining("客户密钥");

        // A row stored without an access-token format reads back as self-contained.
        jdbcTemplate.update("update S_CLIENT set TOKEN_SETTINGS=? where ID=?", "{\"@class\":\"java.util.HashMap\",\"settings.token.reuse-refresh-tokens\":true}", stored.getId());
        assertThat(registeredClientRepository.findById(stored.getId()).getTokenSettings().getAccessTokenFormat())
                .isEqualTo(OAuth2TokenFormat.SELF_CONTAINED);
    }

    @Test
    void userLinksRefuseUnknownUsersAndClientsAndNeverDouble() {
        User user = user("USER");
        RegisteredClient client = client(false);
        // Linking an unknown user id, or a client id that is not registered, throws a
        // CattleException.
        assertThatThrownBy(() -> registeredClientRepository.saveUseRegisteredClientByUser("nobody", client.getId()))
                .isInstanceOf(CattleException.class);
        assertThatThrownBy(() -> registeredClientRepository.saveUseRegisteredClientByUser(user.id(), "no-client"))
                .isInstanceOf(CattleException.class);
        // The same client passed twice in one call and again in a second call still leaves a
        // single link row.
        registeredClientRepository.saveUseRegisteredClientByUser(user.id(), client.getId(), client.getId());
        registeredClientRepository.saveUseRegisteredClientByUser(user.id(), client.getId());
        assertThat(jdbcTemplate.queryForObject("select count(*) from S_USER_CLIENT where USER_ID=?", Integer.class, user.id())).isEqualTo(1);
        // The user's clients are read back through the link table and contain only the one linked
        // client.
        assertThat(registeredClientRepository.getRegisteredClients(user.id())).extracting(RegisteredClient::getId).containsExactly(client.getId());
    }

    @Test
    void consentIsSavedOnceFoundAndRemovedForKnownUsersOnly() {
        User user = user("USER");
        RegisteredClient client = client(true);
        // The consent is keyed by the client's registered id and the username, while the rows are
        // counted by user id. The service therefore maps the username to the user's id.
        OAuth2AuthorizationConsent consent = OAuth2AuthorizationConsent.withId(client.getId(), user.username()).scope("profile").build();
        consentService.save(consent);
        // The second save carries both profile and email and replaces the first row instead of
        // adding one.
        consentService.save(OAuth2AuthorizationConsent.from(consent).scope("email").build());
        assertThat(jdbcTemplate.queryForObject("select count(*) from S_USER_CONSENT where USER_ID=?", Integer.class, user.id())).isEqualTo(1);
        assertThat(consentService.findById(client.getId(), user.username()).getAuthorities())
                .containsExactlyInAnyOrder(new SimpleGrantedAuthority("SCOPE_profile"), new SimpleGrantedAuthority("SCOPE_email"));
        consentService.remove(consent);
        assertThat(consentService.findById(client.getId(), user.username())).isNull();

        OAuth2AuthorizationConsent unknown = OAuth2AuthorizationConsent.withId(client.getId(), "nobody").scope("profile").build();
        // An unknown username throws UsernameNotFoundException on both save and find instead of
        // returning null. An empty username fails with IllegalArgumentException.
        assertThatThrownBy(() -> consentService.save(unknown)).isInstanceOf(UsernameNotFoundException.class);
        assertThatThrownBy(() -> consentService.findById(client.getId(), "nobody")).isInstanceOf(UsernameNotFoundException.class);
        assertThatThrownBy(() -> consentService.findById(client.getId(), "")).isInstanceOf(IllegalArgumentException.class);
    }
}
