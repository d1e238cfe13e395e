/*
 * Sets up an OAuth2/OIDC authorization server on Spring Security. It builds one highest-priority
 * filter chain that covers the standard endpoints plus those of the custom
 * AuthorizeServerConfigurer. That chain is backed by beans for client storage, authorization and
 * consent storage, token signing keys and endpoint paths. The RSA signing key is loaded through
 * ConfigService and wrapped as a one-key JWK set, and that same source feeds both token signing
 * and the JwtDecoder that checks bearer tokens on these endpoints. Beans marked
 * ConditionalOnMissingBean give way to an application's own bean of that type, and the
 * AuthorizeServerSettings the chain reads is registered through a post processor.
 */
package org.ralmemex.oauth.authorization;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;

import java.security.KeyPair;
import java.util.Set;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.aop.processor.RegisterMissingBeanPostProcessor;
import org.ralmemex.db.services.ConfigService;
import org.ralmemex.db.services.TransactionService;
import org.ralmemex.exception.ExceptionWrapUtils;
import org.ralmemex.form.CommonWebProperties;
import org.ralmemex.form.authorization.service.SessionRepository;
import org.ralmemex.form.authorization.service.UserService;
import org.ralmemex.form.authorization.web.SessionCheckFilter;
import org.ralmemex.form.utils.WebUtils;
import org.ralmemex.oauth.authorization.client.RegisteredClientRepositoryEnhance;
import org.ralmemex.oauth.authorization.client.internal.RegisteredClientRepositoryEnhanceImpl;
import org.ralmemex.oauth.authorization.portal.configurers.AuthorizeServerConfigurer;
import org.ralmemex.oauth.authorization.portal.settings.AuthorizeServerSettings;
import org.ralmemex.oauth.authorization.portal.token.IdentityTokenCustomizer;
import org.ralmemex.oauth.authorization.portal.web.authentication.AuthorizationEndpointSuccessHandler;
import org.ralmemex.oauth.authorization.service.AuthorizeServerLogService;
import org.ralmemex.oauth.authorization.service.internal.AuthorizationConsentServiceImpl;
import org.ralmemex.oauth.authorization.service.internal.AuthorizationServiceImpl;
import org.ralmemex.oauth.authorization.service.internal.AuthorizeServerLogServiceImpl;
import org.ralmemex.security.crypto.RsaUtils;
import org.ralmemex.utils.redis.RedisTemplateUtils;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.HeadersConfigurer;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationConsentService;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configuration.OAuth2AuthorizationServerConfiguration;
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configurers.OAuth2AuthorizationServerConfigurer;
import org.springframework.security.oauth2.server.authorization.settings.AuthorizationServerSettings;
import org.springframework.security.oauth2.server.authorization.token.JwtEncodingContext;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenCustomizer;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.context.SecurityContextHolderFilter;
import org.springframework.security.web.header.writers.XXssProtectionHeaderWriter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.MediaTypeRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

@AutoConfiguration
@EnableConfigurationProperties(AuthorizeServerProperties.class)
public class AuthorizeServerAutoConfiguration {

    /**
     * Used to strip one trailing separator from the host URL before the login page path is
     * appended.
     */
    private static final String SLASH = "/";

