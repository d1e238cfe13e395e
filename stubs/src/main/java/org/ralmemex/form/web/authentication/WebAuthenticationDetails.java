package org.ralmemex.form.web.authentication;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Serializable;

/**
 * Stand-in for the maker's form sign-in module: where a request came from and which host it asked.
 */
public class WebAuthenticationDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String remoteAddress;
    private final String host;

    public WebAuthenticationDetails(HttpServletRequest request) {
        this.remoteAddress = request.getRemoteAddr();
        this.host = request.getServerName();
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public String getHost() {
        return host;
    }
}
