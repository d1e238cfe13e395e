package org.ralmemex.utils.auxiliary;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Stand-in for the maker's framework: request headers and the request's own host.
 */
public final class HttpUtils {

    private HttpUtils() {
    }

    /**
     * The header's value, or an empty string when the request has none.
     */
    public static String getHeaderValue(HttpServletRequest request, String name) {
        String value = request.getHeader(name);
        return value == null ? "" : value;
    }

    /**
     * Scheme, host, port and context path of the request, e.g. "http://localhost:8080/app".
     */
    public static HostInfo getHostInfo(HttpServletRequest request) {
        return new HostInfo(ServletUriComponentsBuilder.fromContextPath(request).toUriString());
    }

    public record HostInfo(String hostUrl) {
    }
}
