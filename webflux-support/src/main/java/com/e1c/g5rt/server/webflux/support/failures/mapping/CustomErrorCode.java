/*
 * Holds an error mapping that is not one of the ErrorCode constants: an arbitrary numeric code, a
 * name and an HTTP status. Instances are created only through the validating static factory,
 * because the constructor is private.
 */
package com.e1c.g5rt.server.webflux.support.failures.mapping;

import com.e1c.annotations.Nonnull;

import java.util.Objects;

import org.springframework.http.HttpStatus;

public final class CustomErrorCode implements ErrorMapping {

  private final int code;
  private final String name;
  @Nonnull
  private final HttpStatus httpStatus;

  @Nonnull
  public static ErrorMapping of(int code, String name, HttpStatus httpStatus) {
    // A null or empty name and a null status are rejected with IllegalArgumentException, but the
    // numeric code is not range-checked, so zero and negative codes are accepted.
    if (name == null || name.isEmpty()) {
      throw new IllegalArgumentException("statusName must not be empty");
    }
    if (httpStatus == null) {
      throw new IllegalArgumentException("httpStatus must not be null");
    }
    return new CustomErrorCode(code, name, httpStatus);
  }

  private CustomErrorCode(int code, String name, HttpStatus httpStatus) {
    this.code = code;
    this.httpStatus = httpStatus;
    this.name = name;
  }

  @Override
  public int getCode() {
    return code;
  }

  @Override
  public int getHttpValue() {
    return httpStatus.value();
  }

  @Nonnull
  @Override
  public HttpStatus getHttpStatus() {
    return httpStatus;
  }

  @Nonnull
  @Override
  public String getName() {
    return name;
  }

  /**
   * Equality and hashing use the code and the status but not the name, so code 600 named "A" and
   * code 600 named "B" with the same status are equal.
   */
  @Override
  public int hashCode() {
    return Objects.hash(code, httpStatus);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if ((o == null) || (getClass() != o.getClass())) {
      return false;
    }
    CustomErrorCode that = (CustomErrorCode) o;
    return (code == that.code) && (httpStatus == that.httpStatus);
  }

  @Override
  public String toString() {
    return code + ":" + name + " (HTTP " + httpStatus + ")";
  }

}
