/*
 * Persists OAuth2 user consents in the S_USER_CONSENT table, one row per client id and user id,
 * inside transactions from transactionService. Every method first resolves the principal name to a
 * user id through the USERNAME column of S_USER, and throws UsernameNotFoundException when no user
 * matches. save then creates or updates the row, remove deletes it, and findById rebuilds the
 * consent from it.
 */
package org.ralmemex.oauth.authorization.service.internal;

import java.util.HashSet;
import java.util.Set;

import org.ralmemex.db.object.spi.DataTable;
import org.ralmemex.db.services.TransactionService;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationConsent;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationConsentService;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class AuthorizationConsentServiceImpl implements OAuth2AuthorizationConsentService {
	private final TransactionService transactionService;

	public AuthorizationConsentServiceImpl(TransactionService transactionService) {
        this.transactionService = transactionService;
    }

    @Override
    public void save(OAuth2AuthorizationConsent authorizationConsent) {
        Assert.notNull(authorizationConsent, "授权同意信息为空");

        // The user lookup and the row write run in one transaction, so a missing user aborts
        // before any consent row is touched.
        transactionService.executeWithoutResult(context -> {
            DataTable userDt = context.select("S_USER", null, "USERNAME=?", authorizationConsent.getPrincipalName());
            if(!userDt.first()){
                throw new UsernameNotFoundException("用户信息错误");
            }
            Object userId = userDt.getId();

	        DataTable dt = context.select("S_USER_CONSENT", null, "CLIENT_ID=? and USER_ID=?", authorizationConsent.getRegisteredClientId(), userId);
	        // No existing row means a first consent for this client and user, so a new row is
	        // inserted; otherwise the found row is overwritten, which keeps one row per pair.
	        if(!dt.first()){
                dt.insert();
            }
            dt.setString("CLIENT_ID", authorizationConsent.getRegisteredClientId());
            dt.setObject("USER_ID", userId);
            // Authorities are deduplicated through a HashSet and joined with commas, so read and
            // write become "read,write" or "write,read"; order is not kept, and findById reads
            // them back as a set.
            Set<String> authorities = new HashSet<>();
            for (GrantedAuthority authority : authorizationConsent.getAuthorities()) {
                authorities.add(authority.getAuthority());
            }
            dt.setString("AUTHORITIES", StringUtils.collectionToDelimitedString(authorities, ","));
            context.save(dt);
        });
    }

    @Override
    public void remove(OAuth2AuthorizationConsent authorizationConsent) {
        Assert.notNull(authorizationConsent, "授权同意信息为空");

        transactionService.executeWithoutResult(context -> {
            DataTable userDt = context.select("S_USER", null, "USERNAME=?", authorizationConsent.getPrincipalName());
            if(!userDt.first()){
                throw new UsernameNotFoundException("用户信息错误");
            }
            Object userId = userDt.getId();
            // Deletes every row for the pair, and changes nothing when there is none, but an
            // unknown principal still throws before this point.
            context.delete("S_USER_CONSENT", "CLIENT_ID=? and USER_ID=?", authorizationConsent.getRegisteredClientId(), userId);
        });
    }

    @Override
    public OAuth2AuthorizationConsent findById(String registeredClientId, String principalName) {
        // Both arguments must have text. An unknown principal throws instead of returning null,
        // while a known user with no consent row for the client returns null.
        Assert.hasText(registeredClientId, "已注册的客户标识为空");
        Assert.hasText(principalName, "授权人为空");

        return transactionService.execute(context -> {
            DataTable userDt = context.select("S_USER", null, "USERNAME=?", principalName);
            if(!userDt.first()){
                throw new UsernameNotFoundException("用户信息错误");
            }
            Object userId = userDt.getId();

            DataTable dt = context.select("S_USER_CONSENT", null, "CLIENT_ID=? and USER_ID=?", registeredClientId, userId);
            if(!dt.first()){
                return null;
            }

            OAuth2AuthorizationConsent.Builder builder = OAuth2AuthorizationConsent.withId(registeredClientId, principalName);
            String authorizationConsentAuthorities = dt.getString("AUTHORITIES");
            // A blank AUTHORITIES value adds no authority; otherwise each comma-separated entry
            // becomes one SimpleGrantedAuthority.
            if (org.apache.commons.lang3.StringUtils.isNotBlank(authorizationConsentAuthorities)) {
                for (String authority : StringUtils.commaDelimitedListToSet(authorizationConsentAuthorities)) {
                    builder.authority(new SimpleGrantedAuthority(authority));
                }
            }
            return builder.build();
        });
    }
}
