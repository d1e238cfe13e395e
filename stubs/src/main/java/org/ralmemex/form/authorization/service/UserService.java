package org.ralmemex.form.authorization.service;

import java.util.Arrays;
import java.util.Set;

import org.ralmemex.db.object.spi.DataTable;
import org.ralmemex.db.services.TransactionService;
import org.ralmemex.form.authorization.authentication.LoginedAuthenticationToken;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.util.StringUtils;

/**
 * Stand-in for the maker's form sign-in module: the users of S_USER (ID, USERNAME, PASSWORD as the
 * delegating encoder writes it, e.g. "{noop}secret", ROLE_CODES comma-separated).
 */
public class UserService {

    private final TransactionService transactionService;
    private final Set<String> ssoRoleCodes;
    private final PasswordEncoder passwordEncoder = PasswordEncoderFactories.createDelegatingPasswordEncoder();

    public UserService(TransactionService transactionService, Set<String> ssoRoleCodes) {
        this.transactionService = transactionService;
        this.ssoRoleCodes = ssoRoleCodes;
    }

    public boolean userExists(Object userId) {
        return transactionService.execute(context -> context.select("S_USER", userId).first());
    }

    /**
     * True when one of the codes is among the SSO module's role codes.
     */
    public boolean isSsoModule(String... roleCodes) {
        return Arrays.stream(roleCodes).anyMatch(ssoRoleCodes::contains);
    }

    /**
     * Signs in with the given session identity; null for an unknown user or a wrong password.
     */
    public LoginedAuthenticationToken authenticate(String username, String password, String userSessionIdentity) {
        return transactionService.execute(context -> {
            DataTable dt = context.select("S_USER", null, "USERNAME=?", username);
            if (!dt.first() || password == null || !passwordEncoder.matches(password, dt.getString("PASSWORD"))) {
                return null;
            }
            return new LoginedAuthenticationToken(dt.getId(), userSessionIdentity, username,
                    StringUtils.commaDelimitedListToSet(dt.getString("ROLE_CODES")));
        });
    }
}
