/*
 * Keeps a concurrent map from exception class to ExceptionTranslator and resolves incoming
 * throwables against it. Each register method validates its arguments, wraps the code or function
 * in a translator and inserts it with putIfAbsent, so a class stays bound until unregister removes
 * it. translate and canTranslate look up the throwable's own class, then its superclasses below
 * Throwable, and fall back to InternalErrorTranslator. ResponseStatusException types are kept away
 * from the generic register methods and go through registerResponseStatusTranslator, or
 * registerI18nException for localized ones.
 */
package com.e1c.g5rt.server.webflux.support.failures.mapping.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.LocalizedResponseStatusException;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorBody;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorCode;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorMapping;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorTranslationChain;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ExceptionMapperRegistry;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ExceptionTranslator;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebInputException;

@Component("ExceptionMapper")
public class ExceptionMappingRegistry implements ExceptionMapperRegistry, ErrorTranslationChain {

  /**
   * Shared by all instances and used whenever no class in the throwable's hierarchy is registered.
   */
  private static final ExceptionTranslator DEFAULT_TRANSLATOR = new InternalErrorTranslator();
  private static final ExceptionTranslator RESPONSE_STATUS_TRANSLATOR
    = new ResponseStatusExceptionTranslator();

  /**
   * Declared before translators because the map below is built from it during field
   * initialisation. In the other order this field would still be null, and Map.of rejects null
   * values. The translator receives this registry before construction has finished.
   */
  private final ServerWebInputExceptionTranslator serverWebInputTranslator
    = new ServerWebInputExceptionTranslator(this);

  /**
   * Seeded with two entries. ServerWebInputException extends ResponseStatusException, so its exact
   * entry wins for it and its subclasses, while other ResponseStatusException subclasses reach
   * RESPONSE_STATUS_TRANSLATOR through the superclass walk.
   */
  private final ConcurrentHashMap<Class<? extends Throwable>, ExceptionTranslator> translators
    = new ConcurrentHashMap<>(Map.of(
        ResponseStatusException.class, RESPONSE_STATUS_TRANSLATOR,
        ServerWebInputException.class, serverWebInputTranslator
      )
    );

  @Override
  public void registerErrorCode(Class<? extends Throwable> exceptionType, ErrorMapping errorCode) {
    // The null check runs first because ensureNotResponseStatus calls isAssignableFrom, which
    // would throw NullPointerException instead of IllegalArgumentException.
    requireNonNull(exceptionType, "clazz must not be null");
    // Any ResponseStatusException subclass is refused here, including ServerWebInputException;
    // those must use registerResponseStatusTranslator.
    ensureNotResponseStatus(exceptionType);
    requireNonNull(errorCode, "code must not be null");

    putCodeTranslator(exceptionType, errorCode, null);
  }

  @Override
  public void registerErrorCodeWithMutator(
    Class<? extends Throwable> exceptionType,
    ErrorMapping errorCode,
    BiConsumer<ServerWebExchange, Throwable> mutator
  ) {
    requireNonNull(exceptionType, "clazz must not be null");
    ensureNotResponseStatus(exceptionType);
    requireNonNull(errorCode, "code must not be null");
    // A mutator is required here, whereas registerErrorCode passes null.
    requireNonNull(mutator, "mutator must not be null");

    putCodeTranslator(exceptionType, errorCode, mutator);
  }

  @Override
  public void registerTranslator(Class<? extends Throwable> exceptionType, ExceptionTranslator translator) {
    requireNonNull(exceptionType, "clazz must not be null");
    ensureNotResponseStatus(exceptionType);
    requireNonNull(translator, "translator must not be null");

    putTranslator(exceptionType, translator);
  }

  /**
   * Accepts only ResponseStatusException subclasses; the optional errorIdGenerator may be null and
   * is handed to the translator unchanged.
   */
  public void registerResponseStatusTranslator(
    Class<? extends ResponseStatusException> exceptionType,
    ErrorMapping errorCode,
    @Nullable Function<? super ResponseStatusException, String> errorIdGenerator
  ) {
    requireNonNull(exceptionType, "clazz must not be null");
    requireNonNull(errorCode, "code must not be null");
    // Localized subclasses are refused here and must use registerI18nException.
    ensureNotI18n(exceptionType);

    putResponseStatusTranslator(exceptionType, errorCode, errorIdGenerator);
  }

  public void registerI18nException(Class<? extends LocalizedResponseStatusException> exceptionType) {
    requireNonNull(exceptionType, "clazz must not be null");

    putI18nTranslator(exceptionType);
  }

  @Override
  public void unregister(Class<? extends Throwable> exceptionType) {
    requireNonNull(exceptionType, "clazz must not be null");
    // Removes only the exact class, and classes that were never registered are ignored. Seeded
    // entries can be removed too: after unregister(ServerWebInputException.class), such exceptions
    // fall through to the ResponseStatusException translator.
    translators.remove(exceptionType);
  }

  @Nonnull
  @Override
  public ResponseEntity<ErrorBody> translate(Throwable throwable, List<Locale> clientLocales, ServerWebExchange exchange) {
    if (throwable == null) {
      throw new IllegalArgumentException("Exception must not be null");
    }
    if (clientLocales == null) {
      throw new IllegalArgumentException("clientLocales must not be null");
    }
    if (exchange == null) {
      throw new IllegalArgumentException("ServerWebExchange must not be null");
    }
    return findTranslator(throwable).translate(throwable, clientLocales, exchange);
  }

