/*
 * Runs AuthorizeServerContextFilter directly on a mock request and records what the context holder
 * returns from inside the filter chain. It then checks that the holder is empty once the filter
 * has returned.
 */
package org.ralmemex.oauth.authorization.portal.configurers;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.ralmemex.example.ExampleTestSupport;
import org.ralmemex.oauth.authorization.portal.context.AuthorizeServerContext;
import org.ralmemex.oauth.authorization.portal.context.AuthorizeServerContextHolder;
import org.ralmemex.oauth.authorization.portal.settings.AuthorizeServerSettings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class AuthorizeServerContextFilterTest extends ExampleTestSupport {

    @Autowired
    private AuthorizeServerSettings authorizeServerSettings;

    @Test
    void contextHoldsTheRequestsBaseUriAndSettingsDuringTheRequestOnly() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/app/oidc/logout/backend");
        request.setQueryString("state=1");
        AtomicReference<AuthorizeServerContext> seen = new AtomicReference<>();
        new AuthorizeServerContextFilter(authorizeServerSettings).doFilter(request, new MockHttpServletResponse(),
                (req, res) -> seen.set(AuthorizeServerContextHolder.getContext()));
        assertThat(seen.get().getRequestUri()).isEqualTo("http://localhost/app");
        assertThat(seen.get().getAuthorizeServerSettings()).isSameAs(authorizeServerSettings);
        // After doFilter returns the holder is empty again, so the context does not outlive the
        // request.
        assertThat(AuthorizeServerContextHolder.getContext()).isNull();
    }
}
