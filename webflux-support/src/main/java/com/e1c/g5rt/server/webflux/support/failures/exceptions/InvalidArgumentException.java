package com.e1c.g5rt.server.webflux.support.failures.exceptions;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorCode;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorMapping;

import org.springframework.http.HttpStatus;

/**
 * Maps to HTTP 400; the one-argument forms use the generic invalid-argument error code.
 */
public class InvalidArgumentException extends LocalizedResponseStatusException {

	/** Параметр не прошёл валидацию - например, null или регулярные выражения */
	public InvalidArgumentException(ILocalizedStringSupplier localizedReasonSupplier) {
		// Fills in the default error code, so callers only supply the message.
		this(ErrorCode.INVALID_ARGUMENT, localizedReasonSupplier);
	}

	/** Параметр не прошёл валидацию - например, null или регулярные выражения */
	public InvalidArgumentException(ILocalizedStringSupplier localizedReasonSupplier, Throwable cause) {
		this(ErrorCode.INVALID_ARGUMENT, localizedReasonSupplier, cause);
	}

	/** Параметр не прошёл валидацию - например, null или регулярные выражения */
	public InvalidArgumentException(ErrorMapping errorCode, ILocalizedStringSupplier localizedReasonSupplier) {
		super(HttpStatus.BAD_REQUEST, errorCode, localizedReasonSupplier);
	}

	/** Параметр не прошёл валидацию - например, null или регулярные выражения */
	public InvalidArgumentException(ErrorMapping errorCode, ILocalizedStringSupplier localizedReasonSupplier, Throwable cause) {
		super(HttpStatus.BAD_REQUEST, errorCode, localizedReasonSupplier, cause);
	}

}
