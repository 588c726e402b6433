/*
 * Signals a missing entity as an HTTP 404 response. The constructors without an error mapping
 * delegate to the ones that take one, passing ErrorCode.NOT_FOUND. Those constructors pass
 * HttpStatus.NOT_FOUND to LocalizedResponseStatusException, which checks the arguments for null.
 */
package com.e1c.g5rt.server.webflux.support.failures.exceptions;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorCode;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorMapping;

import org.springframework.http.HttpStatus;

public class NotFoundException extends LocalizedResponseStatusException {

	/** Сущность не найдена */
	public NotFoundException(ILocalizedStringSupplier localizedReasonSupplier) {
		this(ErrorCode.NOT_FOUND, localizedReasonSupplier);
	}

	/** Сущность не найдена */
	public NotFoundException(ILocalizedStringSupplier localizedReasonSupplier, Throwable cause) {
		this(ErrorCode.NOT_FOUND, localizedReasonSupplier, cause);
	}

	/** Сущность не найдена */
	public NotFoundException(ErrorMapping errorCode, ILocalizedStringSupplier localizedReasonSupplier) {
		// A mapping supplied by the caller replaces NOT_FOUND as the error code; the HTTP status
		// stays 404.
		super(HttpStatus.NOT_FOUND, errorCode, localizedReasonSupplier);
	}

	/** Сущность не найдена */
	public NotFoundException(ErrorMapping errorCode, ILocalizedStringSupplier localizedReasonSupplier, Throwable cause) {
		// cause must be non-null here, because the base constructor rejects null.
		super(HttpStatus.NOT_FOUND, errorCode, localizedReasonSupplier, cause);
	}

}
