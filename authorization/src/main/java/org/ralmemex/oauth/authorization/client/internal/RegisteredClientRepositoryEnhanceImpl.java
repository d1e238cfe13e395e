/*
 * Stores OAuth2 registered clients in the S_CLIENT table and user-to-client links in
 * S_USER_CLIENT, running every read and write inside a transaction from the transaction service.
 * save flattens a client into one row. Its sets become comma-joined strings, and its client and
 * token settings become JSON through a Jackson mapper set up with the Spring Security modules. The
 * supported device types and the picture URI are taken out of the client settings and stored in
 * their own columns. findBy reverses these steps and merges those two columns back into the client
 * settings. The user-link methods first check that the user exists, then read or write
 * S_USER_CLIENT rows and resolve each linked client through findById.
 */
package org.ralmemex.oauth.authorization.client.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ralmemex.db.object.spi.DataTable;
import org.ralmemex.db.services.TransactionService;
import org.ralmemex.db.type.descriptor.java.InstantJavaType;
import org.ralmemex.db.type.descriptor.java.StringJavaType;
import org.ralmemex.exception.CattleException;
import org.ralmemex.exception.ExceptionWrapUtils;
import org.ralmemex.form.authorization.service.UserService;
import org.ralmemex.oauth.authorization.AuthorizeServerConstants;
import org.ralmemex.oauth.authorization.client.RegisteredClientRepositoryEnhance;
import org.ralmemex.oauth.authorization.client.SupportedDeviceType;
import org.ralmemex.utils.auxiliary.JacksonUtils;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.security.jackson2.SecurityJackson2Modules;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.jackson2.OAuth2AuthorizationServerJackson2Module;
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings;
import org.springframework.security.oauth2.server.authorization.settings.ConfigurationSettingNames;
import org.springframework.security.oauth2.server.authorization.settings.OAuth2TokenFormat;
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings;
import org.springframework.util.StringUtils;

public class RegisteredClientRepositoryEnhanceImpl implements RegisteredClientRepositoryEnhance {

