/*
 * Turns a request that may have passed through a reverse proxy into the URLs a client outside the
 * proxy would see. X-Forwarded-Proto, -Host and -Port replace the request scheme and Host header,
 * and X-Forwarded-Prefix replaces the server context path. X-Forwarded-Endpoint replaces either
 * the application name after /applications/ or the first path segment. The public methods rebuild
 * each result from the request alone through shared static helpers, so there is no per-request
 * state and no required call order.
 */
package com.e1c.g5rt.server.webflux.support.proxy.internal;

import static com.e1c.g5rt.server.webflux.support.proxy.ForwardedHeaders.FORWARDED_HOST_HEADER;
import static com.e1c.g5rt.server.webflux.support.proxy.ForwardedHeaders.FORWARDED_PORT_HEADER;
import static com.e1c.g5rt.server.webflux.support.proxy.ForwardedHeaders.FORWARDED_PREFIX_HEADER;
import static com.e1c.g5rt.server.webflux.support.proxy.ForwardedHeaders.FORWARDED_PROTO_HEADER;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.InvalidArgumentException;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.InternalErrorException;
import com.e1c.g5rt.server.webflux.support.proxy.ApplicationUrlBuilder;
import com.e1c.g5rt.server.webflux.support.proxy.EndpointUrlBuilder;
import com.e1c.g5rt.server.webflux.support.proxy.ForwardedHeaders;
import com.e1c.g5rt.server.webflux.support.proxy.ForwardedUrlResolver;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Support to handle reverse proxy requests calculating application/endpoint URIs.
 */
@Component(value = "Http.ReverseProxySupport")
class ReverseProxySupport implements ApplicationUrlBuilder, EndpointUrlBuilder, ForwardedUrlResolver {

    private static final Logger LOG = LoggerFactory.getLogger(ReverseProxySupport.class);

    private static final String HTTP_SCHEME = "http";
    private static final String HTTPS_SCHEME = "https";
    private static final String NULL_REQUEST_MESSAGE = "Request must not be null.";
    private static final String APPLICATIONS_PREFIX = "/" + APPLICATIONS_SEGMENT + "/";
    private static final String SLASH = "/";
    
    @Override
    @Nonnull
    public String getRootUrl(ServerHttpRequest request) {
        if (request == null) {
            throw new IllegalArgumentException(NULL_REQUEST_MESSAGE);
        }

        String scheme = resolveScheme(request);
        return scheme + "://" + resolveHost(request, scheme) + getContextPath(request);
    }
    
	@Override
	@Nonnull
	public String getForwardedUri(ServerHttpRequest request) {
		GearsPreconditions.checkArgument(request != null, "request must not be null");
		
		final URI rootUri = URI.create(getRootUrl(request));
		final URI uri = request.getURI();
		
		return UriComponentsBuilder.fromUri(request.getURI())
				.scheme(rootUri.getScheme())
				.host(rootUri.getHost())
				.port(rootUri.getPort())
				.replacePath(rootUri.getRawPath())
				.path(uri.getRawPath())
				.build()
				.toUriString();
	}

    /**
     * An X-Forwarded-Prefix header replaces the server context path entirely, even a prefix that
     * normalizes to empty such as /. Segments are appended by joinPathSegments, each preceded by a
     * single slash. Errors that already carry an HTTP status pass through unchanged, and any other
     * error becomes an internal error with the URI-building message.
     */
    @Override
    @Nonnull
    public String getContextPath(ServerHttpRequest request, String... segments) {
        if (request == null) {
            throw new IllegalArgumentException(NULL_REQUEST_MESSAGE);
        }

        HttpHeaders headers = request.getHeaders();
        try {
            if (getHeaderValue(headers, ForwardedHeaders.FORWARDED_PREFIX_HEADER) != null) {
                // The prefix stays percent-encoded, like the raw request path that follows it.
                return resolveForwardedPrefix(headers) + joinPathSegments(segments);
            }
            return resolveContextPath(request) + joinPathSegments(segments);
        } catch (ResponseStatusException e) {
        	throw e;
        } catch (Exception e) {
            throw new InternalErrorException(IMessageList.Messages::failedToBuildUri, e);
        }
    }

