package com.e1c.g5rt.server.webflux.support.failures.mapping;

import java.util.function.BiConsumer;

import org.springframework.web.server.ServerWebExchange;

/**
 * The registration side of exception translation. Each Throwable class holds at most one
 * translator. In ExceptionMappingRegistry a lookup walks superclasses, so registering a parent
 * class also covers unregistered subclasses. ResponseStatusException types are refused by all
 * three methods here and need that class's own registerResponseStatusTranslator.
 */
public interface ExceptionMapperRegistry {

  /**
   * Registers a {@link Throwable} class that will be mapped to the provided
   * errorCode.
   *
   * @param exceptionType   The expected {@link Throwable} subclass to register.
   *                        Using {@link Throwable} itself as a class is not
   *                        supported.
   * @param errorCode       An error code that should be returned on an instance
   *                        of the registered {@link Throwable}.
   * @throws IllegalStateException For the {@link Throwable} subclass that
   *                               has already been registered.
   */
  void registerErrorCode(Class<? extends Throwable> exceptionType, ErrorMapping errorCode);

  /**
   * Registers a {@link Throwable} class that will be mapped to the provided
   * errorCode. On a translation, modifies an associated {@link ServerHttpResponse}.
   * This method can be useful when you need to send some additional data in the
   * response, i.e. Retry-After header.
   *
   * @param exceptionType   The expected {@link Throwable} subclass to register.
   *                        Using {@link Throwable} itself as a class is not
   *                        supported.
   * @param errorCode       An error code that should be returned on an instance
   *                        of the registered {@link Throwable}.
   * @param mutator         A function that may modify an associated
   *                        {@link ServerHttpResponse} object of current request.
   *                        This function will be called with the thrown
   *                        {@link Throwable} as arguments.
   * @throws IllegalStateException For the {@link Throwable} subclass that
   *                               has already been registered.
   */
  void registerErrorCodeWithMutator(
    Class<? extends Throwable> exceptionType,
    ErrorMapping errorCode,
    BiConsumer<ServerWebExchange, Throwable> mutator
  );

  /**
   * Allows to plug a custom handler into the {@link ExceptionTranslator}
   * implementation.
   *
   * @param exceptionType   The expected {@link Throwable} subclass to register.
   *                        Using {@link Throwable} itself as a class is not
   *                        supported.
   * @param translator      An exception translator that should be used when an
   *                        instance of the registered {@link Throwable} is
   *                        encountered.
   * @throws IllegalStateException For the {@link Throwable} subclass that
   *                               has already been registered.
   */
  void registerTranslator(Class<? extends Throwable> exceptionType, ExceptionTranslator translator);

  /**
   * In ExceptionMappingRegistry, removing an unregistered class has no effect. Afterwards,
   * instances fall back to a superclass translator or to the default one.
   */
  void unregister(Class<? extends Throwable> exceptionType);

}
