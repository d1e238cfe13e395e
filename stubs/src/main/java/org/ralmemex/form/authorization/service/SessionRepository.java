package org.ralmemex.form.authorization.service;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's form sign-in module: the session identities that are signed in.
 */
public class SessionRepository {

    private final Set<String> userSessionIdentities = ConcurrentHashMap.newKeySet();

    public void add(String userSessionIdentity) {
        userSessionIdentities.add(userSessionIdentity);
    }

    public boolean exist(String userSessionIdentity) {
        return userSessionIdentities.contains(userSessionIdentity);
    }

    public void remove(String userSessionIdentity) {
        userSessionIdentities.remove(userSessionIdentity);
    }
}
