package org.ralmemex.form.utils;

import org.ralmemex.form.CommonWebProperties;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.security.web.csrf.HttpSessionCsrfTokenRepository;

/**
 * Stand-in for the maker's form sign-in module: web helpers.
 */
public final class WebUtils {

    private WebUtils() {
    }

    public static CsrfTokenRepository getCsrfTokenRepository(CommonWebProperties.Csrf csrf) {
        return csrf.isCookie() ? CookieCsrfTokenRepository.withHttpOnlyFalse() : new HttpSessionCsrfTokenRepository();
    }
}
