package org.ralmemex.form;

import java.util.HashSet;
import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Stand-in for the maker's form sign-in module: its web settings, bound from cattle.web.*.
 */
@ConfigurationProperties("cattle.web")
public class CommonWebProperties {

    /**
     * The login page: GET shows the form, POST signs in.
     */
    private String loginPageUri = "/login";

    /**
     * The front end's or API's URL; blank means the request's own host.
     */
    private String hostUrl;

    /**
     * Role codes that put a user in the SSO module.
     */
    private Set<String> ssoRoleCodes = new HashSet<>();

    private Csrf csrf = new Csrf();

    public String getLoginPageUri() {
        return loginPageUri;
    }

    public void setLoginPageUri(String loginPageUri) {
        this.loginPageUri = loginPageUri;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    public void setHostUrl(String hostUrl) {
        this.hostUrl = hostUrl;
    }

    public Set<String> getSsoRoleCodes() {
        return ssoRoleCodes;
    }

    public void setSsoRoleCodes(Set<String> ssoRoleCodes) {
        this.ssoRoleCodes = ssoRoleCodes;
    }

    public Csrf getCsrf() {
        return csrf;
    }

    public void setCsrf(Csrf csrf) {
        this.csrf = csrf;
    }

    public static class Csrf {

        /**
         * Keep the CSRF token in a cookie a script can read, instead of the HTTP session.
         */
        private boolean cookie;

        public boolean isCookie() {
            return cookie;
        }

        public void setCookie(boolean cookie) {
            this.cookie = cookie;
        }
    }
}
