package com.e1c.g5rt.server.webflux.support.failures.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.http.HttpStatus;

/**
 * An annotation that can be used to register {@link ErrorMapping} to a
 * specific {@link Throwable}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Repeatable(ExceptionMappings.class)
public @interface ExceptionMapping {

  Class<? extends Throwable> exceptionType();

  HttpStatus httpStatus();

  // Matched against the ErrorCode constants by code alone. If one matches, that constant is used
  // and name and httpStatus are ignored.
  int code();

  /**
   * The canonical name of an error code; usually matches {@link Enum#name()},
   * but can be arbitrary.
   *
   * @return the canonical name.
   */
  String name();

}
