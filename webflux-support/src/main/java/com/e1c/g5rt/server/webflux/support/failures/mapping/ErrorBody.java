/*
 * Immutable error payload assembled through the nested ErrorBuilder. builder takes an
 * ErrorMapping, the setters fill an optional message, localized message, locale, error id and
 * cause, and build copies the mapping's code and name into the body. The getters expose these
 * values, with the locale exposed only as a language tag. The stored cause lets callers detect a
 * malformed JSON request with isIncorrectJsonPayload before reading getIncorrectJsonMessage.
 */
package com.e1c.g5rt.server.webflux.support.failures.mapping;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Locale;

import org.springframework.core.codec.DecodingException;
import org.springframework.web.server.ServerWebInputException;

/**
 * User-friendly representation of an error response.
 */
public final class ErrorBody {

  @Nonnull
  public static ErrorBuilder builder(ErrorMapping code) {
    return new ErrorBuilder(code);
  }

  /** The status code of the exception. */
  private final int code;
  /**
   * Holds the mapping's name taken at build time, for example NOT_FOUND for ErrorCode.NOT_FOUND.
   */
  private final String status;

  /** The human-readable exception message. */
  private final String message;

  /** The localized exception message. */
  private final String localizedMessage;

  /** The locale of the localized exception message. */
  private final Locale locale;
  /**
   * Stays null unless setErrorId was called on the builder; FixedErrorTranslator sets it only for
   * 5xx mappings.
   */
  private final String errorId;

  /**
   * Kept so that isIncorrectJsonPayload and getIncorrectJsonMessage can inspect its cause chain.
   */
  private final Throwable cause;

  private ErrorBody(
    int code,
    String status,
    @Nullable String message,
    @Nullable String localizedMessage,
    @Nullable Locale locale,
    @Nullable String errorId,
    @Nullable Throwable cause
  ) {
    this.code = code;
    this.status = status;
    this.message = message;
    this.localizedMessage = localizedMessage;
    this.locale = locale;
    this.errorId = errorId;
    this.cause = cause;
  }

  public int getCode() {
    return code;
  }

  @Nonnull
  public String getStatus() {
    return status;
  }

  @Nullable
  public String getMessage() {
    return message;
  }

  @Nullable
  public String getLocalizedMessage() {
    return localizedMessage;
  }

  @Nullable
  public String getLocaleTag() {
    // Locale.US gives "en-US", and a null locale gives null.
    return (locale == null) ? null : locale.toLanguageTag();
  }

  @Nullable
  public String getErrorId() {
    return errorId;
  }

  @Nullable
  public Throwable getCause() {
    return cause;
  }

  /**
   * True only for the exact chain of a ServerWebInputException caused by a DecodingException,
   * which is in turn caused by a JsonProcessingException. A JSON error wrapped at any other depth
   * is not recognised.
   */
  public boolean isIncorrectJsonPayload() {
    return (cause instanceof ServerWebInputException) &&
      (cause.getCause() instanceof DecodingException) &&
      (cause.getCause().getCause() instanceof JsonProcessingException);
  }

  /**
   * Callers must check isIncorrectJsonPayload first, otherwise this throws IllegalStateException.
   * The message returned is the one from the Jackson exception two causes below the stored cause.
   */
  public String getIncorrectJsonMessage() {
    if (!isIncorrectJsonPayload()) {
      throw new IllegalStateException(
        "Method mustn't be used unless isIncorrectJsonPayload returns true."
      );
    }
    return cause.getCause().getCause().getMessage();
  }

  @Override
  public String toString() {
    return "RestErrorResponse{" +
      "code=" + code +
      ", status='" + status + '\'' +
      ", message='" + message + '\'' +
      ", localizedMessage='" + localizedMessage + '\'' +
      ", locale='" + ((locale != null) ? locale.toLanguageTag() : locale) + '\'' +
      ", cause=" + cause +
      '}';
  }

  /**
   * Each setter overwrites the previous value and returns the same builder, so calls can be
   * chained in any order before build.
   */
  public static final class ErrorBuilder {

    private final ErrorMapping code;
    private Throwable cause;
    private String message;
    private String localizedMessage;
    private Locale locale;
    private String errorId;

    /**
     * A null mapping fails here, so build can always read the mapping's code and name.
     */
    private ErrorBuilder(ErrorMapping code) {
      if (code == null) {
        throw new IllegalArgumentException("code cannot be null");
      }
      this.code = code;
    }

    @Nonnull
    public ErrorBuilder setCause(Throwable cause) {
      this.cause = cause;
      return this;
    }

    @Nonnull
    public ErrorBuilder setLocalizedMessage(@Nullable String localizedMessage) {
      this.localizedMessage = localizedMessage;
      return this;
    }

    @Nonnull
    public ErrorBuilder setMessage(String message) {
      this.message = message;
      return this;
    }

    @Nonnull
    public ErrorBuilder setLocale(@Nullable Locale locale) {
      this.locale = locale;
      return this;
    }

    @Nonnull
    public ErrorBuilder setErrorId(@Nullable String errorId) {
      this.errorId = errorId;
      return this;
    }

    @Nonnull
    public ErrorBody build() {
      return new ErrorBody(code.getCode(), code.getName(), message, localizedMessage, locale, errorId, cause);
    }

  }

}
