package com.e1c.g5rt.server.webflux.support.failures.exceptions;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorCode;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorMapping;

import org.springframework.http.HttpStatus;

/**
 * Maps to HTTP 500; overloads without a message fall back to a generic contact-the-administrator
 * text.
 */
public class InternalErrorException extends LocalizedResponseStatusException {

	/** Внутрення ошибка приложения. При отсутствии требуемых доступов на сервере или кривых scope-ов у клиента */
	public InternalErrorException() {
		this(ErrorCode.INTERNAL, IMessageList.Messages::error_contact_administrator);
	}

	/** Внутрення ошибка приложения. При отсутствии требуемых доступов на сервере или кривых scope-ов у клиента */
	public InternalErrorException(ILocalizedStringSupplier localizedReasonSupplier) {
		this(ErrorCode.INTERNAL, localizedReasonSupplier);
	}

	/** Внутрення ошибка приложения. При отсутствии требуемых доступов на сервере или кривых scope-ов у клиента */
	public InternalErrorException(ILocalizedStringSupplier localizedReasonSupplier, Throwable cause) {
		this(ErrorCode.INTERNAL, localizedReasonSupplier, cause);
	}

	/** Внутрення ошибка приложения. При отсутствии требуемых доступов на сервере или кривых scope-ов у клиента */
	public InternalErrorException(Throwable cause) {
		// Wraps an unexpected cause under the generic message, so internal details are not put in
		// the client reason.
		this(ErrorCode.INTERNAL, IMessageList.Messages::error_contact_administrator, cause);
	}

	/** Внутрення ошибка приложения. При отсутствии требуемых доступов на сервере или кривых scope-ов у клиента */
	public InternalErrorException(ErrorMapping errorCode, ILocalizedStringSupplier localizedReasonSupplier) {
		super(HttpStatus.INTERNAL_SERVER_ERROR, errorCode, localizedReasonSupplier);
	}

	/** Внутрення ошибка приложения. При отсутствии требуемых доступов на сервере или кривых scope-ов у клиента */
	public InternalErrorException(ErrorMapping errorCode) {
		// A custom error mapping with the generic message.
		this(errorCode, IMessageList.Messages::error_contact_administrator);
	}

	/** Внутрення ошибка приложения. При отсутствии требуемых доступов на сервере или кривых scope-ов у клиента */
	public InternalErrorException(ErrorMapping errorCode, ILocalizedStringSupplier localizedReasonSupplier, Throwable cause) {
		super(HttpStatus.INTERNAL_SERVER_ERROR, errorCode, localizedReasonSupplier, cause);
	}

	/** Внутрення ошибка приложения. При отсутствии требуемых доступов на сервере или кривых scope-ов у клиента */
	public InternalErrorException(ErrorMapping errorCode, Throwable cause) {
		this(errorCode, IMessageList.Messages::error_contact_administrator, cause);
	}

}
