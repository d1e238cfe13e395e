/*
 * Holds Spring Boot settings bound under the "cattle.authorization.web" prefix: one set of URI
 * patterns, read and written through its getter and setter.
 */
package org.ralmemex.oauth.starter.authorization;

import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(value = "cattle.authorization.web")
public class AuthorizeWebProperties {

    /**
     * Has no default value, so it stays null unless configuration supplies patterns.
     */
    private Set<String> ignoreUriPatterns;

    public Set<String> getIgnoreUriPatterns() {
        return ignoreUriPatterns;
    }

    public void setIgnoreUriPatterns(Set<String> ignoreUriPatterns) {
        this.ignoreUriPatterns = ignoreUriPatterns;
    }
}