    /**
     * Ordered first, so its security matcher is tested before any other chain. Requests outside
     * both configurers' endpoints fall through to later chains, and every request that does match
     * must be authenticated.
     */
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public SecurityFilterChain authorizationServerSecurityFilterChain(HttpSecurity httpSecurity,
                                                                      CommonWebProperties commonWebProperties,
                                                                      AuthorizeServerLogService logService,
                                                                      SessionRepository sessionRepository,
                                                                      AuthorizeServerSettings authorizeServerSettings,
                                                                      AuthorizeServerProperties authorizeServerProperties) throws Exception {
        OAuth2AuthorizationServerConfigurer authorizationServerConfigurer = OAuth2AuthorizationServerConfigurer.authorizationServer();
        AuthorizeServerConfigurer authorizeServerConfigurer = new AuthorizeServerConfigurer();

        // Matching on the union of both configurers' endpoint matchers keeps this chain, its CSRF
        // rule and its login redirect confined to authorization server URLs.
        httpSecurity.securityMatcher(new OrRequestMatcher(authorizationServerConfigurer.getEndpointsMatcher(),
                        authorizeServerConfigurer.getEndpointsMatcher()))
                .authorizeHttpRequests(authorize -> authorize.anyRequest().authenticated())
                .with(authorizationServerConfigurer, configurer -> {
                    // OIDC is enabled with defaults. The authorization and device endpoints take
                    // their consent and verification page paths from AuthorizeServerProperties, so
                    // changing those properties moves the pages without touching this code.
                    // Successful authorization responses go through
                    // AuthorizationEndpointSuccessHandler, which receives the log service.
                    configurer
                            .oidc(Customizer.withDefaults())
                            .authorizationEndpoint(authorization -> {
                                authorization
                                        .consentPage(authorizeServerProperties.getAuthorizationConsentPageUri()).authorizationResponseHandler(new AuthorizationEndpointSuccessHandler(logService));
                            })
                            .deviceAuthorizationEndpoint(deviceAuthorization -> {
                                deviceAuthorization.verificationUri(authorizeServerProperties.getDeviceAuthorizationVerificationUri());
                            })
                            .deviceVerificationEndpoint(deviceVerification -> {
                                deviceVerification.consentPage(authorizeServerProperties.getDeviceVerificationConsentPageUri());
                            });
                })
                .with(authorizeServerConfigurer, Customizer.withDefaults())
                // 增加SessionCheck过滤器
                .addFilterAfter(new SessionCheckFilter(sessionRepository), SecurityContextHolderFilter.class)
                .oauth2ResourceServer((resourceServer) -> {
                    // Bearer JWTs sent to these endpoints are checked with the JwtDecoder bean
                    // below, which reads the same JWK source used for signing.
                    resourceServer.jwt(Customizer.withDefaults());
                })
                .exceptionHandling(exceptionHandling -> {
                    // A blank hostUrl leaves the relative loginPageUri, e.g. "/login". hostUrl
                    // "base/" with "/login" becomes "base" + "/login" = "base/login". Only one
                    // trailing slash is removed, so "base//" yields "base//login".
                    String loginUrl = commonWebProperties.getLoginPageUri();
                    if (StringUtils.isNotBlank(commonWebProperties.getHostUrl())) {
                        loginUrl = commonWebProperties.getHostUrl().endsWith(SLASH) ?
                                commonWebProperties.getHostUrl().substring(0, commonWebProperties.getHostUrl().length() - 1)
                                : commonWebProperties.getHostUrl();

                        loginUrl = loginUrl + commonWebProperties.getLoginPageUri();
                    }

                    // Redirect to the login page when not authenticated from the
                    // authorization endpoint
                    exceptionHandling.defaultAuthenticationEntryPointFor(
                            new LoginUrlAuthenticationEntryPoint(loginUrl),
                            createRequestMatcher()
                    );
                })
                .csrf(csrf -> {
                    // CSRF tokens are kept in the repository WebUtils builds from the csrf
                    // settings. The path of the OIDC logout backend endpoint from
                    // AuthorizeServerSettings is exempt from the check, so requests to it pass
                    // without a CSRF token.
                    csrf.csrfTokenRepository(WebUtils.getCsrfTokenRepository(commonWebProperties.getCsrf()))
                            .ignoringRequestMatchers(AntPathRequestMatcher.antMatcher(authorizeServerSettings.getOidcLogoutBackendEndpoint()));
                })
                .headers(headers -> {
                    headers
                            // 设置同源策略
                            .frameOptions(HeadersConfigurer.FrameOptionsConfig::sameOrigin)
                            // 开启XSS防护 (部分浏览器)
                            .xssProtection(xssProtection ->
                                    xssProtection.headerValue(XXssProtectionHeaderWriter.HeaderValue.ENABLED_MODE_BLOCK)
                            )
                            // 禁用MIME嗅探
                            .contentTypeOptions(Customizer.withDefaults());
                });

        // build() applies every configurer set above, so any further change to httpSecurity must
        // come before this call.
        return httpSecurity.build();
    }

    private static RequestMatcher createRequestMatcher() {
        MediaTypeRequestMatcher requestMatcher = new MediaTypeRequestMatcher(MediaType.TEXT_HTML);
        requestMatcher.setIgnoredMediaTypes(Set.of(MediaType.ALL));
        return requestMatcher;
    }

    /**
     * Default client repository, skipped if the application defines its own
     * RegisteredClientRepositoryEnhance. It is also injected into the authorization service bean
     * below.
     */
    @Bean
    @ConditionalOnMissingBean
    public RegisteredClientRepositoryEnhance registeredClientRepository(ListableBeanFactory beanFactory,
                                                                        TransactionService transactionService,
                                                                        UserService userService) {
        return new RegisteredClientRepositoryEnhanceImpl(beanFactory, transactionService, userService);
    }

