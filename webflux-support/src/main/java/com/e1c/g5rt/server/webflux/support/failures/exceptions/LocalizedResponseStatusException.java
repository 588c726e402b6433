/*
 * Base exception for HTTP error responses that carries an ErrorMapping code, a supplier of the
 * localized reason and read-only extra response headers. Subclasses fix the HttpStatus and forward
 * here. Each constructor calls super first, because Java requires that, and only then rejects null
 * arguments with IllegalArgumentException. Handlers read the English reason from getReason,
 * per-client text from localize and headers from getResponseHeaders.
 */
package com.e1c.g5rt.server.webflux.support.failures.exceptions;

import com.e1c.annotations.Nonnull;
import com.e1c.g5.i18n.G5I18nSupplierTemplate;
import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorMapping;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public class LocalizedResponseStatusException extends ResponseStatusException {

	/** Код ошибки, обрабатываемый сервером и клиентом */
	@Nonnull
	private final ErrorMapping errorCode;

	/** Получитьчитаемое сообщение об ошибке для ответа клиенту */
	private final ILocalizedStringSupplier localizedReasonSupplier;

	private final HttpHeaders headers;

	public LocalizedResponseStatusException(HttpStatus status, ErrorMapping errorCode,
			ILocalizedStringSupplier localizedReasonSupplier) {
		// No reason string goes to the base class; getReason is overridden to build it from the
		// supplier on each call.
		super(status);
		if (errorCode == null) {
			throw new IllegalArgumentException("errorCode must not be null.");
		}
		if (localizedReasonSupplier == null) {
			throw new IllegalArgumentException("localizedReasonSupplier must not be null.");
		}
		this.errorCode = errorCode;
		this.localizedReasonSupplier = localizedReasonSupplier;
		// HttpHeaders.EMPTY stands in for "no extra headers", so getResponseHeaders never returns
		// null.
		this.headers = HttpHeaders.EMPTY;
	}

	public LocalizedResponseStatusException(HttpStatus status, ErrorMapping errorCode,
			ILocalizedStringSupplier localizedReasonSupplier, HttpHeaders headers) {
		super(status);
		if (errorCode == null) {
			throw new IllegalArgumentException("errorCode must not be null.");
		}
		if (localizedReasonSupplier == null) {
			throw new IllegalArgumentException("localizedReasonSupplier must not be null.");
		}
		if (headers == null) {
			throw new IllegalArgumentException("headers must not be null");
		}

		this.errorCode = errorCode;
		this.localizedReasonSupplier = localizedReasonSupplier;
		// The headers are wrapped as a read-only view, so code that reads the exception cannot
		// change them through getResponseHeaders.
		this.headers = HttpHeaders.readOnlyHttpHeaders(headers);
	}

	public LocalizedResponseStatusException(HttpStatus status, ErrorMapping errorCode,
			ILocalizedStringSupplier localizedReasonSupplier, Throwable cause) {
		// The reason is passed as null so that getReason stays the only source of the message
		// text.
		super(status, null, cause);

		if (errorCode == null) {
			throw new IllegalArgumentException("errorCode must not be null.");
		}
		if (localizedReasonSupplier == null) {
			throw new IllegalArgumentException("localizedReasonSupplier must not be null.");
		}
		// The overloads with a cause require it to be non-null; callers without a cause must use
		// the constructors that take no cause.
		if (cause == null) {
			throw new IllegalArgumentException("cause must not be null.");
		}

		this.errorCode = errorCode;
		this.localizedReasonSupplier = localizedReasonSupplier;
		this.headers = HttpHeaders.EMPTY;
	}

	public LocalizedResponseStatusException(HttpStatus status, ErrorMapping errorCode,
			ILocalizedStringSupplier localizedReasonSupplier, HttpHeaders headers, Throwable cause) {
		super(status, null, cause);

		if (errorCode == null) {
			throw new IllegalArgumentException("errorCode must not be null.");
		}
		if (localizedReasonSupplier == null) {
			throw new IllegalArgumentException("localizedReasonSupplier must not be null.");
		}
		if (headers == null) {
			throw new IllegalArgumentException("headers must not be null");
		}
		if (cause == null) {
			throw new IllegalArgumentException("cause must not be null.");
		}

		this.errorCode = errorCode;
		this.localizedReasonSupplier = localizedReasonSupplier;
		this.headers = HttpHeaders.readOnlyHttpHeaders(headers);
	}

	@Nonnull
	public ErrorMapping getErrorCode() {
		return this.errorCode;
	}

	@Nonnull
	@Override
	public String getReason() {
		// The text is always rendered in Locale.ENGLISH, whatever the client asked for; per-client
		// text comes from localize instead.
		return G5I18nSupplierTemplate.executeWithLocale(Locale.ENGLISH, localizedReasonSupplier);
	}

	/**
	 * Picks the language from the caller's ordered list and reports which locale was used; see
	 * LocalizedString.resolve.
	 */
	public LocalizedString localize(List<Locale> acceptableLanguages) {
		return LocalizedString.resolve(localizedReasonSupplier, acceptableLanguages);
	}

	@Deprecated
	@Nonnull
	public final Map<String, String> getHeaders() {
		// Always throws; final, so subclasses cannot bring this accessor back.
		throw new UnsupportedOperationException("getResponseHeaders must be used instead of getHeaders");
	}

	@Override
	@Nonnull
	public final HttpHeaders getResponseHeaders() {
		// Final, so headers such as WWW-Authenticate or Retry-After set by subclasses through the
		// constructors cannot be replaced by an override.
		return headers;
	}

}
