/*
 * Top-priority WebFlux exception handler that turns every failure into an HTTP error response. It
 * unwraps failures that the controller advice has wrapped, runs them through the translation
 * chain, and copies response headers. It logs 5xx failures other than 503 at warn level and
 * everything else only at trace. It sets the status, then writes the body as HTML when the Accept
 * header prefers HTML over JSON, and as JSON otherwise. Both rendering paths fall back to a fixed
 * body with a new error id if serialization or template rendering throws.
 */
package com.e1c.g5rt.server.webflux.support.failures.mapping.internal.handlers;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.exceptions.model.ExceptionErrorId;
import com.e1c.g5rt.server.templates.TemplateVariable;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.LocalizedString;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorBody;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorCode;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorTranslationChain;
import com.e1c.g5rt.server.webflux.support.failures.mapping.internal.ErrorTemplateEngine;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebExceptionHandler;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Highest precedence, so this handler runs before other WebExceptionHandler beans.
 */
@Component("http.server.ErrorWebExceptionHandler")
@Order(Ordered.HIGHEST_PRECEDENCE)
class ErrorWebExceptionHandler implements WebExceptionHandler {

	private static final Logger log =
			LoggerFactory.getLogger(ErrorWebExceptionHandler.class);

	private final ErrorTranslationChain translator;
	private final ObjectMapper objectMapper;
	private final ErrorTemplateEngine templateEngine;

	@Autowired
	ErrorWebExceptionHandler(
			ErrorTranslationChain translator,
			ObjectMapper objectMapper,
			ErrorTemplateEngine templateEngine) {

		this.translator = translator;
		this.objectMapper = objectMapper;
		this.templateEngine = templateEngine;
	}

	@Nonnull
	@Override
	public Mono<Void> handle(ServerWebExchange exchange, Throwable ex) {
		// Parsed once and reused for translation and for HTML rendering; a malformed header yields
		// an empty list.
		List<Locale> languages = acceptLanguages(exchange);
		ServerHttpResponse response = exchange.getResponse();
		HttpHeaders responseHeaders = response.getHeaders();

		ResponseEntity<ErrorBody> errorEntity;
		Throwable failure;
		// Wrapped failures come from the controller advice. For them, only the headers of the
		// translated entity are copied, and the original exception is unwrapped before
		// translation.
		if (ex instanceof HandledException) {
			failure = ((HandledException) ex).getWrapped();
			errorEntity = translator.translate(failure, languages, exchange);
			responseHeaders.addAll(errorEntity.getHeaders());
		} else {
			failure = ex;
			errorEntity = translator.translate(ex, languages, exchange);
			// For unwrapped failures, headers are collected from every ResponseStatusException
			// along the cause chain.
			addResponseHeaders(ex, responseHeaders);
		}

		// 503 is treated as expected unavailability, so it does not log at warn level even though
		// it is 5xx.
		boolean isThrowableAnIssue = errorEntity.getStatusCode().is5xxServerError()
				&& errorEntity.getStatusCode() != HttpStatus.SERVICE_UNAVAILABLE;

		// The body may be null, in which case the failure is logged without an error id.
		logFailure(exchange, failure, isThrowableAnIssue, errorEntity.getBody() == null
				? null
				: errorEntity.getBody().getErrorId());

		// The status must be set before the body is written.
		response.setStatusCode(errorEntity.getStatusCode());
		Mono<DataBuffer> mono;

		if (acceptsHtml(acceptedMediaTypes(exchange))) {
			responseHeaders.setContentType(MediaType.TEXT_HTML);
			// Rendering is deferred until the response subscribes. Its result is encoded as UTF-8
			// and wrapped in a buffer from the response's own factory.
			mono = Mono.fromSupplier(() -> renderHtmlError(exchange, errorEntity.getBody(),
							languages))
					.map(html -> html.getBytes(StandardCharsets.UTF_8))
					.map(bytes -> response.bufferFactory().wrap(bytes));
		} else {
			responseHeaders.setContentType(MediaType.APPLICATION_JSON);
			mono = Mono.fromSupplier(() -> writeJsonError(exchange, errorEntity.getBody()))
					.map(json -> json.getBytes(StandardCharsets.UTF_8))
					.map(bytes -> response.bufferFactory().wrap(bytes));
		}

		// Writes the single buffer as one chunk and flushes it.
		return response.writeAndFlushWith(Flux.just(mono));
	}

	/**
	 * Recurses through getCause, adding the headers of each ResponseStatusException found. An
	 * outer exception and its cause both contribute headers.
	 */
	private void addResponseHeaders(Throwable ex, HttpHeaders responseHeaders) {
		if (ex instanceof ResponseStatusException) {
			var responseStatusException = (ResponseStatusException)ex;
			responseHeaders.addAll(responseStatusException.getResponseHeaders());
		}

		if (ex.getCause() != null) {
			addResponseHeaders(ex.getCause(), responseHeaders);
		}
	}

	private String writeJsonError(
			ServerWebExchange exchange,
			ErrorBody body) {

		try {
			// On failure, the serializer error is logged at warn level with a new id, and a fixed
			// JSON body carrying that id is returned so the client still gets a response.
			return objectMapper.writeValueAsString(body);
		} catch (JsonProcessingException ex) {
			String errorId = ExceptionErrorId.generateErrorId();
			logFailure(exchange, ex, true, errorId);
			return "{\n" +
					"  \"error\": {\n" +
					"    \"code\": 13,\n" +
					"    \"message\": \"Error serialization produced an exception.\",\n" +
					"    \"status\": \"INTERNAL\",\n" +
					"    \"errorId\": \"" + errorId + "\"\n" +
					"  }\n" +
					"}";
		}
	}

