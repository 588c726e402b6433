/*
 * Contract for building endpoint URLs from a server request: the full URI, a base URL, a URL with
 * appended segments, and the endpoint path taken from forwarding headers.
 */
package com.e1c.g5rt.server.webflux.support.proxy;

import com.e1c.annotations.Nonnull;

import java.net.URI;

import org.springframework.http.server.reactive.ServerHttpRequest;

public interface EndpointUrlBuilder {
	
	URI getEndpointUri(ServerHttpRequest request);

	@Nonnull
	String getEndpointBaseUrl(ServerHttpRequest request);
	
	String getEndpointUrl(ServerHttpRequest request, String... segments);

	String getForwardedEndpointUrl(ServerHttpRequest request);
}
