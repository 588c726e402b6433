package com.e1c.g5rt.server.webflux.support.failures.exceptions;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorCode;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorMapping;

import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

/**
 * Maps to HTTP 401; the challenge values go into WWW-Authenticate headers.
 */
public class UnauthenticatedException extends LocalizedResponseStatusException {

	/** Запрос не аутентифицирован. Для исправления нужно повторить запрос, передав валидные учётные данные аутентификации. */
	public UnauthenticatedException(ILocalizedStringSupplier localizedReasonSupplier, @Nullable List<String> authenticateHeaders) {
		this(ErrorCode.UNAUTHENTICATED, localizedReasonSupplier, authenticateHeaders);
	}

	/** Запрос не аутентифицирован. Для исправления нужно повторить запрос, передав валидные учётные данные аутентификации. */
	public UnauthenticatedException(ILocalizedStringSupplier localizedReasonSupplier, Throwable cause,
			@Nullable List<String> authenticateHeaders) {
		this(ErrorCode.UNAUTHENTICATED, localizedReasonSupplier, cause, authenticateHeaders);
	}

	/** Запрос не аутентифицирован. Для исправления нужно повторить запрос, передав валидные учётные данные аутентификации. */
	public UnauthenticatedException(ErrorMapping errorCode, ILocalizedStringSupplier localizedReasonSupplier,
			@Nullable List<String> authenticateHeaders) {
		super(HttpStatus.UNAUTHORIZED, errorCode, localizedReasonSupplier, authenticateHeaders(authenticateHeaders));
	}

	/** Запрос не аутентифицирован. Для исправления нужно повторить запрос, передав валидные учётные данные аутентификации. */
	public UnauthenticatedException(ErrorMapping errorCode, ILocalizedStringSupplier localizedReasonSupplier,
			Throwable cause, @Nullable List<String> authenticateHeaders) {
		super(HttpStatus.UNAUTHORIZED, errorCode, localizedReasonSupplier, authenticateHeaders(authenticateHeaders), cause);
	}

	/**
	 * Adds one WWW-Authenticate header per list entry, in list order; a null or empty list gives
	 * no header.
	 */
	@Nonnull
	private static HttpHeaders authenticateHeaders(@Nullable List<String> authenticateHeaders) {
		if (authenticateHeaders == null || authenticateHeaders.isEmpty()) {
			return HttpHeaders.EMPTY;
		}

		final HttpHeaders headers = new HttpHeaders();
		// add, not set, so several challenges stay as separate header values and none is
		// overwritten.
		authenticateHeaders.forEach(h -> headers.add(HttpHeaders.WWW_AUTHENTICATE, h));
		return headers;
	}

}
