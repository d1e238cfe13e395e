package org.ralmemex.form.authorization.service;

import org.ralmemex.db.object.spi.DataTable;
import org.ralmemex.db.services.TransactionService;

/**
 * Stand-in for the maker's form sign-in module: one S_LOGOUT_LOG row a logout.
 */
public class LogService {

    private final TransactionService transactionService;

    public LogService(TransactionService transactionService) {
        this.transactionService = transactionService;
    }

    public void logLogout(String userSessionIdentity, String remoteAddress, String host, Object userId) {
        transactionService.executeWithoutResult(context -> {
            DataTable dt = context.create("S_LOGOUT_LOG");
            dt.insert();
            dt.setString("SESSION_ID", userSessionIdentity);
            dt.setString("REQUEST", remoteAddress);
            dt.setString("HOST", host);
            dt.setObject("USER_ID", userId);
            context.save(dt);
        });
    }
}
