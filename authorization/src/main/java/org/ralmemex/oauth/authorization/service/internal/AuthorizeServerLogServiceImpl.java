/*
 * Writes one row to S_AUTHORIZATION_LOG for each logAuthorization call, inside its own transaction
 * from transactionService.
 */
package org.ralmemex.oauth.authorization.service.internal;

import org.ralmemex.db.object.spi.DataTable;
import org.ralmemex.db.services.TransactionService;
import org.ralmemex.oauth.authorization.service.AuthorizeServerLogService;

public class AuthorizeServerLogServiceImpl implements AuthorizeServerLogService {
	private final TransactionService transactionService;

	public AuthorizeServerLogServiceImpl(TransactionService transactionService) {
        this.transactionService = transactionService;
    }

    @Override
    public void logAuthorization(String userSessionIdentity, String remoteAddress, String host, Object userId, String clientId,
                                 String scopes, String redirectUri) {
        transactionService.executeWithoutResult(context -> {
            DataTable dt = context.create("S_AUTHORIZATION_LOG");
            // Each call inserts a new row and never updates an existing one, so repeated
            // authorizations leave one row each; the remote client address goes into the REQUEST
            // column.
            dt.insert();
            dt.setString("REQUEST", remoteAddress);
            dt.setString("HOST", host);
            dt.setString("SESSION_ID", userSessionIdentity);
            dt.setObject("USER_ID", userId);
            dt.setString("CLIENT_ID", clientId);
            dt.setString("SCOPES", scopes);
            dt.setString("REDIRECT_URI", redirectUri);
            context.save(dt);
        });
    }

}
