package com.e1c.g5rt.server.webflux.support.failures.exceptions;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorCode;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorMapping;

import org.springframework.http.HttpStatus;

/**
 * Maps to HTTP 409, the status used for lock and concurrency conflicts.
 */
public class AbortedException extends LocalizedResponseStatusException {

	/** Конфликт при оптимистичной блокировке агрегата или при попытке получить блокировку в данный момент занятой другим запросом */
	public AbortedException(ILocalizedStringSupplier localizedReasonSupplier) {
		// Fills in the default aborted error code.
		this(ErrorCode.ABORTED, localizedReasonSupplier);
	}

	/** Конфликт при оптимистичной блокировке агрегата или при попытке получить блокировку в данный момент занятой другим запросом */
	public AbortedException(ILocalizedStringSupplier localizedReasonSupplier, Throwable cause) {
		this(ErrorCode.ABORTED, localizedReasonSupplier, cause);
	}

	/** Конфликт при оптимистичной блокировке агрегата или при попытке получить блокировку в данный момент занятой другим запросом */
	public AbortedException(ErrorMapping errorCode, ILocalizedStringSupplier localizedReasonSupplier) {
		super(HttpStatus.CONFLICT, errorCode, localizedReasonSupplier);
	}

	/** Конфликт при оптимистичной блокировке агрегата или при попытке получить блокировку в данный момент занятой другим запросом */
	public AbortedException(ErrorMapping errorCode, ILocalizedStringSupplier localizedReasonSupplier, Throwable cause) {
		super(HttpStatus.CONFLICT, errorCode, localizedReasonSupplier, cause);
	}
}
