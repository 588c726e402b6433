/*
 * A fixed 403 failure: the only constructor always uses HttpStatus.FORBIDDEN and
 * ErrorCode.PERMISSION_DENIED, so the caller supplies just the reason supplier, which must be
 * non-null.
 */
package com.e1c.g5rt.server.webflux.support.failures.exceptions;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorCode;

import org.springframework.http.HttpStatus;

public class PermissionDeniedException extends LocalizedResponseStatusException {

	/** Доступ запрещён конкретному клиенту (авторизация). */
	public PermissionDeniedException(ILocalizedStringSupplier localizedReasonSupplier) {
		super(HttpStatus.FORBIDDEN, ErrorCode.PERMISSION_DENIED, localizedReasonSupplier);
	}

}
