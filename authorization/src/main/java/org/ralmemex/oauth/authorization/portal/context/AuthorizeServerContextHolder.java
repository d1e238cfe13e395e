/*
 * Keeps each thread's authorize-server context in a ThreadLocal so later code handling the same
 * request can read it without passing it along. Passing null clears the slot instead of storing
 * null.
 */
package org.ralmemex.oauth.authorization.portal.context;

/**
 * 认证中心上下文持有者
 *
 */
public final class AuthorizeServerContextHolder {

    private static final ThreadLocal<AuthorizeServerContext> HOLDER = new ThreadLocal<>();

    private AuthorizeServerContextHolder() {
    }

    public static AuthorizeServerContext getContext() {
        return HOLDER.get();
    }

    public static void setContext(AuthorizeServerContext authorizeServerContext) {
        if (authorizeServerContext == null) {
            resetContext();
        } else {
            HOLDER.set(authorizeServerContext);
        }
    }

    public static void resetContext() {
        HOLDER.remove();
    }
}
