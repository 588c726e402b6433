/*
 * Contract for building externally visible application URLs from a server request: the full URI, a
 * base URL, a URL with extra path segments, and the forwarded application endpoint path.
 */
package com.e1c.g5rt.server.webflux.support.proxy;

import com.e1c.annotations.Nonnull;

import java.net.URI;

import org.springframework.http.server.reactive.ServerHttpRequest;

public interface ApplicationUrlBuilder {
	
	String APPLICATIONS_SEGMENT = "applications";
	
	@Nonnull
	URI getApplicationUri(ServerHttpRequest request);
	
	@Nonnull
	String getApplicationBaseUrl(ServerHttpRequest request);
	
	@Nonnull
	String getApplicationUrl(ServerHttpRequest request, String... segments);
	
	@Nonnull
	String getApplicationEndpoint(ServerHttpRequest request);
}