    /**
     * DependsOn forces the bean named structureService to be created before this one.
     */
    @Bean
    @DependsOn("structureService")
    public JWKSource<SecurityContext> jwkSource(ConfigService configService) {
        // The supplier generates a 2048-bit RSA pair and hex-encodes the encoded public and
        // private keys. The returned array is read by position, index 0 as public and index 1 as
        // private, so whatever is stored under CONFIG_JWK_KEY must keep that order.
        String[] keyPairArray = configService.getOrSaveConfig(AuthorizeServerConstants.CONFIG_JWK_KEY, () -> {
            KeyPair keyPair = RsaUtils.generateCryptoKey(2048);
            return new String[]{Hex.encodeHexString(keyPair.getPublic().getEncoded()),
                    Hex.encodeHexString(keyPair.getPrivate().getEncoded())};
        });

        RSAKey.Builder rsaKeyBuilder;
        // Malformed hex, or a failure computing the thumbprint key ID, is wrapped and thrown,
        // which fails creation of this bean.
        try {
            rsaKeyBuilder = new RSAKey.Builder(RsaUtils.getPublicKey(Hex.decodeHex(keyPairArray[0])))
                    .privateKey(RsaUtils.getPrivateKey(Hex.decodeHex(keyPairArray[1])))
                    .keyIDFromThumbprint();
        } catch (DecoderException | JOSEException e) {
            throw ExceptionWrapUtils.wrap(e);
        }

        // The key ID is the key's thumbprint, so the kid in issued tokens stays the same across
        // restarts, as the key itself does.
        RSAKey rsaKey = rsaKeyBuilder.build();
        // The set holds just this one key, so every selector, for signing and for the JWK set
        // endpoint, sees the same key.
        JWKSet jwkSet = new JWKSet(rsaKey);
        // The selector is applied anew on each call, while the set itself is built once and does
        // not change at runtime.
        return (jwkSelector, securityContext) -> jwkSelector.select(jwkSet);
    }

    @Bean
    public JwtDecoder jwtDecoder(JWKSource<SecurityContext> jwkSource) {
        // The decoder verifies signatures against the same JWK source, so tokens this server signs
        // are checked locally.
        return OAuth2AuthorizationServerConfiguration.jwtDecoder(jwkSource);
    }

    @Bean
    public AuthorizationServerSettings authorizationServerSettings() {
        // These paths are what the standard configurer's endpoint matcher uses, so editing them
        // changes which URLs the filter chain above covers. multipleIssuersAllowed(false) keeps a
        // single issuer for all requests.
        return AuthorizationServerSettings.builder()
                .multipleIssuersAllowed(false)
                .authorizationEndpoint("/authorize")
                .deviceAuthorizationEndpoint("/device_authorization")
                .deviceVerificationEndpoint("/device_verification")
                .tokenEndpoint("/token")
                .jwkSetEndpoint("/jwks")
                .tokenRevocationEndpoint("/revoke")
                .tokenIntrospectionEndpoint("/introspect")
                .oidcClientRegistrationEndpoint("/connect/register")
                .oidcUserInfoEndpoint("/userinfo")
                .oidcLogoutEndpoint("/connect/logout")
                .build();
    }

    /**
     * Applied as JWTs are encoded. What it adds comes from IdentityTokenCustomizer and the
     * UserService it is given.
     */
    @Bean
    public OAuth2TokenCustomizer<JwtEncodingContext> idTokenCustomizer(UserService userService) {
        return new IdentityTokenCustomizer(userService);
    }

    /**
     * Replaced by any application-defined AuthorizeServerLogService. The filter chain hands this
     * service to the authorization success handler.
     */
    @Bean
    @ConditionalOnMissingBean
    public AuthorizeServerLogService authorizeServerLogService(TransactionService transactionService) {
        return new AuthorizeServerLogServiceImpl(transactionService);
    }

    /**
     * Default authorization store, combining the client repository above with RedisTemplateUtils.
     * It is skipped when another OAuth2AuthorizationService bean exists.
     */
    @Bean
    @ConditionalOnMissingBean
    public OAuth2AuthorizationService auth2AuthorizationService(RegisteredClientRepositoryEnhance registeredClientRepository,
                                                                RedisTemplateUtils redisTemplateUtils) {
        return new AuthorizationServiceImpl(registeredClientRepository, redisTemplateUtils);
    }

    /**
     * Registers a bean definition for AuthorizeServerSettings built from the builder's defaults.
     * The filter chain needs this bean for the logout endpoint in its CSRF rule.
     */
    @Bean
    public RegisterMissingBeanPostProcessor registerAuthorizeServerMissingBeanPostProcessor() {
        RegisterMissingBeanPostProcessor beanPostProcessor = new RegisterMissingBeanPostProcessor();
        beanPostProcessor.addBeanDefinition(AuthorizeServerSettings.class,
                () -> AuthorizeServerSettings.builder().build());
        return beanPostProcessor;
    }

    /**
     * Unlike the neighbouring service beans, this one has no ConditionalOnMissingBean, so it is
     * created whether or not the application defines its own consent service.
     */
    @Bean
    public OAuth2AuthorizationConsentService authorizationConsentService(TransactionService transactionService) {
        return new AuthorizationConsentServiceImpl(transactionService);
    }
}