    private final ListableBeanFactory beanFactory;
    private final TransactionService transactionService;
    private final UserService userService ;
    /**
     * Used by both writeMap and parseMap, so the modules registered in the constructor apply to
     * settings in both directions.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public RegisteredClientRepositoryEnhanceImpl(ListableBeanFactory beanFactory,TransactionService transactionService,
                                                 UserService userService ) {
        this.beanFactory = beanFactory;
        this.transactionService = transactionService ;
        this.userService = userService ;
        // getModules loads the Spring Security Jackson modules visible to this class loader. These
        // and the authorization-server module are registered before the instance can be used, so
        // every settings write and read sees them.
        List<com.fasterxml.jackson.databind.Module> securityModules = SecurityJackson2Modules.getModules(RegisteredClientRepositoryEnhanceImpl.class.getClassLoader());
        objectMapper.registerModules(securityModules);
        objectMapper.registerModule(new OAuth2AuthorizationServerJackson2Module());
    }

    /**
     * Inserts a new row or updates the existing one, keyed by the client's id. On an update, the
     * client identifier and issue time must equal the stored values. On an insert, no other row
     * may already hold the same identifier or secret. Each violation throws CattleException from
     * inside the transaction.
     */
    @SuppressWarnings("unchecked")
    public void save(RegisteredClient registeredClient) {

        List<String> clientAuthenticationMethods = new ArrayList<>(registeredClient.getClientAuthenticationMethods().size());
        registeredClient.getClientAuthenticationMethods().forEach(clientAuthenticationMethod ->
                clientAuthenticationMethods.add(clientAuthenticationMethod.getValue()));

        List<String> authorizationGrantTypes = new ArrayList<>(registeredClient.getAuthorizationGrantTypes().size());
        registeredClient.getAuthorizationGrantTypes().forEach(authorizationGrantType ->
                authorizationGrantTypes.add(authorizationGrantType.getValue()));

        // When the device-type key is present, its value is stored as JSON in its own column. When
        // the key is absent, the column is set to null.
        String supportedDeviceTypeJsonStr = registeredClient.getClientSettings().getSettings().containsKey(AuthorizeServerConstants.CLIENT_SUPPORTED_DEVICE_TYPE)
                ? JacksonUtils.toJson(registeredClient.getClientSettings().getSettings().get(AuthorizeServerConstants.CLIENT_SUPPORTED_DEVICE_TYPE))
                : null;

        // The cast requires the picture URI setting to hold a String; any other type throws
        // ClassCastException here.
        String picUri = registeredClient.getClientSettings().getSettings().containsKey(AuthorizeServerConstants.CLIENT_PIC_URI)
                ? (String)registeredClient.getClientSettings().getSettings().get(AuthorizeServerConstants.CLIENT_PIC_URI)
                : null;

        // Copies every other setting, so the two keys handled above are stored only in their own
        // columns and not also in the SETTINGS JSON.
        Map<String,Object> settings = new HashMap<>(0);
        registeredClient.getClientSettings().getSettings().forEach((key,value) -> {
            if (!AuthorizeServerConstants.CLIENT_SUPPORTED_DEVICE_TYPE.equals(key) && !AuthorizeServerConstants.CLIENT_PIC_URI.equals(key)) {
                settings.put(key,value);
            }
        });

        // Both settings maps are turned into JSON before the transaction starts, so a
        // serialization failure stops the save before any database work.
        String clientSettings = writeMap(Collections.unmodifiableMap(settings));
        String tokenSettings = writeMap(registeredClient.getTokenSettings().getSettings());

        transactionService.executeWithoutResult(context -> {
            // Selects by the RegisteredClient id, not by the client identifier. If a row is found,
            // this call edits it.
            DataTable dt = context.select("S_CLIENT",registeredClient.getId());
            boolean editing = false ;
            if (dt.first()) {
                editing = true ;
            }

            if (editing) {
                String clientId = dt.getString("CODE");
                /*
                 * 修改时，客户标识不能修改
                 */
                if (!StringJavaType.INSTANCE.areEqual(clientId,registeredClient.getClientId())) {
                    throw new CattleException("客户标识不能修改");
                }
                /*
                 * 修改时，客户生效时间不能修改
                 */
                Instant clientIdIssuedAt = dt.getInstant("ISSUED_AT");
                if (!InstantJavaType.INSTANCE.areEqual(clientIdIssuedAt,registeredClient.getClientIdIssuedAt())) {
                    throw new CattleException("客户生效时间不能修改");
                }
            }
            else {
                // A null count is treated the same as zero, so only a positive count blocks the
                // insert.
                Integer count = context.querySingleValue(Integer.class,"select count(*) from S_CLIENT where CODE=?",
                        registeredClient.getClientId());
                if (count != null && count > 0) {
                    throw new CattleException("注册的客户必须唯一的,发现重复的客户标识");
                }

                // The secret is compared as given. A second client that reuses an existing secret
                // value is rejected even when its identifier is new.
                count = context.querySingleValue(Integer.class,"select count(*) from S_CLIENT where SECRET=?",
                        registeredClient.getClientSecret());
                if (count != null && count > 0) {
                    throw new CattleException("注册的客户必须唯一的,发现重复的客户密钥");
                }
            }

            if (!editing) {
                dt.insert(registeredClient.getId());
                // The identifier and issue time are written only on insert, and the issue time
                // defaults to now when the client has none. On an edit they keep their stored
                // values, which were checked above.
                Instant clientIdIssuedAt = registeredClient.getClientIdIssuedAt() != null
                        ? registeredClient.getClientIdIssuedAt()
                        : Instant.now();
                dt.setString("CODE",registeredClient.getClientId());
                dt.setInstant("ISSUED_AT",clientIdIssuedAt);
            }

            // The remaining columns are overwritten on both insert and edit.
            dt.setString("SECRET",registeredClient.getClientSecret());
            dt.setString("NAME",registeredClient.getClientName());
            dt.setInstant("SECRET_EXPIRES_AT",registeredClient.getClientSecretExpiresAt());
            // Each collection is joined with commas; for example, grant types authorization_code
            // and refresh_token become "authorization_code,refresh_token". findBy splits these
            // strings back into sets.
            dt.setString("AUTH_METHODS",StringUtils.collectionToCommaDelimitedString(clientAuthenticationMethods));
            dt.setString("AUTH_GRANT_TYPES",StringUtils.collectionToCommaDelimitedString(authorizationGrantTypes));
            dt.setString("REDIRECT_URIS",StringUtils.collectionToCommaDelimitedString(registeredClient.getRedirectUris()));
            dt.setString("POST_LOGOUT_REDIRECT_URIS",StringUtils.collectionToCommaDelimitedString(registeredClient.getPostLogoutRedirectUris()));
            dt.setString("SCOPES",StringUtils.collectionToCommaDelimitedString(registeredClient.getScopes()));
            dt.setString("SETTINGS",clientSettings);
            dt.setString("TOKEN_SETTINGS",tokenSettings);
            dt.setString("SUPPORTED_DEVICE_TYPE",supportedDeviceTypeJsonStr);
            dt.setString("PIC_URI",picUri);

            // The changes set on dt are persisted only by this call, within the same transaction.
            context.save(dt);
        });

    }

    /**
     * Matches the row's ID column. findByClientId matches CODE instead, which holds the client
     * identifier.
     */
    @Override
    public RegisteredClient findById(String id) {
        return findBy("ID=?", id);
    }