    /**
     * Returns true when the header exists with at least one value, even a blank one, although a
     * blank value later normalizes to an empty endpoint.
     */
    @Override
    public boolean hasForwardedEndpoint(ServerHttpRequest request) {
        if (request != null) {
            return getHeaderValue(request.getHeaders(), ForwardedHeaders.FORWARDED_ENDPOINT_HEADER) != null;
        }
        throw new IllegalArgumentException(NULL_REQUEST_MESSAGE);
    }

    /**
     * The forwarded protocol wins over the request scheme and is compared case-insensitively.
     * Unlike resolveScheme, an unsupported value such as ftp yields false instead of throwing.
     */
    @Override
    public boolean isForwardedHttps(ServerHttpRequest request) {
        if (request == null) {
            throw new IllegalArgumentException(NULL_REQUEST_MESSAGE);
        }

        String proto = getHeaderValue(request.getHeaders(), FORWARDED_PROTO_HEADER);
        if (proto != null) {
            return HTTPS_SCHEME.equalsIgnoreCase(proto);
        }
        return HTTPS_SCHEME.equalsIgnoreCase(request.getURI().getScheme());
    }

    /**
     * Without X-Forwarded-Endpoint, the result is the external URL of the request with its path
     * unchanged. With it, the application name after /applications/ is replaced by the endpoint
     * and the rest of the path is kept. Example: endpoint svc/ and path /applications/a1/rest/x
     * give /svc/rest/x.
     */
    @Override
    @Nonnull
    public URI getApplicationUri(ServerHttpRequest request) {
    	final ProxyRequestParts requestParts = buildUriParts(request);

    	if (hasForwardedEndpoint(request)) {
    		
    		if (!requestParts.getRawPath().startsWith(APPLICATIONS_PREFIX))
    			throw new InvalidArgumentException(IMessageList.Messages::xfeAllowedForApplicationsRequest);
    		
            // Exactly two slashes means the path is the bare prefix or /applications/name with
            // nothing after the name, so the whole path becomes the endpoint.
            if (requestParts.getRawPath().chars().filter(i -> i == '/').count() == 2) {
            	requestParts.setRawPath(getApplicationEndpoint(request));
            } else {
            	// More than two slashes guarantee that one slash remains after the prefix is
            	// stripped, so index is never -1. A name followed only by a slash, as in a1/, maps
            	// to the endpoint alone.
            	requestParts.setRawPath(requestParts.getRawPath().replaceFirst(APPLICATIONS_PREFIX, ""));
            	
            	final int index = requestParts.getRawPath().indexOf('/');
            	
            	if (index == requestParts.getRawPath().length() -1)
            		requestParts.setRawPath(getApplicationEndpoint(request));
            	else
            		requestParts.setRawPath(getApplicationEndpoint(request) + requestParts.getRawPath().substring(index));
            }
        }

        return buildUri(request, requestParts);
    }

    /**
     * Collects the external scheme, host and context path together with the undecoded request
     * path. Callers rewrite only rawPath before buildUri.
     */
    private ProxyRequestParts buildUriParts(final ServerHttpRequest request) {
        String scheme = resolveScheme(request);
        String host = resolveHost(request, scheme);
        String contextPath = getContextPath(request);
        String rawPath = request.getURI().getRawPath();

    	return new ProxyRequestParts(scheme, host, contextPath, rawPath);
    }

    @Override
    @Nonnull
    public String getApplicationBaseUrl(ServerHttpRequest request) {
        if (request == null) {
            throw new IllegalArgumentException(NULL_REQUEST_MESSAGE);
        }

        String scheme = resolveScheme(request);
        return scheme + "://" + resolveHost(request, scheme) + getApplicationUrl(request);
    }

