/*
 * Names of the X-Forwarded-* request headers read when computing external URLs, each built from
 * one shared prefix so that the variants stay consistent.
 */
package com.e1c.g5rt.server.webflux.support.proxy;

public final class ForwardedHeaders {
	
	public static final String FORWARDED_HEADER_PREFIX = "X-Forwarded";
	public static final String FORWARDED_HOST_HEADER = FORWARDED_HEADER_PREFIX + "-Host";
	public static final String FORWARDED_PORT_HEADER = FORWARDED_HEADER_PREFIX + "-Port";
	public static final String FORWARDED_PROTO_HEADER = FORWARDED_HEADER_PREFIX + "-Proto";
	public static final String FORWARDED_PREFIX_HEADER = FORWARDED_HEADER_PREFIX + "-Prefix";
	public static final String FORWARDED_ENDPOINT_HEADER = FORWARDED_HEADER_PREFIX + "-Endpoint";

	/**
	 * A private constructor keeps this a holder of constants only.
	 */
	private ForwardedHeaders() {}
}
