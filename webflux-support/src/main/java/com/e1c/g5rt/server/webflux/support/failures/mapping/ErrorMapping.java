/*
 * Shared contract for error codes, each made of a number, a name and an HTTP status.
 */
package com.e1c.g5rt.server.webflux.support.failures.mapping;

import com.e1c.annotations.Nonnull;

import java.util.EnumSet;

import org.springframework.http.HttpStatus;

public interface ErrorMapping {

  /**
   * The name and status are used only when no ErrorCode constant has this number, so of(5, "X",
   * I_AM_A_TEAPOT) returns ErrorCode.NOT_FOUND.
   */
  static ErrorMapping of(int code, String name, HttpStatus httpStatus) {
    return EnumSet.allOf(ErrorCode.class)
      .stream()
      .map(errorCode -> (ErrorMapping) errorCode)
      .filter(errorCode -> errorCode.getCode() == code)
      .findAny()
      .orElseGet(() -> CustomErrorCode.of(code, name, httpStatus));
  }

  int getCode();

  @Nonnull
  String getName();

  int getHttpValue();

  @Nonnull
  HttpStatus getHttpStatus();

}
