/*
 * Base for the example's integration tests. It creates users through SQL and clients through the
 * client registry, and offers small helpers that call the OAuth2 endpoints and read the answers. A
 * Browser is one session: its sign-in carries over to later calls, and before each form post it
 * fetches a CSRF token from the login page. Client-authenticated calls run on a new Browser with
 * HTTP Basic credentials derived from the client's id. Redirects are read with location and query
 * instead of being followed.
 */
package org.ralmemex.example;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ralmemex.oauth.authorization.client.RegisteredClientRepositoryEnhance;
import org.ralmemex.oauth.authorization.client.SupportedDeviceType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

/**
 * Starts the example as it runs, on an in-memory database and the local Redis, and drives it over
 * HTTP like a browser and a client would.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.datasource.url=jdbc:h2:mem:security;DB_CLOSE_DELAY=-1",
                "cattle.authorization.web.ignore-uri-patterns=/public/**"})
public abstract class ExampleTestSupport {

    // Every user from user() shares this password, stored with the {noop} prefix so it is compared
    // as plain text.
    protected static final String PASSWORD = "secret";
    protected static final String REDIRECT_URI = "http://client.test/callback";
    // Default User-Agent for every Browser; a test can change userAgent on a single browser.
    protected static final String DESKTOP = "Mozilla/5.0 (X11; Linux x86_64)";

    @LocalServerPort
    protected int port;
    @Autowired
    protected JdbcTemplate jdbcTemplate;
    @Autowired
    protected RegisteredClientRepositoryEnhance registeredClientRepository;

    protected record User(String id, String username) {
    }

    // Inserts the user row directly, with roleCodes stored as given. The username is "u-" plus a
    // random id, so each call gives a distinct user.
    protected User user(String roleCodes) {
        String id = UUID.randomUUID().toString();
        jdbcTemplate.update("insert into S_USER (ID, USERNAME, PASSWORD, ROLE_CODES) values (?,?,?,?)",
                id, "u-" + id, "{noop}" + PASSWORD, roleCodes);
        return new User(id, "u-" + id);
    }

    /**
     * A confidential client with every grant, the secret "s-" + its id, one redirect URI and the
     * openid and profile scopes, used from a desktop.
     */
    protected RegisteredClient client(boolean consent, SupportedDeviceType... deviceTypes) {
        String id = UUID.randomUUID().toString();
        // The random id gives client id "c-" + id and secret "s-" + id, which basic() rebuilds
        // from the registered id. With no device types passed, only Pc is stored.
        RegisteredClient client = RegisteredClient.withId(id).clientId("c-" + id).clientSecret("{noop}s-" + id)
                .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                .authorizationGrantType(AuthorizationGrantType.REFRESH_TOKEN)
                .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
                .authorizationGrantType(AuthorizationGrantType.DEVICE_CODE)
                .redirectUri(REDIRECT_URI).scope("openid").scope("profile")
                .clientSettings(ClientSettings.builder().requireAuthorizationConsent(consent)
                        .setting("supported-device-type", List.of(deviceTypes.length == 0 ? new SupportedDeviceType[]{SupportedDeviceType.Pc} : deviceTypes))
                        .build())
                .build();
        registeredClientRepository.save(client);
        return client;
    }

    /**
     * The user's session identity, as the authorization log records it.
     */
    protected String sessionOf(Browser browser, User user) {
        // Needs the browser to be signed in as the user. The authorization on a fresh client
        // without consent writes a log row, and the highest SESSION_ID logged for the user is then
        // taken.
        browser.get(authorizeUri(client(false), "openid"));
        return jdbcTemplate.queryForObject("select max(SESSION_ID) from S_AUTHORIZATION_LOG where USER_ID=?",
                String.class, user.id());
    }

    protected String authorizeUri(RegisteredClient client, String scope) {
        // The state is always st1, which the flow tests expect back on the redirect. The scope is
        // percent-encoded, so "openid profile" becomes "openid%20profile".
        return "/authorize?response_type=code&client_id=" + client.getClientId() + "&redirect_uri=" + REDIRECT_URI
                + "&scope=" + UriUtils.encode(scope, StandardCharsets.UTF_8) + "&state=st1";
    }

    /**
     * Posts to the token endpoint as the client; the answer's JSON.
     */
    protected Map<String, Object> token(RegisteredClient client, String... form) {
        // A new Browser is used, so the call carries no session cookie and authenticates only
        // through the client's Basic header.
        return json(new Browser().send(post("/token", form).header("Authorization", basic(client))).body());
    }

    protected Map<String, Object> tokensFor(Browser browser, RegisteredClient client) {
        // The browser must already be signed in and the client must not require consent, so that
        // the authorize call redirects straight back with a code.
        String code = query(browser.get(authorizeUri(client, "openid profile")), "code");
        return token(client, "grant_type", "authorization_code", "code", code, "redirect_uri", REDIRECT_URI);
    }

    protected boolean active(RegisteredClient client, Object accessToken) {
        HttpResponse<String> response = new Browser().send(post("/introspect", "token", (String) accessToken)
                .header("Authorization", basic(client)));
        // A missing or false active field counts as inactive.
        return Boolean.TRUE.equals(json(response.body()).get("active"));
    }

    protected static String basic(RegisteredClient client) {
        // Follows the secret convention of client(). For example, client id c-X with secret s-X is
        // sent as Basic base64("c-X:s-X").
        return "Basic " + Base64.getEncoder().encodeToString(
                (client.getClientId() + ":s-" + client.getId()).getBytes(StandardCharsets.UTF_8));
    }

    protected HttpRequest.Builder post(String path, String... form) {
        List<String> pairs = new ArrayList<>();
        // form alternates names and values. Only the values are URL-encoded; the names are used as
        // given.
        for (int i = 0; i < form.length; i += 2) {
            pairs.add(form[i] + "=" + URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        return HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(String.join("&", pairs)));
    }

    protected static Map<String, Object> json(String body) {
        try {
            // Any parse failure is rethrown with the body as its message, so a failing test shows
            // what the server actually returned.
            return new ObjectMapper().readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (IOException e) {
            throw new IllegalStateException(body, e);
        }
    }

    /**
     * The claims of a JWT, unchecked.
     */
    protected static Map<String, Object> claims(Object jwt) {
        // Takes the second dot-separated segment and decodes it as base64url; Java's URL decoder
        // accepts the unpadded form that JWTs use.
        return json(new String(Base64.getUrlDecoder().decode(((String) jwt).split("\\.")[1]), StandardCharsets.UTF_8));
    }

    protected static String location(HttpResponse<?> response) {
        // A missing Location header gives an empty string, so assertions fail on the content
        // instead of on a null.
        return response.headers().firstValue("Location").orElse("");
    }

    protected static String query(HttpResponse<?> response, String name) {
        // Parses the redirect's query and URL-decodes the first value under name. An absent
        // parameter gives null.
        String value = UriComponentsBuilder.fromUriString(location(response)).build().getQueryParams().getFirst(name);
        return value == null ? null : UriUtils.decode(value, StandardCharsets.UTF_8);
    }

    /**
     * A browser: keeps its cookies, follows no redirect, asks for HTML.
     */
    protected class Browser {

        /**
         * The cookie manager belongs to this instance, so a new Browser starts signed out.
         */
        private final HttpClient httpClient = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        protected String userAgent = DESKTOP;

        public HttpResponse<String> get(String uri) {
            // Relative paths go to localhost on the test port, while absolute URIs such as
            // redirect locations are used as they are.
            return send(HttpRequest.newBuilder(URI.create(uri.startsWith("http") ? uri : "http://localhost:" + port + uri)).GET());
        }

        public HttpResponse<String> post(String path, String... form) {
            // Appends _csrf with a token fetched by this same browser, so the token belongs to
            // this browser's session.
            String[] withCsrf = Arrays.copyOf(form, form.length + 2);
            withCsrf[form.length] = "_csrf";
            withCsrf[form.length + 1] = csrf();
            return send(ExampleTestSupport.this.post(path, withCsrf));
        }

        public HttpResponse<String> signIn(User user) {
            // The answer is the login redirect; callers follow its Location themselves.
            return post("/login", "username", user.username(), "password", PASSWORD);
        }

        public String csrf() {
            // Reads the hidden input from the login form. If no token field is found, an empty
            // value is posted.
            Matcher matcher = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"").matcher(get("/login").body());
            return matcher.find() ? matcher.group(1) : "";
        }

        public HttpResponse<String> send(HttpRequest.Builder request) {
            try {
                // Both headers are set on every request, including client calls made through a new
                // Browser.
                return httpClient.send(request.header("Accept", "text/html").header("User-Agent", userAgent).build(),
                        HttpResponse.BodyHandlers.ofString());
            } catch (IOException | InterruptedException e) {
                // Checked errors become an unchecked exception, so the helpers need no throws
                // clause.
                throw new IllegalStateException(e);
            }
        }
    }
}