    /**
     * The decoded path must be longer than /applications/, or InvalidArgumentException is raised.
     * The result is the context path, then the forwarded endpoint or /applications/ plus the first
     * segment after it, then the joined segments. Example: /applications/a1/rest with segment x/
     * gives /applications/a1/x.
     */
    @Override
    @Nonnull
    public String getApplicationUrl(ServerHttpRequest request, String... segments) {
        if (request == null) {
            throw new IllegalArgumentException(NULL_REQUEST_MESSAGE);
        }

        if (!(request.getURI().getPath().startsWith(APPLICATIONS_PREFIX))
                || !(request.getURI().getPath().length() > APPLICATIONS_PREFIX.length())) {
            throw new InvalidArgumentException(IMessageList.Messages::appliedApplicationRequestExpected);
        }
        try {
            String basePath = getContextPath(request);
            String path;
            // A blank forwarded endpoint makes path empty, so the result is just the context path
            // plus the segments.
            if (hasForwardedEndpoint(request)) {
            	path = getApplicationEndpoint(request);
            } else {
            	String rawPath = request.getURI().getRawPath().replaceFirst(APPLICATIONS_PREFIX, "");
            	
            	if (!rawPath.contains(SLASH)) {
            		path = APPLICATIONS_PREFIX + rawPath;
            	} else {
            		path = APPLICATIONS_PREFIX + rawPath.substring(0, rawPath.indexOf('/'));
            	}
            }
            
            return basePath + path + joinPathSegments(segments);
        } catch (ResponseStatusException e) {
        	throw e;
        } catch (Exception e) {
            throw new InternalErrorException(IMessageList.Messages::failedToBuildUri, e);
        }
    }

    /**
     * Returns the normalized X-Forwarded-Endpoint value, or an empty string when the header is
     * absent or blank. A non-empty endpoint is accepted only on application requests, and any
     * other path raises InvalidArgumentException.
     */
    @Override
    @Nonnull
    public String getApplicationEndpoint(ServerHttpRequest request) {
        if (request == null) {
            throw new IllegalArgumentException(NULL_REQUEST_MESSAGE);
        }

        String forwardedEndpoint = normalizePath(
                getHeaderValue(request.getHeaders(), ForwardedHeaders.FORWARDED_ENDPOINT_HEADER));
        if (!forwardedEndpoint.isEmpty() && (!(request.getURI().getPath().startsWith(APPLICATIONS_PREFIX))
                || !(request.getURI().getPath().length() > APPLICATIONS_PREFIX.length()))) {
            throw new InvalidArgumentException(IMessageList.Messages::appliedApplicationRequestExpected);
        }
        return forwardedEndpoint;
    }

    @Override
    @Nonnull
    public String getEndpointBaseUrl(ServerHttpRequest request) {
        if (request == null) {
            throw new IllegalArgumentException(NULL_REQUEST_MESSAGE);
        }

        String scheme = resolveScheme(request);
        return scheme + "://" + resolveHost(request, scheme) + getEndpointUrl(request);
    }

    /**
     * With X-Forwarded-Endpoint, the first path segment is replaced by the endpoint and the rest
     * is kept. Example: endpoint /pub and path /svc/api/v1 give /pub/api/v1. Without the header,
     * the request path is left as is.
     */
    @Override
    @Nonnull
    public URI getEndpointUri(ServerHttpRequest request) {
    	final ProxyRequestParts requestParts = buildUriParts(request);
    	
    	if (hasForwardedEndpoint(request)) {
    		// A single slash means the path is just /name, which maps to the endpoint alone.
    		if (requestParts.getRawPath().chars().filter(i -> i == '/').count() == 1) {
    			requestParts.setRawPath(getForwardedEndpointUrl(request));
    		} else {
    			// After the leading slash is dropped, index finds the end of the first segment. An
    			// empty raw path gives index -1, which equals length - 1, so it also maps to the
    			// endpoint alone.
    			requestParts.setRawPath(requestParts.getRawPath().replaceFirst(SLASH, ""));
    			
    			final int index = requestParts.getRawPath().indexOf('/');
    			
    			if (index == requestParts.getRawPath().length() -1)
    				requestParts.setRawPath(getForwardedEndpointUrl(request));
    			else
    				requestParts.setRawPath(getForwardedEndpointUrl(request) + requestParts.getRawPath().substring(index));
    		}
        }
    	
    	return buildUri(request, requestParts);
    }

    /**
     * The result is the context path, then the forwarded endpoint or the first segment of the raw
     * path, then the joined segments. Example: /svc/api/v1 without the header gives /svc.
     */
    @Override
    @Nonnull
    public String getEndpointUrl(ServerHttpRequest request, String... segments) {
        if (request == null) {
            throw new IllegalArgumentException(NULL_REQUEST_MESSAGE);
        }

        try {
            String contextPath = getContextPath(request);
            String path;
            if (hasForwardedEndpoint(request)) {
            	path = getForwardedEndpointUrl(request);
            } else {
            	path = replaceFirstSegment(request.getURI().getRawPath(), SLASH);
            }
            
            return contextPath + path + joinPathSegments(segments);
        } catch (ResponseStatusException e) {
        	throw e;
        } catch (Exception e) {
            throw new InternalErrorException(IMessageList.Messages::failedToBuildUri, e);
        }
    }

