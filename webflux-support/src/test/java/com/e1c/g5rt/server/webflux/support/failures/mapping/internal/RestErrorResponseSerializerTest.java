/*
 * Tests the JSON written by RestErrorResponseModule for ErrorBody: the "error" wrapper and its
 * fields, the typed entries in "details", and the stack detail that only appears when the supplied
 * flag allows it.
 */
package com.e1c.g5rt.server.webflux.support.failures.mapping.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorBody;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorCode;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.core.codec.DecodingException;
import org.springframework.web.server.ServerWebInputException;

class RestErrorResponseSerializerTest {

  /**
   * The module takes a supplier for the show-details flag, so each call builds a fresh mapper with
   * that flag fixed.
   */
  private static String write(boolean showDetails, ErrorBody body) throws Exception {
    return new ObjectMapper().registerModule(new RestErrorResponseModule(() -> showDetails)).writeValueAsString(body);
  }

  @Test
  void bodyHasItsShapeAndLocalizedDetail() throws Exception {
    // With no error id the "error-id" key is left out, and an empty details array is still
    // written; NOT_FOUND is written as code 5.
    assertEquals("{\"error\":{\"code\":5,\"status\":\"NOT_FOUND\",\"message\":\"gone\",\"details\":[]}}",
      write(false, ErrorBody.builder(ErrorCode.NOT_FOUND).setMessage("gone").build()));

    // A localized message and locale become a "LocalizedMessage" detail holding the locale tag and
    // that text, and INTERNAL is written as code 13.
    ErrorBody russian = ErrorBody.builder(ErrorCode.INTERNAL).setMessage("failed").setErrorId("id-1")
      .setLocalizedMessage("сбой").setLocale(new Locale("ru")).build();
    assertEquals("{\"error\":{\"code\":13,\"status\":\"INTERNAL\",\"message\":\"failed\",\"error-id\":\"id-1\","
      + "\"details\":[{\"@type\":\"LocalizedMessage\",\"locale\":\"ru\",\"message\":\"сбой\"}]}}",
      write(false, russian));
  }

  @Test
  void incorrectJsonPayloadAndStackDetails() throws Exception {
    // The JsonParseException sits two causes below the ServerWebInputException, and the serializer
    // still finds it for the "IncorrectJsonPayload" detail.
    ServerWebInputException failure = new ServerWebInputException("Failed to read HTTP message", null,
      new DecodingException("JSON decoding error", new JsonParseException(null, "Unexpected end-of-input")));
    ErrorBody body = ErrorBody.builder(ErrorCode.INVALID_ARGUMENT).setCause(failure).build();

    // With the flag false no "Stack" detail is written; with it true the detail starts with the
    // failure's fully qualified class name.
    String hidden = write(false, body);
    assertTrue(hidden.contains("{\"@type\":\"IncorrectJsonPayload\",\"message\":\"Unexpected end-of-input"), hidden);
    assertFalse(hidden.contains("Stack"), hidden);
    assertTrue(write(true, body).contains("{\"@type\":\"Stack\",\"stack\":\"org.springframework.web.server."
      + "ServerWebInputException"));
  }

}
