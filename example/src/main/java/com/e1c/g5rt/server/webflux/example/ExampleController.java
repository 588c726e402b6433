/*
 * Serves endpoints that exercise the support library. fail always throws, picking an exception by
 * the path segment; the library turns each exception into a response elsewhere. The two
 * class-level @ExceptionMapping annotations add codes for exception types that carry none of their
 * own. The URL endpoints copy what the injected builders compute for the request into records that
 * become JSON. stream subscribes a BodyStreamSubscriber to the request body, then reads its input
 * stream back out in chunks.
 */
package com.e1c.g5rt.server.webflux.example;

import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.AbortedException;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.InternalErrorException;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.InvalidArgumentException;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.NotFoundException;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.NotImplementedException;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.PermissionDeniedException;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.UnauthenticatedException;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.UnavailableException;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ExceptionMapping;
import com.e1c.g5rt.server.webflux.support.proxy.ApplicationUrlBuilder;
import com.e1c.g5rt.server.webflux.support.proxy.EndpointUrlBuilder;
import com.e1c.g5rt.server.webflux.support.proxy.ForwardedUrlResolver;
import com.e1c.g5rt.server.webflux.support.streams.ChunkedBodyIterable;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

/**
 * The endpoints that run the library's jobs: failures, proxy URLs and body streams.
 */
@RestController
@ExceptionMapping(exceptionType = QuotaExceededException.class, code = 100, name = "QUOTA_EXCEEDED",
		httpStatus = HttpStatus.TOO_MANY_REQUESTS)
@ExceptionMapping(exceptionType = NumberFormatException.class, code = 3, name = "INVALID_ARGUMENT",
		httpStatus = HttpStatus.BAD_REQUEST)
class ExampleController {

	/**
	 * Chunk size handed to ChunkedBodyIterable as a ByteSize when the stream endpoint echoes a
	 * body.
	 */
	private static final int CHUNK_SIZE = 4096;

	private final ApplicationUrlBuilder applicationUrls;
	private final EndpointUrlBuilder endpointUrls;
	private final ForwardedUrlResolver forwardedUrls;

	/**
	 * Spring injects the three builders through this constructor, because it is the only one; they
	 * come from the support package scanned by ExampleApplication.
	 */
	ExampleController(ApplicationUrlBuilder applicationUrls, EndpointUrlBuilder endpointUrls,
			ForwardedUrlResolver forwardedUrls) {
		this.applicationUrls = applicationUrls;
		this.endpointUrls = endpointUrls;
		this.forwardedUrls = forwardedUrls;
	}

	@GetMapping("/failures/{kind}")
	String fail(@PathVariable String kind) {
		// A supplier, not a finished string, so the text is formatted only when it is called,
		// under whatever locale is then current; this lets one exception produce both the English
		// message and a Russian detail.
		ILocalizedStringSupplier reason = () -> IMessageList.Messages.exampleFailure(kind);
		// Every branch yields an exception, so the method never returns a String. An unknown kind
		// falls to IllegalStateException, which the tests expect as 500 INTERNAL with a generic
		// message.
		throw switch (kind) {
			case "invalid-argument" -> new InvalidArgumentException(reason);
			case "not-found" -> new NotFoundException(reason);
			case "aborted" -> new AbortedException(reason);
			case "permission-denied" -> new PermissionDeniedException(reason);
			// The "Bearer" list ends up in the WWW-Authenticate header, and the 30 seconds below
			// become Retry-After "30", according to the tests.
			case "unauthenticated" -> new UnauthenticatedException(reason, List.of("Bearer"));
			case "internal" -> new InternalErrorException();
			case "not-implemented" -> new NotImplementedException(reason);
			case "unavailable" -> new UnavailableException(reason, Duration.ofSeconds(30));
			// Has no code of its own; the class-level mapping gives it 100, QUOTA_EXCEEDED and
			// 429.
			case "custom" -> new QuotaExceededException("Quota exceeded.");
			default -> new IllegalStateException("Unexpected failure kind: " + kind);
		};
	}

	@GetMapping("/numbers/{n}")
	int twice(@PathVariable Operand n) {
		return n.value() * 2;
	}

	@PostMapping("/echo-json")
	Map<String, Object> echoJson(@RequestBody Map<String, Object> json) {
		// Returns the parsed map unchanged; malformed JSON is rejected before this method runs.
		return json;
	}

	/**
	 * Two patterns, so both the bare application path and any deeper path reach this method.
	 */
	@GetMapping({ "/applications/{app}", "/applications/{app}/**" })
	ApplicationUrls applicationUrls(ServerHttpRequest request) {
		return new ApplicationUrls(applicationUrls.getApplicationUri(request),
				applicationUrls.getApplicationBaseUrl(request), applicationUrls.getApplicationUrl(request),
				applicationUrls.getApplicationEndpoint(request), forwardedUrls.getRootUrl(request),
				forwardedUrls.getForwardedUri(request), forwardedUrls.getContextPath(request),
				forwardedUrls.isForwardedHttps(request), forwardedUrls.hasForwardedEndpoint(request));
	}

	@GetMapping({ "/urls", "/urls/**" })
	EndpointUrls endpointUrls(ServerHttpRequest request) {
		return new EndpointUrls(endpointUrls.getEndpointUri(request), endpointUrls.getEndpointBaseUrl(request),
				endpointUrls.getEndpointUrl(request), endpointUrls.getForwardedEndpointUrl(request));
	}

	@PostMapping("/stream")
	Flux<DataBuffer> stream(ServerHttpRequest request, ServerHttpResponse response) {
		// The subscriber requests nothing on subscribe. It must be subscribed before its stream is
		// read, so that reading can request buffers through the subscription.
		BodyStreamSubscriber body = new BodyStreamSubscriber();
		request.getBody().subscribe(body);
		ChunkedBodyIterable chunks = new ChunkedBodyIterable(body.stream(), ByteSize.ofBytes(CHUNK_SIZE));
		// The iterable pulls from an InputStream, so subscribeOn moves the iteration to
		// boundedElastic. map wraps each chunk in a buffer from the response's own factory.
		return Flux.fromIterable(chunks)
				.map(response.bufferFactory()::wrap)
				.subscribeOn(Schedulers.boundedElastic());
	}

	/**
	 * An int that the conversion service parses, since no property editor knows it; so a bad one
	 * fails as ServerWebInputException, TypeMismatchException, ConversionFailedException and
	 * NumberFormatException.
	 */
	record Operand(int value) {

		/**
		 * Static valueOf(String) is the factory the conversion service finds. parseInt rejects
		 * non-digits and values outside int range.
		 */
		public static Operand valueOf(String text) {
			return new Operand(Integer.parseInt(text));
		}
	}

	/**
	 * Component names become the JSON field names that the tests query, such as $.applicationUri.
	 */
	record ApplicationUrls(URI applicationUri, String applicationBaseUrl, String applicationUrl,
			String applicationEndpoint, String rootUrl, String forwardedUri, String contextPath,
			boolean forwardedHttps, boolean hasForwardedEndpoint) {
	}

	/**
	 * Holds the four values computed by EndpointUrlBuilder for the request.
	 */
	record EndpointUrls(URI endpointUri, String endpointBaseUrl, String endpointUrl, String forwardedEndpointUrl) {
	}
}
