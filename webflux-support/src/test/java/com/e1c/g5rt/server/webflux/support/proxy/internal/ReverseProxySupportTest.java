/*
 * Tests ReverseProxySupport, which builds root, context, forwarded, application and endpoint URLs
 * from a request, its Host header and the X-Forwarded-Proto, -Host, -Port, -Prefix and -Endpoint
 * headers. Each test compares direct requests with forwarded ones and checks that bad forwarded
 * values are refused as client errors.
 */
package com.e1c.g5rt.server.webflux.support.proxy.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.server.webflux.support.failures.exceptions.InvalidArgumentException;

import java.net.URI;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;

class ReverseProxySupportTest {

    private final ReverseProxySupport proxy = new ReverseProxySupport();

    /**
     * The explicit Host header matches the absolute URI, so a direct request reports
     * localhost:8080.
     */
    private static MockServerHttpRequest.BaseBuilder<?> get(String path) {
        return MockServerHttpRequest.get("http://localhost:8080" + path).header(HttpHeaders.HOST, "localhost:8080");
    }

    /**
     * Sets scheme, host and port through forwarded headers; the host is always example.org, so
     * only scheme and port vary.
     */
    private static MockServerHttpRequest.BaseBuilder<?> forwarded(String path, String proto, String port) {
        return get(path).header("X-Forwarded-Proto", proto).header("X-Forwarded-Host", "example.org")
                .header("X-Forwarded-Port", port);
    }

    @Test
    void rootForwardedAndContextPathUrls() {
        MockServerHttpRequest direct = get("/svc/a?q=1").build();
        // The root URL has no path or query, while the forwarded URI keeps both.
        assertEquals("http://localhost:8080", proxy.getRootUrl(direct));
        assertEquals("http://localhost:8080/svc/a?q=1", proxy.getForwardedUri(direct));
        assertFalse(proxy.isForwardedHttps(direct));
        MockServerHttpRequest context = get("/ctx/svc").contextPath("/ctx").build();
        assertEquals("http://localhost:8080/ctx", proxy.getRootUrl(context));
        // Segments are joined with single slashes, so "/x/", "y" and "//" give "/ctx/x/y" after
        // the context path.
        assertEquals("/ctx/x/y", proxy.getContextPath(context, "/x/", "y", "//"));

        MockServerHttpRequest https = forwarded("/ctx/svc/a?q=1", "HTTPS", "443").contextPath("/ctx")
                .header("X-Forwarded-Prefix", "/gw/").build();
        // X-Forwarded-Prefix "/gw/" takes the place of the context path in the root URL and loses
        // its trailing slash; "HTTPS" becomes "https" and the default port 443 is left out.
        assertEquals("https://example.org/gw", proxy.getRootUrl(https));
        // The forwarded URI puts the prefix in front of the whole request path, including "/ctx",
        // not in place of it.
        assertEquals("https://example.org/gw/ctx/svc/a?q=1", proxy.getForwardedUri(https));
        assertEquals("/gw/x", proxy.getContextPath(https, "x"));
        assertTrue(proxy.isForwardedHttps(https));

        // Port 80 is the default for http and is left out, while 8443 is kept.
        assertEquals("http://example.org", proxy.getRootUrl(forwarded("/", "http", "80").build()));
        assertEquals("http://example.org:8443", proxy.getRootUrl(forwarded("/", "http", "8443").build()));

        // Percent-encoded path segments and prefix must pass through unchanged: "%20" and "%2F"
        // are neither decoded nor encoded again.
        MockServerHttpRequest encoded = MockServerHttpRequest
                .method(HttpMethod.GET, URI.create("http://localhost:8080/applications/my%20app/a%2Fb"))
                .header(HttpHeaders.HOST, "localhost:8080").header("X-Forwarded-Prefix", "/gw%20x").build();
        assertEquals("/gw%20x", proxy.getContextPath(encoded));
        assertEquals("http://localhost:8080/gw%20x/applications/my%20app/a%2Fb", proxy.getForwardedUri(encoded));
        assertEquals("http://localhost:8080/gw%20x/applications/my%20app/a%2Fb",
                proxy.getApplicationUri(encoded).toString());
    }