    /**
     * Returns the normalized X-Forwarded-Endpoint value, or empty when it is absent. Unlike
     * getApplicationEndpoint, it applies no path check.
     */
    @Override
    @Nonnull
    public String getForwardedEndpointUrl(ServerHttpRequest request) {
        if (request == null) {
            throw new IllegalArgumentException(NULL_REQUEST_MESSAGE);
        }

        return normalizePath(getHeaderValue(request.getHeaders(), ForwardedHeaders.FORWARDED_ENDPOINT_HEADER));
    }

	/**
	 * Concatenates the parts with the raw query and fragment, dropping blank ones, then parses the
	 * result, so percent-encoding from the raw path and query is preserved. A string that does not
	 * parse becomes an InvalidArgumentException with the URI-building message.
	 */
	private URI buildUri(final ServerHttpRequest request, final ProxyRequestParts requestParts) {
		final String query = request.getURI().getRawQuery();
        final String queryStr = (query == null || query.isBlank()) ? "" : "?" + query;
        final String fragment = request.getURI().getRawFragment();
        final String fragmentStr = (fragment == null || fragment.isBlank()) ? "" : "#" + fragment;
        
        try {
			return new URI(requestParts.getScheme() + "://" + requestParts.getHost() 
					+ requestParts.getContextPath() + requestParts.getRawPath() + queryStr + fragmentStr);
		} catch (URISyntaxException e) {
            throw new InvalidArgumentException(IMessageList.Messages::failedToBuildUri, e);
		}
	}

	/**
	 * Keeps only the first segment of rawPath and puts the prefix back in front. Examples:
	 * /svc/api gives /svc, /svc gives /svc, and an empty path gives /. replaceFirst treats the
	 * prefix as a regex.
	 */
	private String replaceFirstSegment(final String rawPath, final String prefix) {
		final String path = rawPath.replaceFirst(prefix, "");
		if (!path.contains(SLASH))
			return prefix + path;
		return prefix + path.substring(0, path.indexOf('/'));
	}
    
    /**
     * The first X-Forwarded-Proto value wins over the request scheme. Either way normalizeScheme
     * yields lowercase http or https or throws, so an empty header value raises
     * IllegalArgumentException.
     */
    private static String resolveScheme(ServerHttpRequest request) {
        HttpHeaders headers = request.getHeaders();
        if (getHeaderValue(headers, FORWARDED_PROTO_HEADER) != null) {
            return normalizeScheme(getHeaderValue(headers, FORWARDED_PROTO_HEADER));
        }
        return normalizeScheme(request.getURI().getScheme());
    }

    /**
     * Starts from the Host header and replaces it when X-Forwarded-Host is present.
     * X-Forwarded-Port is ignored when there is no X-Forwarded-Host.
     */
    private static String resolveHost(ServerHttpRequest request, String scheme) {
        HttpHeaders headers = request.getHeaders();
        String host = getHeaderValue(headers, HttpHeaders.HOST);
        if (getHeaderValue(headers, FORWARDED_HOST_HEADER) != null) {
            String forwardedHost = getHeaderValue(headers, FORWARDED_HOST_HEADER);
            String forwardedPort = getHeaderValue(headers, FORWARDED_PORT_HEADER);
            // The port is appended only when it is not the default for the already normalized
            // scheme. Examples: https with 443 gives example.org, and https with 8443 gives
            // example.org:8443.
            if (forwardedPort != null) {
                if (HTTPS_SCHEME.equals(scheme) && "443".equals(forwardedPort)) {
                    host = forwardedHost;
                } else if (HTTP_SCHEME.equals(scheme) && "80".equals(forwardedPort)) {
                    host = forwardedHost;
                } else {
                    host = String.join(":", forwardedHost, forwardedPort);
                }
            } else {
                host = forwardedHost;
            }
        }
        return host;
    }

