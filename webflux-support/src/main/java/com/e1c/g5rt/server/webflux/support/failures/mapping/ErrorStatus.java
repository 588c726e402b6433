/*
 * Immutable error description that Jackson writes as the fields code, status, message and locale.
 * Code and status are read from the wrapped ErrorMapping, and NON_NULL leaves a null message or
 * locale out of the JSON.
 */
package com.e1c.g5rt.server.webflux.support.failures.mapping;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Locale;

/**
 * Representation of an error response.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ErrorStatus {

  /** The status code of the exception. */
  private final ErrorMapping errorCode;

  /** The human-readable exception message. */
  private final String message;

  /** The locale of the exception. */
  private final Locale locale;


  public ErrorStatus(ErrorMapping errorCode, String message, Locale locale) {
    this.errorCode = errorCode;
    this.message = message;
    this.locale = locale;
  }

  /**
   * Hidden so the mapping object is not serialized next to the code and name derived from it.
   */
  @JsonIgnore
  public ErrorMapping getErrorCode() {
    return errorCode;
  }

  @JsonGetter("code")
  public int getCode() {
    return errorCode.getCode();
  }

  @JsonGetter("locale")
  public Locale getLocale() {
    return locale;
  }

  @JsonGetter("message")
  public String getMessage() {
    return message;
  }

  @JsonGetter("status")
  public String getStatus() {
    // Yields the mapping's name, for example UNAVAILABLE for ErrorCode.UNAVAILABLE.
    return errorCode.getName();
  }

  @Override
  public String toString() {
    return "ErrorStatus{" +
      "code=" + errorCode +
      ", message='" + message + '\'' +
      ", locale" + locale +
      '}';
  }

}