    /**
     * Application URLs treat "/applications/{name}" as the base; X-Forwarded-Endpoint replaces
     * that base, and the rest of the path and the query are kept.
     */
    @Test
    void applicationUrlsWithAndWithoutForwardedEndpoint() {
        MockServerHttpRequest direct = get("/applications/app/x/y?q=1").build();
        assertEquals("http://localhost:8080/applications/app/x/y?q=1", proxy.getApplicationUri(direct).toString());
        assertEquals("http://localhost:8080/applications/app", proxy.getApplicationBaseUrl(direct));
        // The relative URL has no scheme or host and adds "z" after the application base.
        assertEquals("/applications/app/z", proxy.getApplicationUrl(direct, "z"));
        assertEquals("", proxy.getApplicationEndpoint(direct));
        assertFalse(proxy.hasForwardedEndpoint(direct));

        // The header value "ep/" becomes "/ep": a leading slash is added and the trailing one
        // dropped.
        MockServerHttpRequest endpoint = get("/applications/app/x/y?q=1").header("X-Forwarded-Endpoint", "ep/").build();
        assertEquals("http://localhost:8080/ep/x/y?q=1", proxy.getApplicationUri(endpoint).toString());
        assertEquals("http://localhost:8080/ep", proxy.getApplicationBaseUrl(endpoint));
        assertEquals("/ep", proxy.getApplicationEndpoint(endpoint));
        assertTrue(proxy.hasForwardedEndpoint(endpoint));
        // When the path ends at the application name, with or without a trailing slash, only the
        // endpoint is left.
        assertEquals("http://localhost:8080/ep",
                proxy.getApplicationUri(get("/applications/app").header("X-Forwarded-Endpoint", "/ep").build()).toString());
        assertEquals("http://localhost:8080/ep",
                proxy.getApplicationUri(get("/applications/app/").header("X-Forwarded-Endpoint", "/ep").build()).toString());
    }

    /**
     * Endpoint URLs use the first path segment ("/svc") as the base, and X-Forwarded-Endpoint
     * replaces that segment.
     */
    @Test
    void endpointUrlsWithAndWithoutForwardedEndpoint() {
        MockServerHttpRequest direct = get("/svc/a/b").build();
        assertEquals("http://localhost:8080/svc/a/b", proxy.getEndpointUri(direct).toString());
        assertEquals("http://localhost:8080/svc", proxy.getEndpointBaseUrl(direct));
        assertEquals("/svc/c", proxy.getEndpointUrl(direct, "c"));
        assertEquals("", proxy.getForwardedEndpointUrl(direct));

        MockServerHttpRequest endpoint = get("/svc/a/b").header("X-Forwarded-Endpoint", "ep").build();
        assertEquals("http://localhost:8080/ep/a/b", proxy.getEndpointUri(endpoint).toString());
        assertEquals("http://localhost:8080/ep", proxy.getEndpointBaseUrl(endpoint));
        assertEquals("/ep", proxy.getForwardedEndpointUrl(endpoint));
        // A path that is only the base segment reduces to the forwarded endpoint alone.
        assertEquals("http://localhost:8080/ep",
                proxy.getEndpointUri(get("/svc").header("X-Forwarded-Endpoint", "ep").build()).toString());
    }

    @Test
    void badForwardedHeadersAreClientErrors() {
        // Only http and https are accepted in X-Forwarded-Proto; anything else is an
        // InvalidArgumentException with status 400 and a reason naming the header and the value.
        InvalidArgumentException scheme = assertThrows(InvalidArgumentException.class,
                () -> proxy.getRootUrl(forwarded("/", "ftp", "21").build()));
        assertEquals(HttpStatus.BAD_REQUEST, scheme.getStatus());
        assertEquals("Unsupported scheme in \"X-Forwarded-Proto\": ftp.", scheme.getReason());

        // An endpoint header on a path outside "/applications/" cannot be applied to application
        // URLs, so both calls refuse it.
        MockServerHttpRequest notApplication = get("/svc/a").header("X-Forwarded-Endpoint", "/ep").build();
        assertThrows(InvalidArgumentException.class, () -> proxy.getApplicationUri(notApplication));
        assertThrows(InvalidArgumentException.class, () -> proxy.getApplicationEndpoint(notApplication));
        // "/applications/" without an application name is refused as well.
        assertThrows(InvalidArgumentException.class, () -> proxy.getApplicationUrl(get("/applications/").build()));
    }

}
