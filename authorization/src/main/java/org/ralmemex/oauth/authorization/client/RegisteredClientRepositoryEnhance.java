/*
 * Extends the registered-client repository with links between users and clients: it records which
 * clients a user uses and reads those clients back.
 */
package org.ralmemex.oauth.authorization.client;

import java.util.Set;

import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;

public interface RegisteredClientRepositoryEnhance extends RegisteredClientRepository {

    void saveUseRegisteredClientByUser(Object userId, String... clientIds);

    Set<RegisteredClient> getRegisteredClients(Object userId);

}
