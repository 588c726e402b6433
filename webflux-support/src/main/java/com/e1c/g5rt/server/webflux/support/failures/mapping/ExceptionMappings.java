package com.e1c.g5rt.server.webflux.support.failures.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation should never be used directly. You should use instead
 * {@link ExceptionMapping} as exception mappings are Java 8 repeatable
 * annotations.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ExceptionMappings {

  // The container type used when ExceptionMapping appears more than once on a type.
  // getAnnotationsByType unwraps it.
  ExceptionMapping[] value();

}