    public RegisteredClient findByClientId(String clientId) {
        return findBy("CODE=?", clientId);
    }

    /**
     * Runs the filter against S_CLIENT and builds a client from the first matching row, or returns
     * null when no row matches.
     */
    private RegisteredClient findBy(String filter,Object... args) {
        return transactionService.execute(context -> {
            DataTable dt = context.select("S_CLIENT",null,filter,args);
            if (!dt.first()) {
                return null;
            }

            // A null or empty column gives an empty set, so the builder callbacks below add
            // nothing for it.
            Set<String> clientAuthenticationMethods = StringUtils.commaDelimitedListToSet(dt.getString("AUTH_METHODS"));
            Set<String> authorizationGrantTypes = StringUtils.commaDelimitedListToSet(dt.getString("AUTH_GRANT_TYPES"));
            Set<String> redirectUris = StringUtils.commaDelimitedListToSet(dt.getString("REDIRECT_URIS"));
            Set<String> postLogoutRedirectUris = StringUtils.commaDelimitedListToSet(dt.getString("POST_LOGOUT_REDIRECT_URIS"));
            Set<String> clientScopes = StringUtils.commaDelimitedListToSet(dt.getString("SCOPES"));

            // The row id is converted to a String through StringJavaType before the builder
            // receives it.
            RegisteredClient.Builder builder = RegisteredClient.withId(StringJavaType.INSTANCE.wrap(beanFactory,dt.getId()))
                    .clientId(dt.getString("CODE"))
                    .clientIdIssuedAt(dt.getInstant("ISSUED_AT"))
                    .clientSecret(dt.getString("SECRET"))
                    .clientSecretExpiresAt(dt.getInstant("SECRET_EXPIRES_AT"))
                    .clientName(dt.getString("NAME"))
                    .clientAuthenticationMethods(authenticationMethods ->
                            clientAuthenticationMethods.forEach(authenticationMethod ->
                                    authenticationMethods.add(resolveClientAuthenticationMethod(authenticationMethod))))
                    .authorizationGrantTypes(grantTypes ->
                            authorizationGrantTypes.forEach(grantType ->
                                    grantTypes.add(resolveAuthorizationGrantType(grantType))))
                    .redirectUris(uris -> uris.addAll(redirectUris))
                    .postLogoutRedirectUris(uris -> uris.addAll(postLogoutRedirectUris))
                    .scopes(scopes -> scopes.addAll(clientScopes));

            String supportedDeviceTypeJsonStr = dt.getString("SUPPORTED_DEVICE_TYPE");
            String picUri = dt.getString("PIC_URI");
            Map<String, Object> clientSettingsMap = parseMap(dt.getString("SETTINGS"));
            // The parsed map is copied and extended only when either extra column has text;
            // otherwise it is passed to ClientSettings unchanged.
            if (StringUtils.hasText(supportedDeviceTypeJsonStr) || StringUtils.hasText(picUri)) {
                Map<String,Object> settings = new HashMap<>(0);
                clientSettingsMap.forEach((key,value) -> settings.put(key,value));
                if (StringUtils.hasText(supportedDeviceTypeJsonStr)) {
                    // Reverses the JSON written by save into a list of SupportedDeviceType, which
                    // is placed back under the same settings key.
                    List<SupportedDeviceType> supportedDeviceTypes = JacksonUtils.toObject(supportedDeviceTypeJsonStr,new TypeReference<List<SupportedDeviceType>>() {});
                    settings.put(AuthorizeServerConstants.CLIENT_SUPPORTED_DEVICE_TYPE,supportedDeviceTypes);
                }
                if (StringUtils.hasText(picUri)) {
                    settings.put(AuthorizeServerConstants.CLIENT_PIC_URI,picUri);
                }
                clientSettingsMap = Collections.unmodifiableMap(settings);
            }
            builder.clientSettings(ClientSettings.withSettings(clientSettingsMap).build());

            Map<String, Object> tokenSettingsMap = parseMap(dt.getString("TOKEN_SETTINGS"));
            TokenSettings.Builder tokenSettingsBuilder = TokenSettings.withSettings(tokenSettingsMap);
            // If the stored token settings have no access-token format, SELF_CONTAINED is used, so
            // every client this method builds has a format.
            if (!tokenSettingsMap.containsKey(ConfigurationSettingNames.Token.ACCESS_TOKEN_FORMAT)) {
                tokenSettingsBuilder.accessTokenFormat(OAuth2TokenFormat.SELF_CONTAINED);
            }
            builder.tokenSettings(tokenSettingsBuilder.build());

            return builder.build();
        });
    }

