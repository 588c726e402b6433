/*
 * Contract for reading reverse-proxy forwarding data from a request: the external root URL, the
 * request URI moved onto it, the context path with segments, and two header checks.
 */
package com.e1c.g5rt.server.webflux.support.proxy;

import com.e1c.annotations.Nonnull;

import org.springframework.http.server.reactive.ServerHttpRequest;

public interface ForwardedUrlResolver {
	
	@Nonnull
	String getRootUrl(ServerHttpRequest request);
	
	@Nonnull
	String getForwardedUri(ServerHttpRequest request);
	
	@Nonnull
	String getContextPath(ServerHttpRequest request, String... segments);

    boolean hasForwardedEndpoint(ServerHttpRequest request);

    boolean isForwardedHttps(ServerHttpRequest request);
}
