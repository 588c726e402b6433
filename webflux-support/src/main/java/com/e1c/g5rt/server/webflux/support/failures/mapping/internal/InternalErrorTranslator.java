/*
 * Turns any failure into a 500 response whose body carries the INTERNAL code, the original failure
 * as cause, an English message and a fresh error id. A localized copy of the message is added when
 * the request's languages resolve to something other than English.
 */
package com.e1c.g5rt.server.webflux.support.failures.mapping.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5.i18n.G5I18nSupplierTemplate;
import com.e1c.g5rt.exceptions.model.ExceptionErrorId;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.LocalizedString;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorBody;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorCode;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ExceptionTranslator;

import java.util.List;
import java.util.Locale;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.server.ServerWebExchange;

class InternalErrorTranslator implements ExceptionTranslator {
	@Nonnull
	@Override
	public ResponseEntity<ErrorBody> translate(
		Throwable failure,
		List<Locale> languages,
		@Nullable ServerWebExchange exchange) {

		var body = buildInternalError(failure, languages);
		return new ResponseEntity<>(body, HttpStatus.INTERNAL_SERVER_ERROR);
	}

	@Override
	public boolean canTranslate(Throwable failure) {
		// Returns true for every failure, whatever its type.
		return true;
	}

	@Nonnull
	private ErrorBody buildInternalError(
		Throwable failure,
		List<Locale> languages) {

		// The base message is resolved with the locale forced to English, so it never depends on
		// the request's languages. An error id is generated on every call.
		var resultBuilder = ErrorBody.builder(ErrorCode.INTERNAL)
			.setCause(failure)
			.setMessage(G5I18nSupplierTemplate.executeWithLocale(Locale.ENGLISH,
				IMessageList.Messages::error_contact_administrator))
			.setErrorId(ExceptionErrorId.generateErrorId());

		// With no Accept-Language values, only the English message is kept.
		if (!languages.isEmpty()) {
			var localizedMessage = 
					LocalizedString.resolve(IMessageList.Messages::error_contact_administrator,
				languages);

			// The localized text and its locale are set only when the resolved message is reported
			// as non-English, so the body never holds two English copies.
			if (localizedMessage.isNonEnglish()) {
				resultBuilder
					.setLocalizedMessage(localizedMessage.getText())
					.setLocale(localizedMessage.getLocale());
			}
		}

		return resultBuilder.build();
	}
}
