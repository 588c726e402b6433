package com.e1c.g5rt.server.webflux.support.failures.mapping;

import com.e1c.annotations.Nonnull;

import java.util.List;
import java.util.Locale;

import org.springframework.http.ResponseEntity;
import org.springframework.web.server.ServerWebExchange;

/**
 * The lookup side: picks the translator for a throwable's class and delegates to it.
 * ExceptionMappingRegistry also rejects a null exchange. canTranslate does not mean a translator
 * was registered: an unmatched throwable gets the default translator, and the answer comes from
 * that translator.
 */
public interface ErrorTranslationChain {

  /**
   * Translates {@link Throwable} to a {@link ResponseEntity} with a Status Code
   * corresponding for the provided Exception and an HTTP Body in a predefined
   * format. In some cases, i.e. for failed {@link ServerWebInputException} the
   * body will contain detailed information about the validation error. For
   * other exceptions a simple message will be included.
   *
   * @param throwable The {@link Throwable} instance to translate.
   * @param clientLocales The locales provided by the client describing what
   *                      locale is preferable to receive the response localized
   *                      text in.
   * @return The response entity of the response, the status code corresponding
   * to the provided {@link Throwable} and an HTTP body, formatted as a JSON
   * document with some details of the error.
   * @throws IllegalArgumentException   If an exception was null, or clientLocales
   *                                  was null.
   */
  @Nonnull
  ResponseEntity<ErrorBody> translate(Throwable throwable, List<Locale> clientLocales, ServerWebExchange exchange);

  /**
   * Tests if the given {@link Throwable} can be translated via associated
   * {@link ExceptionTranslator}.
   *
   * @param throwable The {@link Throwable} instance to translate.
   * @return {@code true} if the throwable can be processed by a translator.
   *
   * @throws IllegalArgumentException   If an exception was null.
   */
  boolean canTranslate(Throwable throwable);

}
