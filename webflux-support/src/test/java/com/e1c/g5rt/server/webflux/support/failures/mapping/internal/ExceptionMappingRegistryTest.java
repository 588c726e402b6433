/*
 * Tests ExceptionMappingRegistry through its public calls: lookup along the class hierarchy,
 * refusal of duplicate or wrong-kind registrations, mutators and response-status translators with
 * localization, mapping HTTP statuses back to error codes, unwrapping of conversion failures, and
 * registration from @ExceptionMapping annotations by ExceptionMappingBeanPostProcessor. Under
 * JUnit's default per-method lifecycle each test gets its own registry and exchange, so
 * registrations never leak between tests.
 */
package com.e1c.g5rt.server.webflux.support.failures.mapping.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.server.webflux.support.failures.exceptions.NotFoundException;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorBody;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorCode;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorMapping;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ExceptionMapping;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.beans.TypeMismatchException;
import org.springframework.core.convert.ConversionFailedException;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebInputException;

class ExceptionMappingRegistryTest {

  private final ExceptionMappingRegistry registry = new ExceptionMappingRegistry();
  /**
   * A plain GET on "/" is enough, because the tests only need a response whose headers a mutator
   * can change.
   */
  private final MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/"));

  /**
   * Passes an empty locale list, so these results show the translation with no localization.
   */
  private ResponseEntity<ErrorBody> translate(Throwable failure) {
    return registry.translate(failure, List.of(), exchange);
  }

  /**
   * NumberFormatException extends IllegalArgumentException, which extends RuntimeException, so the
   * nearest registered ancestor decides its status until that ancestor is unregistered.
   */
  @Test
  void lookupTakesExactClassThenNearestSuperclassThenInternalDefault() {
    registry.registerErrorCode(RuntimeException.class, ErrorCode.NOT_FOUND);
    registry.registerErrorCode(IllegalArgumentException.class, ErrorCode.INVALID_ARGUMENT);

    assertEquals(HttpStatus.BAD_REQUEST, translate(new IllegalArgumentException("x")).getStatusCode());
    // No mapping exists for NumberFormatException itself, so IllegalArgumentException's
    // INVALID_ARGUMENT gives 400, and the body keeps the exception's own message.
    ResponseEntity<ErrorBody> nearest = translate(new NumberFormatException("bad number"));
    assertEquals(HttpStatus.BAD_REQUEST, nearest.getStatusCode());
    assertEquals("bad number", nearest.getBody().getMessage());
    // An INVALID_ARGUMENT body carries no error id, unlike the INTERNAL and UNAVAILABLE bodies
    // below.
    assertNull(nearest.getBody().getErrorId());
    // canTranslate reports false for NumberFormatException even though translate handles it
    // through its superclass, while plain Exception below reports true.
    assertFalse(registry.canTranslate(new NumberFormatException()));

    // Exception has no registered ancestor, so it falls to the internal default: 500, status
    // "INTERNAL", a fixed message that hides "hidden", and a generated error id.
    ResponseEntity<ErrorBody> fallback = translate(new Exception("hidden"));
    assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, fallback.getStatusCode());
    assertEquals("INTERNAL", fallback.getBody().getStatus());
    assertEquals("Internal server error. Contact the administrator.", fallback.getBody().getMessage());
    assertNotNull(fallback.getBody().getErrorId());
    assertTrue(registry.canTranslate(new Exception()));

