package com.e1c.g5rt.server.webflux.support.failures.exceptions;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorCode;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorMapping;

import java.time.Duration;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

/** Закончилось время ожидания на уровне транспорта (например, не удалось открыть соединение). */
public class UnavailableException extends LocalizedResponseStatusException {

	/**
	 * Сколько времени стоит подождать перед следующей попыткой в случае получения ошибки (0 считается невалидным). Чтобы
	 * удобно преобразовать из секунд, можно использовать фабрику интервалов {@link Duration#ofSeconds(long)}.
	 */
	@Nullable
	private final Duration retryAfter;

	/** Временно не доступен */
	public UnavailableException(ILocalizedStringSupplier localizedReasonSupplier) {
		this(ErrorCode.UNAVAILABLE, localizedReasonSupplier);
	}

	/** Временно не доступен */
	public UnavailableException(ILocalizedStringSupplier localizedReasonSupplier, Duration retryAfter) {
		this(ErrorCode.UNAVAILABLE, localizedReasonSupplier, retryAfter);
	}

	/** Временно не доступен */
	public UnavailableException(ILocalizedStringSupplier localizedReasonSupplier, Throwable cause) {
		this(ErrorCode.UNAVAILABLE, localizedReasonSupplier, cause);
	}

	/** Временно не доступен */
	public UnavailableException(ILocalizedStringSupplier localizedReasonSupplier, Throwable cause,
			@Nullable Duration retryAfter) {
		this(ErrorCode.UNAVAILABLE, localizedReasonSupplier, cause, retryAfter);
	}

	/** Временно не доступен */
	public UnavailableException(ErrorMapping errorCode, ILocalizedStringSupplier localizedReasonSupplier) {
		super(HttpStatus.SERVICE_UNAVAILABLE, errorCode, localizedReasonSupplier);
		// Constructors without a delay leave retryAfter null and send no Retry-After header.
		this.retryAfter = null;
	}

	/** Временно не доступен */
	public UnavailableException(ErrorMapping errorCode, ILocalizedStringSupplier localizedReasonSupplier, @Nullable Duration retryAfter) {
		// The header is built from the delay before super runs, because headers can only be given
		// to the superclass constructor.
		super(HttpStatus.SERVICE_UNAVAILABLE, errorCode, localizedReasonSupplier, retryAfterHeaders(retryAfter));
		this.retryAfter = retryAfter;
	}

	/** Временно не доступен */
	public UnavailableException(ErrorMapping errorCode, ILocalizedStringSupplier localizedReasonSupplier, Throwable cause) {
		super(HttpStatus.SERVICE_UNAVAILABLE, errorCode, localizedReasonSupplier, cause);
		this.retryAfter = null;
	}

	/** Временно не доступен */
	public UnavailableException(ErrorMapping errorCode, ILocalizedStringSupplier localizedReasonSupplier, Throwable cause,
			@Nullable Duration retryAfter) {
		super(HttpStatus.SERVICE_UNAVAILABLE, errorCode, localizedReasonSupplier, retryAfterHeaders(retryAfter), cause);
		this.retryAfter = retryAfter;
	}

	/** Сколько времени стоит подождать перед следующей попыткой в случае получения ошибки */
	@Nullable
	public Duration getRetryAfter() {
		return retryAfter;
	}

	/**
	 * Returns the Retry-After header in whole seconds: 90.7s gives "90", a negative delay gives
	 * "0", and null gives no header.
	 */
	@Nonnull
	private static HttpHeaders retryAfterHeaders(@Nullable Duration retryAfter) {
		if (retryAfter == null) {
			return HttpHeaders.EMPTY;
		}

		final HttpHeaders headers = new HttpHeaders();
		// Negative delays are clamped to 0 so the header value is never negative; toSeconds drops
		// the fraction.
		final long retryAfterSeconds = (retryAfter.isNegative() ? 0 : retryAfter.toSeconds());
		headers.add(HttpHeaders.RETRY_AFTER, Long.toString(retryAfterSeconds));
		return headers;
	}

}