  @Override
  public boolean canTranslate(Throwable throwable) {
    if (throwable == null) {
      throw new IllegalArgumentException("Exception must not be null");
    }
    // The answer comes from the matched translator, or from InternalErrorTranslator as the
    // fallback; a FixedErrorTranslator answers true only for 5xx mappings.
    return findTranslator(throwable).canTranslate(throwable);
  }

  @Nonnull
  private ExceptionTranslator findTranslator(Throwable throwable) {
    // The exact class is checked first, so a registration on the concrete class beats any
    // registration on its ancestors.
    ExceptionTranslator translator = translators.get(throwable.getClass());
    if (translator != null) {
      return translator;
    }
    // Walks superclasses only, never interfaces, and stops before Throwable, so a Throwable entry
    // is never reached this way. For example, with B registered and C extends B, a C is translated
    // by B's translator.
    for (
      Class<?> clazz = throwable.getClass().getSuperclass();
      clazz != null && clazz != Throwable.class;
      clazz = clazz.getSuperclass()
    ) {
      translator = translators.get(clazz);
      if (translator != null) {
        return translator;
      }
    }
    return DEFAULT_TRANSLATOR;
  }

  private void putCodeTranslator(
    Class<? extends Throwable> exceptionType,
    ErrorMapping errorCode,
    @Nullable BiConsumer<ServerWebExchange, Throwable> mutator
  ) {
    ExceptionTranslator translator = new FixedErrorTranslator(errorCode, mutator);
    // putIfAbsent checks and inserts in one atomic step, so two concurrent registrations of the
    // same class cannot both succeed; the later one gets IllegalStateException.
    if (translators.putIfAbsent(exceptionType, translator) != null) {
      throw new IllegalStateException("Class " + exceptionType.getName()
        + " already associated with a translator.");
    }
  }

  private void putResponseStatusTranslator(
    Class<? extends ResponseStatusException> exceptionType,
    ErrorMapping errorCode,
    @Nullable Function<? super ResponseStatusException, String> function
  ) {
    ExceptionTranslator translator = new ResponseStatusExceptionTranslator(errorCode, function);
    if (translators.putIfAbsent(exceptionType, translator) != null) {
      throw new IllegalStateException("Class " + exceptionType.getName()
        + " already associated with a translator.");
    }
  }

  private void putI18nTranslator(
    Class<? extends LocalizedResponseStatusException> exceptionType
  ) {
    // Uses the same no-argument translator type as the seeded ResponseStatusException entry, but
    // as a separate instance.
    ExceptionTranslator translator = new ResponseStatusExceptionTranslator();
    if (translators.putIfAbsent(exceptionType, translator) != null) {
      throw new IllegalStateException("Class " + exceptionType.getName()
        + " already associated with a translator.");
    }
  }

  private void putTranslator(
    Class<? extends Throwable> exceptionType,
    ExceptionTranslator translator
  ) {
    if (translators.putIfAbsent(exceptionType, translator) != null) {
      throw new IllegalStateException("Class " + exceptionType.getName()
        + " already associated with a translator.");
    }
  }

  private static void requireNonNull(Object value, String message) {
    if (value == null) {
      throw new IllegalArgumentException(message);
    }
  }

  private static void ensureNotResponseStatus(Class<? extends Throwable> exceptionType) {
    if (ResponseStatusException.class.isAssignableFrom(exceptionType)) {
      throw new IllegalArgumentException("This method can't be used with " +
        ResponseStatusException.class.getSimpleName() + ". Use another signature.");
    }
  }

  private static void ensureNotI18n(Class<? extends Throwable> exceptionType) {
    if (LocalizedResponseStatusException.class.isAssignableFrom(exceptionType)) {
      throw new IllegalArgumentException(
        "This method can't be used with G5I18NResponseStatusExceptions. Use another signature.");
    }
  }

  /**
   * Maps the listed statuses one to one. CONFLICT gives ABORTED rather than ALREADY_EXISTS, and
   * BAD_REQUEST gives INVALID_ARGUMENT rather than FAILED_PRECONDITION or OUT_OF_RANGE.
   */
  @Nonnull
  static ErrorMapping fromHttpStatus(HttpStatus status) {
    if (status == null) {
      throw new IllegalArgumentException("status must not be null.");
    }
    switch (status) {
      case BAD_REQUEST:
        return ErrorCode.INVALID_ARGUMENT;
      case UNAUTHORIZED:
        return ErrorCode.UNAUTHENTICATED;
      case FORBIDDEN:
        return ErrorCode.PERMISSION_DENIED;
      case NOT_FOUND:
        return ErrorCode.NOT_FOUND;
      case CONFLICT:
        return ErrorCode.ABORTED;
      case TOO_MANY_REQUESTS:
        return ErrorCode.RESOURCE_EXHAUSTED;
      case INTERNAL_SERVER_ERROR:
        return ErrorCode.INTERNAL;
      case NOT_IMPLEMENTED:
        return ErrorCode.UNIMPLEMENTED;
      case SERVICE_UNAVAILABLE:
        return ErrorCode.UNAVAILABLE;
      case GATEWAY_TIMEOUT:
        return ErrorCode.DEADLINE_EXCEEDED;
      // Unlisted statuses fall back by their hundreds class. For 418, 418 / 100 = 4, so it gives
      // INVALID_ARGUMENT; for 502 the result is 5, so it gives INTERNAL. A 3xx status such as 302
      // also ends as INTERNAL.
      default:
        final int value = status.value();
        // Other 4xx statuses are client errors, 5xx statuses are server errors
        if (value / 100 == 4) {
          return ErrorCode.INVALID_ARGUMENT;
        }
        if (value / 100 == 5) {
          return ErrorCode.INTERNAL;
        }
        return ErrorCode.INTERNAL;
    }
  }

}