    // Without IllegalArgumentException the next registered ancestor is RuntimeException, so the
    // same exception now maps to 404.
    registry.unregister(IllegalArgumentException.class);
    assertEquals(HttpStatus.NOT_FOUND, translate(new NumberFormatException()).getStatusCode());
  }

  /**
   * Each exception class takes one registration of any kind, and some kinds are refused for some
   * exception types no matter what is already registered.
   */
  @Test
  void registrationsAreRefusedTwiceAndForTheWrongKind() {
    registry.registerErrorCode(IllegalStateException.class, ErrorCode.ABORTED);
    // A class already registered by error code cannot get a translator as well, and this is
    // reported as IllegalStateException, not IllegalArgumentException.
    assertThrows(IllegalStateException.class,
      () -> registry.registerTranslator(IllegalStateException.class, new InternalErrorTranslator()));
    // ServerWebInputException and ResponseStatusException are refused for error-code, mutator and
    // translator registration with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
      () -> registry.registerErrorCode(ServerWebInputException.class, ErrorCode.ABORTED));
    assertThrows(IllegalArgumentException.class,
      () -> registry.registerErrorCodeWithMutator(ResponseStatusException.class, ErrorCode.ABORTED, (e, t) -> { }));
    assertThrows(IllegalArgumentException.class,
      () -> registry.registerTranslator(ResponseStatusException.class, new InternalErrorTranslator()));
    // registerResponseStatusTranslator refuses NotFoundException, while registerI18nException
    // accepts it once and refuses the second call.
    assertThrows(IllegalArgumentException.class,
      () -> registry.registerResponseStatusTranslator(NotFoundException.class, ErrorCode.NOT_FOUND, null));
    registry.registerI18nException(NotFoundException.class);
    assertThrows(IllegalStateException.class, () -> registry.registerI18nException(NotFoundException.class));
  }

  /**
   * The mutator gets the exchange and the failure, so it can change the live response while the
   * registry builds the body.
   */
  @Test
  void mutatorRunsOnTheExchangeAndResponseStatusTranslatorLocalizes() {
    registry.registerErrorCodeWithMutator(IllegalStateException.class, ErrorCode.UNAVAILABLE,
      (ex, failure) -> ex.getResponse().getHeaders().add("Retry-After", "5"));
    ResponseEntity<ErrorBody> entity = translate(new IllegalStateException("later"));
    // UNAVAILABLE maps to 503, and unlike INVALID_ARGUMENT its body gets an error id.
    assertEquals(HttpStatus.SERVICE_UNAVAILABLE, entity.getStatusCode());
    assertEquals("5", exchange.getResponse().getHeaders().getFirst("Retry-After"));
    assertNotNull(entity.getBody().getErrorId());

    // For a ResponseStatusException the HTTP status comes from the exception (GONE, 410), while
    // the status name comes from the given ErrorCode.
    registry.registerResponseStatusTranslator(GoneException.class, ErrorCode.NOT_FOUND, failure -> "пропал");
    // With locale ru-RU the body keeps the reason "gone" as message, adds the function's text as
    // localized message, and records only the language tag "ru".
    ResponseEntity<ErrorBody> gone = registry.translate(new GoneException(),
      List.of(Locale.forLanguageTag("ru-RU")), exchange);
    assertEquals(HttpStatus.GONE, gone.getStatusCode());
    assertEquals("NOT_FOUND", gone.getBody().getStatus());
    assertEquals("gone", gone.getBody().getMessage());
    assertEquals("пропал", gone.getBody().getLocalizedMessage());
    assertEquals("ru", gone.getBody().getLocaleTag());
  }

  /**
   * A ResponseStatusException subclass with a fixed 410 status and reason "gone", used to show the
   * status is taken from the exception.
   */
  static class GoneException extends ResponseStatusException {
    GoneException() {
      super(HttpStatus.GONE, "gone");
    }
  }

  /**
   * 409 maps to ABORTED, 504 to DEADLINE_EXCEEDED and 422 to INVALID_ARGUMENT, while 502 and the
   * redirect 302 both fall back to INTERNAL.
   */
  @Test
  void httpStatusesMapBackToErrorCodes() {
    assertEquals(ErrorCode.ABORTED, ExceptionMappingRegistry.fromHttpStatus(HttpStatus.CONFLICT));
    assertEquals(ErrorCode.DEADLINE_EXCEEDED, ExceptionMappingRegistry.fromHttpStatus(HttpStatus.GATEWAY_TIMEOUT));
    assertEquals(ErrorCode.INVALID_ARGUMENT, ExceptionMappingRegistry.fromHttpStatus(HttpStatus.UNPROCESSABLE_ENTITY));
    assertEquals(ErrorCode.INTERNAL, ExceptionMappingRegistry.fromHttpStatus(HttpStatus.BAD_GATEWAY));
    assertEquals(ErrorCode.INTERNAL, ExceptionMappingRegistry.fromHttpStatus(HttpStatus.FOUND));
  }

  /**
   * The chain ServerWebInputException, TypeMismatchException, ConversionFailedException,
   * NumberFormatException is unwrapped, so the innermost cause's custom mapping decides the
   * response.
   */
  @Test
  void conversionFailureIsUnwrappedToItsCause() {
    // A custom mapping with code 100, name "QUOTA" and status 429; the assertions below see these
    // values.
    registry.registerErrorCode(NumberFormatException.class, ErrorMapping.of(100, "QUOTA", HttpStatus.TOO_MANY_REQUESTS));
    ConversionFailedException conversion = new ConversionFailedException(TypeDescriptor.valueOf(String.class),
      TypeDescriptor.valueOf(Integer.class), "abc", new NumberFormatException("abc"));
    ServerWebInputException unwrapped = new ServerWebInputException("Type mismatch.", null,
      new TypeMismatchException("abc", Integer.class, conversion));

    ResponseEntity<ErrorBody> entity = translate(unwrapped);
    assertEquals(HttpStatus.TOO_MANY_REQUESTS, entity.getStatusCode());
    assertEquals(100, entity.getBody().getCode());
    // canTranslate looks at the wrapper only, so it reports false even though translate succeeds
    // through the unwrapped cause.
    assertFalse(registry.canTranslate(unwrapped));

    // Without the ConversionFailedException layer no unwrapping happens, so the
    // ServerWebInputException gets its own INVALID_ARGUMENT result despite the
    // NumberFormatException mapping.
    ServerWebInputException plain = new ServerWebInputException("Type mismatch.", null,
      new TypeMismatchException("abc", Integer.class, new NumberFormatException("abc")));
    assertEquals("INVALID_ARGUMENT", translate(plain).getBody().getStatus());
  }

  /**
   * Holds two repeated mappings: code 100 is a custom code, and code 3 is an existing ErrorCode
   * whose given name and status the registry ignores.
   */
  @ExceptionMapping(exceptionType = IllegalStateException.class, code = 100, name = "QUOTA_EXCEEDED",
    httpStatus = HttpStatus.TOO_MANY_REQUESTS)
  @ExceptionMapping(exceptionType = NumberFormatException.class, code = 3, name = "OTHER",
    httpStatus = HttpStatus.I_AM_A_TEAPOT)
  static class Mapped {
  }

  @ExceptionMapping(exceptionType = NotFoundException.class, code = 5, name = "NOT_FOUND",
    httpStatus = HttpStatus.NOT_FOUND)
  static class MappedStatus {
  }

  @Test
  void annotationMappingsAreRegisteredAndValidated() {
    ExceptionMappingBeanPostProcessor processor = new ExceptionMappingBeanPostProcessor(registry);
    processor.postProcessBeforeInstantiation(Mapped.class, "mapped");

    ErrorBody custom = translate(new IllegalStateException()).getBody();
    assertEquals(100, custom.getCode());
    assertEquals("QUOTA_EXCEEDED", custom.getStatus());
    assertEquals(HttpStatus.TOO_MANY_REQUESTS, translate(new IllegalStateException()).getStatusCode());
    // A known code takes the ErrorCode constant, whatever name and status the annotation gives.
    assertEquals(HttpStatus.BAD_REQUEST, translate(new NumberFormatException()).getStatusCode());
    assertEquals("INVALID_ARGUMENT", translate(new NumberFormatException()).getBody().getStatus());

    assertThrows(IllegalArgumentException.class,
      () -> processor.postProcessBeforeInstantiation(MappedStatus.class, "status"));
    // ErrorMapping.of checks its arguments itself: an empty name or a null HTTP status is refused
    // with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> ErrorMapping.of(101, "", HttpStatus.BAD_REQUEST));
    assertThrows(IllegalArgumentException.class, () -> ErrorMapping.of(101, "NAME", null));
  }

}