    /**
     * Serializes a settings map with the configured mapper; a checked Jackson error is rethrown
     * through ExceptionWrapUtils.wrap.
     */
    private String writeMap(Map<String, Object> data) {
        try {
            return this.objectMapper.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            throw ExceptionWrapUtils.wrap(e);
        }
    }

    /**
     * Reads a JSON object into a map with the configured mapper, wrapping a checked Jackson error
     * the same way writeMap does.
     */
    private Map<String, Object> parseMap(String data) {
        try {
            return this.objectMapper.readValue(data, new TypeReference<Map<String, Object>>() {});
        } catch (JsonProcessingException e) {
            throw ExceptionWrapUtils.wrap(e);
        }
    }

    /**
     * Returns the shared constant for authorization_code, client_credentials or refresh_token. Any
     * other value, for example "password", becomes a new AuthorizationGrantType carrying that
     * string.
     */
    private static AuthorizationGrantType resolveAuthorizationGrantType(String authorizationGrantType) {
        if (AuthorizationGrantType.AUTHORIZATION_CODE.getValue().equals(authorizationGrantType)) {
            return AuthorizationGrantType.AUTHORIZATION_CODE;
        } else if (AuthorizationGrantType.CLIENT_CREDENTIALS.getValue().equals(authorizationGrantType)) {
            return AuthorizationGrantType.CLIENT_CREDENTIALS;
        } else if (AuthorizationGrantType.REFRESH_TOKEN.getValue().equals(authorizationGrantType)) {
            return AuthorizationGrantType.REFRESH_TOKEN;
        }
        return new AuthorizationGrantType(authorizationGrantType);
    }

    /**
     * Returns the shared constant for client_secret_basic, client_secret_post or none. Any other
     * value becomes a new ClientAuthenticationMethod carrying that string.
     */
    private static ClientAuthenticationMethod resolveClientAuthenticationMethod(String clientAuthenticationMethod) {
        if (ClientAuthenticationMethod.CLIENT_SECRET_BASIC.getValue().equals(clientAuthenticationMethod)) {
            return ClientAuthenticationMethod.CLIENT_SECRET_BASIC;
        } else if (ClientAuthenticationMethod.CLIENT_SECRET_POST.getValue().equals(clientAuthenticationMethod)) {
            return ClientAuthenticationMethod.CLIENT_SECRET_POST;
        } else if (ClientAuthenticationMethod.NONE.getValue().equals(clientAuthenticationMethod)) {
            return ClientAuthenticationMethod.NONE;
        }
        return new ClientAuthenticationMethod(clientAuthenticationMethod);
    }

    /**
     * Rejects an unknown user with CattleException before any transaction is opened, then collects
     * the clients linked to that user. A link whose client no longer resolves is skipped. The
     * result is a HashSet, so its iteration order is not fixed.
     */
    @Override
    public Set<RegisteredClient> getRegisteredClients(Object userId) {
        if (!userService.userExists(userId)) {
            throw new CattleException(String.format("用户标识'%s'不存在",userId));
        }

        return transactionService.execute(context -> {
            Set<RegisteredClient> registerClients = new HashSet<>() ;
            DataTable dt = context.select("S_USER_CLIENT",null,"USER_ID=?",userId);
            // Moves the cursor before the first row, so the loop's first next() visits that row.
            dt.beforeFirst();
            while (dt.next()) {
                String clientId = dt.getString("CLIENT_ID");
                // CLIENT_ID holds the S_CLIENT row key, so the lookup uses findById rather than
                // findByClientId.
                RegisteredClient registeredClient = findById(clientId);
                if (registeredClient != null) {
                    registerClients.add(registeredClient);
                }
            }
            return registerClients ;
        });
    }

    /**
     * Links the user to each given id. Each id is looked up as the S_CLIENT row key, the same
     * value findById takes, not as the client identifier. An id with no matching row throws
     * CattleException.
     */
    @Override
    public void saveUseRegisteredClientByUser(Object userId, String... clientIds) {
        if (!userService.userExists(userId)) {
            throw new CattleException(String.format("用户标识'%s'不存在",userId));
        }

        transactionService.executeWithoutResult(context -> {
            for (String clientId : clientIds) {
                DataTable dt = context.select("S_CLIENT",clientId);
                if (!dt.first()) {
                    throw new CattleException(String.format("客户标识'%s'不存在",clientId));
                }

                DataTable ucDt = context.select("S_USER_CLIENT",null,
                        "USER_ID=? and CLIENT_ID=?", userId,clientId);
                // A link is inserted only when the same user and client pair is not already
                // stored, so calling again with that pair adds no second row.
                if (!ucDt.first()) {
                    ucDt.insert();
                    ucDt.setObject("USER_ID",userId);
                    ucDt.setString("CLIENT_ID",clientId);
                    context.save(ucDt);
                }
            }
        });
    }
}
