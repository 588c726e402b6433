/*
 * Reports an operation that is not implemented as HTTP 501. The two constructors without a mapping
 * delegate with ErrorCode.UNIMPLEMENTED. The other two pass HttpStatus.NOT_IMPLEMENTED and the
 * given mapping to LocalizedResponseStatusException, which rejects null arguments.
 */
package com.e1c.g5rt.server.webflux.support.failures.exceptions;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorCode;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorMapping;

import org.springframework.http.HttpStatus;

public class NotImplementedException extends LocalizedResponseStatusException {

	/** Не реализовано */
	public NotImplementedException(ILocalizedStringSupplier localizedReasonSupplier) {
		this(ErrorCode.UNIMPLEMENTED, localizedReasonSupplier);
	}

	/** Не реализовано */
	public NotImplementedException(ILocalizedStringSupplier localizedReasonSupplier, Throwable cause) {
		this(ErrorCode.UNIMPLEMENTED, localizedReasonSupplier, cause);
	}

	/** Не реализовано */
	public NotImplementedException(ErrorMapping errorCode, ILocalizedStringSupplier localizedReasonSupplier) {
		// A custom error mapping changes only the code sent to the client; the status stays 501.
		super(HttpStatus.NOT_IMPLEMENTED, errorCode, localizedReasonSupplier);
	}

	/** Не реализовано */
	public NotImplementedException(ErrorMapping errorCode, ILocalizedStringSupplier localizedReasonSupplier, Throwable cause) {
		// The base constructor rejects a null cause, so the constructors without a cause must be
		// used when there is none.
		super(HttpStatus.NOT_IMPLEMENTED, errorCode, localizedReasonSupplier, cause);
	}

}
