/*
 * Answers every throwable with one fixed ErrorMapping. translate first runs the optional mutator
 * against the exchange, then builds an ErrorBody from the throwable and returns it with the
 * mapping's HTTP status. The body gets an error id only for 5xx mappings, and a localized message
 * only when the resolved text is non-English.
 */
package com.e1c.g5rt.server.webflux.support.failures.mapping.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.exceptions.model.ExceptionErrorId;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.LocalizedString;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorBody;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorMapping;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ExceptionTranslator;

import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import org.springframework.http.ResponseEntity;
import org.springframework.web.server.ServerWebExchange;

class FixedErrorTranslator implements ExceptionTranslator {

  private final ErrorMapping errorCode;
  @Nullable
  private final BiConsumer<ServerWebExchange, Throwable> mutator;

  FixedErrorTranslator(
      ErrorMapping errorCode,
      @Nullable BiConsumer<ServerWebExchange, Throwable> mutator
  ) {
    this.errorCode = errorCode;
    this.mutator = mutator;
  }

  @Nonnull
  @Override
  public ResponseEntity<ErrorBody> translate(Throwable throwable, List<Locale> clientLocales, @Nullable ServerWebExchange exchange) {
    // Runs before the body is built, and is skipped when either the mutator or the exchange is
    // null.
    if ((mutator != null) && (exchange != null)) {
      mutator.accept(exchange, throwable);
    }
    ErrorBody errorBody = buildResponse(throwable, clientLocales);
    return new ResponseEntity<>(errorBody, errorCode.getHttpStatus());
  }

  @Override
  public boolean canTranslate(Throwable throwable) {
    // Ignores the throwable: the result is true only when the mapped status is 5xx, so a NOT_FOUND
    // mapping always answers false.
    return errorCode.getHttpStatus().is5xxServerError();
  }

  @Nonnull
  private ErrorBody buildResponse(Throwable throwable, List<Locale> clientLocales) {
    ErrorBody.ErrorBuilder builder = ErrorBody.builder(errorCode)
      .setCause(throwable)
      .setMessage(throwable.getMessage());

    if (errorCode.getHttpStatus().is5xxServerError()) {
      builder.setErrorId(ExceptionErrorId.generateErrorId());
    }

    LocalizedString result = LocalizedString.resolve(throwable::getLocalizedMessage, clientLocales);
    // The localized text and locale stay null unless the resolved result reports itself as
    // non-English.
    if (result.isNonEnglish()) {
      builder.setLocalizedMessage(result.getText())
        .setLocale(result.getLocale());
    }
    return builder.build();
  }

}