	private String renderHtmlError(
			ServerWebExchange exchange,
			ErrorBody errorBody,
			List<Locale> languages) {

		try {
			// Compares numeric codes, so any body whose code equals NOT_FOUND's gets the not-found
			// page; every other code gets the service page.
			String templateName = errorBody.getCode() == ErrorCode.NOT_FOUND.getCode()
					? "error_not_found.html" : "error_service.html";

			// The message shown prefers the localized text, then the plain message, then an empty
			// string, followed by the formatted error id if there is one.
			List<TemplateVariable> variables = List.of(
					new TemplateVariable("localizedMessage",
							Optional.ofNullable(errorBody.getLocalizedMessage())
									.or(() -> Optional.ofNullable(errorBody.getMessage()))
									.orElse("")
									+ formatErrorId(errorBody.getErrorId(), languages)),
					new TemplateVariable("messageTag",
							LocalizedString.resolve(IMessageList.Messages::messageTag, languages)
									.getText())
			);

			return templateEngine.loadTemplate(templateName).render(variables);
		} catch (RuntimeException ex) {
			String errorId = ExceptionErrorId.generateErrorId();
			logFailure(exchange, ex, true, errorId);
			return "<!DOCTYPE html>\n" +
					"<html lang=\"en\">\n" +
					"<head>\n" +
					"    <meta charset=\"UTF-8\">\n" +
					"    <title>Error Page</title>\n" +
					"</head>\n" +
					"<body style=\"padding: 64px\">\n<h1>" +
					"Error serialization produced an exception."
					+ formatErrorId(errorId, languages) +
					"</h1>\n<h2></h2>\n" +
					"</body>\n" +
					"</html>";
		}
	}

	/**
	 * Returns an empty string when there is no id. Otherwise, for id "abc", it returns a leading
	 * space, the label localized to the request languages, a colon, a space and "abc".
	 */
	private String formatErrorId(@Nullable String errorId, List<Locale> languages) {
		if (errorId == null) {
			return "";
		}

		var localizedErrorId = LocalizedString.resolve(IMessageList.Messages::errorId, languages)
				.getText();

		return " " + localizedErrorId + ": " + errorId;
	}

	private boolean acceptsHtml(List<MediaType> acceptedTypes) {
		LinkedList<MediaType> mediaTypes = new LinkedList<>(acceptedTypes);

		try {
			mediaTypes.remove(MediaType.ALL);
			MediaType.sortBySpecificityAndQuality(mediaTypes);

			for (MediaType accept : mediaTypes) {
				if (MediaType.TEXT_HTML.isCompatibleWith(accept)) {
					return true;
				} else if (MediaType.APPLICATION_JSON.isCompatibleWith(accept)) {
					return false;
				}
			}

			return false;
		} catch (InvalidMediaTypeException ex) {
			return false;
		}
	}

	/**
	 * The trace check avoids building the request description when nothing would be logged at
	 * trace level. The exception is passed as the last argument so that SLF4J logs its stack
	 * trace.
	 */
	private void logFailure(
			ServerWebExchange exchange,
			Throwable ex,
			boolean onWarnLevel,
			@Nullable String errorId) {
		if (onWarnLevel || log.isTraceEnabled()) {
			String message = "{}Request processing failed: {}{}";
			String errorIdText = errorId != null
					? ", Error id=" + errorId
					: "";

			Object[] args = new Object[] {
					exchange.getLogPrefix(),
					describeRequest(exchange.getRequest()),
					errorIdText,
					ex
			};

			if (onWarnLevel) {
				log.warn(message, args);
			} else {
				log.trace(message, args);
			}
		}
	}

	/**
	 * Produces text such as HTTP GET "/items?page=2". The raw query is appended only when it has
	 * text.
	 */
	private String describeRequest(ServerHttpRequest request) {
		String requestQuery = request.getURI().getRawQuery();
		String query = StringUtils.hasText(requestQuery) ? "?" + requestQuery : "";
		return "HTTP " + request.getMethod() + " \"" + request.getPath() + query + "\"";
	}

	@Nonnull
	private List<Locale> acceptLanguages(ServerWebExchange exchange) {
		// A malformed Accept-Language header is logged and treated as if no languages were
		// requested.
		try {
			return exchange.getRequest().getHeaders().getAcceptLanguageAsLocales();
		} catch (IllegalArgumentException ex) {
			log.warn("Cannot parse requested {}: {}",
					"Accept-Language",
					exchange.getRequest().getHeaders().get("Accept-Language"),
					ex);

			return List.of();
		}
	}

	@Nonnull
	private List<MediaType> acceptedMediaTypes(ServerWebExchange exchange) {
		// A malformed Accept header is logged and treated as empty, which leads to a JSON
		// response.
		try {
			return exchange.getRequest().getHeaders().getAccept();
		} catch (InvalidMediaTypeException ex) {
			log.warn("Cannot parse requested {} types: {}",
					"Accept",
					exchange.getRequest().getHeaders().get("Accept"),
					ex);

			return List.of();
		}
	}
}