    /**
     * Case is folded before matching, so HTTPS becomes https. Any other non-empty scheme is logged
     * at debug level and rejected with an InvalidArgumentException that carries the scheme.
     */
    @Nonnull
    private static String normalizeScheme(String scheme) {
        if (scheme != null && !scheme.isEmpty()) {
            switch (scheme.toLowerCase()) {
            case HTTP_SCHEME:
                return HTTP_SCHEME;
            case HTTPS_SCHEME:
                return HTTPS_SCHEME;
            default:
                String msg = "Unsupported scheme in X-Forwarded-Proto: " + scheme;
                LOG.debug(msg);
                throw new InvalidArgumentException(() -> IMessageList.Messages.unsupportedScheme(scheme));
            }
        }
        throw new IllegalArgumentException("Scheme must not be null or empty.");
    }

    @Nonnull
    private static String resolveForwardedPrefix(HttpHeaders headers) {
        return normalizePath(getHeaderValue(headers, FORWARDED_PREFIX_HEADER));
    }

    /**
     * A context path that is / or empty becomes an empty string, so callers can prepend it without
     * doubling slashes.
     */
    @Nonnull
    private static String resolveContextPath(ServerHttpRequest request) {
        String contextPath = request.getPath().contextPath().value().trim();
        return !contextPath.isEmpty() && !SLASH.equals(contextPath) ? contextPath : "";
    }

    /**
     * Only the first value of a repeated header is used, and a header present with no values
     * counts as absent.
     */
    @Nullable
    private static String getHeaderValue(HttpHeaders headers, String key) {
        if (headers.containsKey(key)) {
            List<String> values = headers.get(key);
            if (values != null && !values.isEmpty()) {
                return values.get(0);
            }
        }
        return null;
    }

    /**
     * Trims the value, maps null, blank and / to empty, removes one trailing slash and ensures one
     * leading slash. Examples: gw/ with surrounding spaces gives /gw, and svc gives /svc; inner
     * slashes are kept.
     */
    @Nonnull
    private static String normalizePath(@Nullable String path) {
        if (path == null) {
            return "";
        }

        String normalized = path.trim();
        if (normalized.isBlank() || SLASH.equals(normalized)) {
            return "";
        }

        if (normalized.endsWith(SLASH)) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        return normalized.startsWith(SLASH) ? normalized : SLASH + normalized;
    }

    /**
     * Joins the segments as /a/b, stripping one leading and one trailing slash from each and
     * skipping null, empty and slash-only ones. Example: a/, /b/, // and null give /a/b. Inner
     * slashes survive, so x/y stays /x/y.
     */
    @Nonnull
    private static String joinPathSegments(String[] segments) {
        if (segments == null || segments.length == 0) {
            return "";
        }

        StringBuilder path = new StringBuilder();

        for (String part : segments) {
            if (part == null || part.isEmpty() || SLASH.equals(part)) {
                continue;
            }

            if (part.startsWith(SLASH) && part.endsWith(SLASH)) {
                if (part.length() <= 2) {
                    continue;
                }
                part = part.substring(1, part.length() - 1);
            } else if (part.startsWith(SLASH)) {
                part = part.substring(1);
            } else if (part.endsWith(SLASH)) {
                part = part.substring(0, part.length() - 1);
            }

            if (!part.isEmpty()) {
                path.append('/').append(part);
            }
        }
        return path.toString();
    }

    /**
     * Mutable holder of the external URL pieces. Only rawPath changes, rewritten by
     * getApplicationUri or getEndpointUri before buildUri joins the pieces.
     */
    private static class ProxyRequestParts {
    	private String scheme;
    	private String host;
    	private String contextPath;
    	private String rawPath;
    	
    	ProxyRequestParts(final String scheme, final String host, final String contextPath, final String rawPath) {
    		this.scheme = scheme;
    		this.host   = host;
    		this.contextPath = contextPath;
    		this.rawPath     = rawPath;
    	}
    	
		public String getScheme() {
			return scheme;
		}
		public String getHost() {
			return host;
		}
		public String getContextPath() {
			return contextPath;
		}
		public String getRawPath() {
			return rawPath;
		}

		public void setRawPath(final String rawPath) {
			this.rawPath = rawPath;
		}
    }
}
