package com.e1c.g5rt.server.webflux.support.failures.mapping;

import com.e1c.annotations.Nonnull;

import java.util.List;
import java.util.Locale;

import org.springframework.http.ResponseEntity;
import org.springframework.web.server.ServerWebExchange;

/**
 * One strategy per registered Throwable class. canTranslate does not gate translate:
 * FixedErrorTranslator answers true only for 5xx mappings but still translates any throwable.
 */
public interface ExceptionTranslator {

  /**
   * Translates {@link Throwable} to a {@link ResponseEntity} with a Status Code
   * corresponding for the provided Exception.
   *
   * @param throwable The {@link Throwable} instance to translate.
   * @return The response entity of the response, the status code corresponding
   * to the provided {@link Throwable} and an HTTP body, formatted as a JSON
   * document with some details of the error.
   */
  @Nonnull
  ResponseEntity<ErrorBody> translate(
    Throwable throwable,
    List<Locale> clientLocales,
    ServerWebExchange exchange
  );

  /**
   * Tests if the given {@link Throwable} can be translated with a current
   * translator.
   *
   * @param throwable The {@link Throwable} instance to translate.
   * @return {@code true} if the throwable can be processed by a translator.
   *
   * @implNote The method never throws.
   */
  boolean canTranslate(Throwable throwable);

}
