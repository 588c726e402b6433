package com.e1c.g5rt.server.webflux.example;

/**
 * An exception of the example's own, which gets its code from an {@code @ExceptionMapping}.
 */
class QuotaExceededException extends RuntimeException {

	QuotaExceededException(String message) {
		super(message);
	}
}
