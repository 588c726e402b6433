/*
 * Starts the whole application on a random port and drives it over HTTP with WebTestClient. The
 * helpers check the common error envelope: status, JSON content type, numeric code, status name
 * and an empty details list. Each test then chains its own extra checks. The tests cover library
 * and annotation mappings, localized details, HTML error pages, the 405 case, malformed JSON, URLs
 * derived from forwarded headers, and the body stream echo.
 */
package com.e1c.g5rt.server.webflux.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * A real server on a random port; the WebTestClient injected below is bound to it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExampleApplicationTest {

	@Autowired
	private WebTestClient client;

	/**
	 * Shortcut that prefixes the kind with /failures/ so it reaches ExampleController.fail.
	 */
	private WebTestClient.BodyContentSpec failure(String kind, int status, int code, String name) {
		return error("/failures/" + kind, status, code, name);
	}

	/**
	 * Returns the body spec so callers can chain more jsonPath checks. Because details must be
	 * empty, the helper only suits requests without a Russian Accept-Language.
	 */
	private WebTestClient.BodyContentSpec error(String path, int status, int code, String name) {
		return client.get().uri(path).exchange()
				.expectStatus().isEqualTo(status)
				.expectHeader().contentType(MediaType.APPLICATION_JSON)
				.expectBody()
				.jsonPath("$.error.code").isEqualTo(code)
				.jsonPath("$.error.status").isEqualTo(name)
				.jsonPath("$.error.details").isEmpty();
	}

	@Test
	void libraryExceptionsGiveTheirStatusAndBody() {
		// Client-side failures carry the English reason but no error-id.
		failure("invalid-argument", 400, 3, "INVALID_ARGUMENT")
				.jsonPath("$.error.message").isEqualTo("Example failure: invalid-argument.")
				.jsonPath("$.error['error-id']").doesNotExist();
		failure("not-found", 404, 5, "NOT_FOUND");
		failure("aborted", 409, 10, "ABORTED");
		failure("permission-denied", 403, 7, "PERMISSION_DENIED");
		// Server-side failures (internal, not-implemented and, below, unavailable) carry an
		// error-id that ties the response to its log entry.
		failure("internal", 500, 13, "INTERNAL").jsonPath("$.error['error-id']").exists();
		failure("not-implemented", 501, 12, "UNIMPLEMENTED").jsonPath("$.error['error-id']").exists();
		client.get().uri("/failures/unauthenticated").exchange()
				.expectStatus().isUnauthorized()
				.expectHeader().valueEquals(HttpHeaders.WWW_AUTHENTICATE, "Bearer")
				.expectBody().jsonPath("$.error.status").isEqualTo("UNAUTHENTICATED");
		client.get().uri("/failures/unavailable").exchange()
				.expectStatus().isEqualTo(503)
				.expectHeader().valueEquals(HttpHeaders.RETRY_AFTER, "30")
				.expectBody().jsonPath("$.error.status").isEqualTo("UNAVAILABLE")
				.jsonPath("$.error['error-id']").exists();
	}

	@Test
	void russianClientGetsTheLocalizedDetail() {
		// From "ru-RU,en;q=0.5" the first supported language, ru, is chosen. The message stays
		// English, and details[0] adds the @RuString text formatted with the kind.
		client.get().uri("/failures/not-found").header(HttpHeaders.ACCEPT_LANGUAGE, "ru-RU,en;q=0.5").exchange()
				.expectBody()
				.jsonPath("$.error.message").isEqualTo("Example failure: not-found.")
				.jsonPath("$.error.details[0]['@type']").isEqualTo("LocalizedMessage")
				.jsonPath("$.error.details[0].locale").isEqualTo("ru")
				.jsonPath("$.error.details[0].message").isEqualTo("Пример ошибки: not-found.");
		// An English client gets no localized detail.
		client.get().uri("/failures/not-found").header(HttpHeaders.ACCEPT_LANGUAGE, "en-US").exchange()
				.expectBody().jsonPath("$.error.details").isEmpty();
	}

	@Test
	void unexpectedExceptionIsAnInternalError() {
		// The IllegalStateException text is not shown; the client gets only the generic message
		// and an error id.
		failure("no-such-kind", 500, 13, "INTERNAL")
				.jsonPath("$.error.message").isEqualTo("Internal server error. Contact the administrator.")
				.jsonPath("$.error['error-id']").exists();
	}

	@Test
	void htmlClientsGetErrorPages() {
		// With an HTML Accept header the same failure renders as a page with the status heading
		// and the reason.
		String notFound = client.get().uri("/failures/not-found").accept(MediaType.TEXT_HTML).exchange()
				.expectStatus().isNotFound()
				.expectHeader().contentTypeCompatibleWith(MediaType.TEXT_HTML)
				.expectBody(String.class).returnResult().getResponseBody();
		assertTrue(notFound.contains("<h1>404 Error</h1>") && notFound.contains("Example failure: not-found."), notFound);

		// A browser-style Accept header with ru gives the Russian page texts, including the
		// error-id label.
		String service = client.get().uri("/failures/internal")
				.header(HttpHeaders.ACCEPT, "text/html,application/xhtml+xml;q=0.9,*/*;q=0.8")
				.header(HttpHeaders.ACCEPT_LANGUAGE, "ru").exchange()
				.expectStatus().isEqualTo(500)
				.expectBody(String.class).returnResult().getResponseBody();
		assertTrue(service.contains("<h1>Ошибка</h1>") && service.contains("Идентификатор ошибки: "), service);
	}

	@Test
	void annotationMappingsGiveTheirCodes() {
		failure("custom", 429, 100, "QUOTA_EXCEEDED").jsonPath("$.error.message").isEqualTo("Quota exceeded.");
		// 21 doubled by the endpoint.
		client.get().uri("/numbers/21").exchange().expectBody(Integer.class).isEqualTo(42);
		// The message is NumberFormatException's own text for the bad input.
		error("/numbers/abc", 400, 3, "INVALID_ARGUMENT")
				.jsonPath("$.error.message").isEqualTo("For input string: \"abc\"");
	}

	@Test
	void methodNotAllowedIsReportedAsNotFound() {
		// DELETE on a GET-only path keeps status 405, but the error status name is NOT_FOUND, with
		// a Russian detail.
		client.delete().uri("/numbers/1").header(HttpHeaders.ACCEPT_LANGUAGE, "ru").exchange()
				.expectStatus().isEqualTo(405)
				.expectBody()
				.jsonPath("$.error.status").isEqualTo("NOT_FOUND")
				.jsonPath("$.error.details[0].message").isEqualTo("Метод не найден.");
	}

	@Test
	void malformedJsonIsAnIncorrectPayload() {
		client.post().uri("/echo-json").contentType(MediaType.APPLICATION_JSON).bodyValue("{\"a\":1}").exchange()
				.expectStatus().isOk().expectBody().jsonPath("$.a").isEqualTo(1);
		// Truncated JSON gives exactly one detail, IncorrectJsonPayload; details[1] must be
		// absent.
		client.post().uri("/echo-json").contentType(MediaType.APPLICATION_JSON).bodyValue("{\"a\":").exchange()
				.expectStatus().isBadRequest()
				.expectBody()
				.jsonPath("$.error.status").isEqualTo("INVALID_ARGUMENT")
				.jsonPath("$.error.details[0]['@type']").isEqualTo("IncorrectJsonPayload")
				.jsonPath("$.error.details[1]").doesNotExist();
	}

	@Test
	void proxyUrlsFollowTheForwardedHeaders() {
		client.get().uri("/applications/app/x/y?q=1")
				.header("X-Forwarded-Proto", "https").header("X-Forwarded-Host", "example.org")
				.header("X-Forwarded-Port", "443").header("X-Forwarded-Prefix", "/gw")
				.header("X-Forwarded-Endpoint", "/ep").exchange()
				.expectStatus().isOk()
				.expectBody()
				.jsonPath("$.applicationUri").isEqualTo("https://example.org/gw/ep/x/y?q=1")
				.jsonPath("$.applicationBaseUrl").isEqualTo("https://example.org/gw/ep")
				.jsonPath("$.applicationUrl").isEqualTo("/gw/ep")
				.jsonPath("$.applicationEndpoint").isEqualTo("/ep")
				.jsonPath("$.rootUrl").isEqualTo("https://example.org/gw")
				.jsonPath("$.forwardedUri").isEqualTo("https://example.org/gw/applications/app/x/y?q=1")
				.jsonPath("$.contextPath").isEqualTo("/gw")
				.jsonPath("$.forwardedHttps").isEqualTo(true)
				.jsonPath("$.hasForwardedEndpoint").isEqualTo(true);
		// With no X-Forwarded-Proto the scheme is http. Port 8080 stays in the URL, and "ep"
		// without a slash still becomes /ep.
		client.get().uri("/urls/svc/a").header("X-Forwarded-Host", "example.org").header("X-Forwarded-Port", "8080")
				.header("X-Forwarded-Endpoint", "ep").exchange()
				.expectBody()
				.jsonPath("$.endpointUri").isEqualTo("http://example.org:8080/ep/svc/a")
				.jsonPath("$.endpointBaseUrl").isEqualTo("http://example.org:8080/ep");
		// A scheme other than http or https in X-Forwarded-Proto is a 400 that names the value.
		client.get().uri("/applications/app").header("X-Forwarded-Proto", "ftp").exchange()
				.expectStatus().isBadRequest()
				.expectBody().jsonPath("$.error.message").isEqualTo("Unsupported scheme in \"X-Forwarded-Proto\": ftp.");
	}

	@Test
	void streamAnswersTheBodyBack() {
		// Several times the controller's 4096-byte chunk size. The seed 7 gives the same bytes on
		// every run.
		byte[] body = new byte[20_000];
		new Random(7).nextBytes(body);
		client.post().uri("/stream").contentType(MediaType.APPLICATION_OCTET_STREAM).bodyValue(body).exchange()
				.expectStatus().isOk()
				.expectBody(byte[].class).isEqualTo(body);
	}

}
