package com.e1c.g5rt.server.webflux.support.failures.mapping;

import com.e1c.annotations.Nonnull;

import org.springframework.http.HttpStatus;

/**
 * gRPC error codes.
 */
public enum ErrorCode implements ErrorMapping {

  /**
   * These numbers are what ErrorMapping.of and annotation mappings match on, so each must stay
   * unique. A custom mapping that reuses one resolves to that constant instead.
   */
  INVALID_ARGUMENT(3, HttpStatus.BAD_REQUEST),                  // 400 BAD_REQUEST

  DEADLINE_EXCEEDED(4, HttpStatus.GATEWAY_TIMEOUT),             // 504 GATEWAY_TIMEOUT

  NOT_FOUND(5, HttpStatus.NOT_FOUND),                           // 404 NOT_FOUND

  /**
   * Shares 409 with ABORTED, and fromHttpStatus maps 409 back to ABORTED. 400 is likewise shared
   * by INVALID_ARGUMENT, FAILED_PRECONDITION and OUT_OF_RANGE.
   */
  ALREADY_EXISTS(6, HttpStatus.CONFLICT),                       // 409 CONFLICT

  PERMISSION_DENIED(7, HttpStatus.FORBIDDEN),                   // 403 FORBIDDEN

  UNAUTHENTICATED(16, HttpStatus.UNAUTHORIZED),                 // 401 UNAUTHORIZED

  RESOURCE_EXHAUSTED(8, HttpStatus.TOO_MANY_REQUESTS),          // 429 TOO_MANY_REQUESTS

  FAILED_PRECONDITION(9, HttpStatus.BAD_REQUEST),               // 400 BAD_REQUEST
  //Note that this error is different from ABORTED and UNAVAILABLE:
  //
  // * Use UNAVAILABLE if the client can retry just the failing call.
  // * Use ABORTED if the client should retry at a higher level (for example,
  // when a client-specified test-and-set fails, indicating the client should
  // restart a read-modify-write sequence).
  // * Use FAILED_PRECONDITION if the client should not retry until the
  // system state has been explicitly fixed. For example, if an "rmdir"
  // fails because the directory is non-empty, FAILED_PRECONDITION should be
  // returned since the client should not retry unless they have first fixed
  // up the directory by deleting files from it.
  // * Use FAILED_PRECONDITION if the client performs conditional REST Get/
  // Update/Delete on a resource and the resource on the server does not
  // match the condition. E.g., conflicting read-modify-write on the same
  // resource.

  ABORTED(10, HttpStatus.CONFLICT),                             // 409 CONFLICT

  OUT_OF_RANGE(11, HttpStatus.BAD_REQUEST),                     // 400 BAD_REQUEST
  // Note that like FAILED_PRECONDITION, this error includes situations where
  // the system state may change iff it is not fixed up first. Use UNIMPLEMENTED
  // to indicate API methods not implemented by the server.

  UNIMPLEMENTED(12, HttpStatus.NOT_IMPLEMENTED),                // 501 NOT_IMPLEMENTED

  INTERNAL(13, HttpStatus.INTERNAL_SERVER_ERROR),               // 500 INTERNAL_SERVER_ERROR

  /**
   * Lies outside the 3 to 16 range of the other constants and shares HTTP 500 with INTERNAL.
   * fromHttpStatus never returns it.
   */
  DB_CONNECTION_ERROR(131, HttpStatus.INTERNAL_SERVER_ERROR),   // 500 INTERNAL_SERVER_ERROR

  UNAVAILABLE(14, HttpStatus.SERVICE_UNAVAILABLE);              // 503 SERVICE_UNAVAILABLE

  private final int code;
  @Nonnull
  private final HttpStatus httpStatus;

  ErrorCode(int code, HttpStatus status) {
    this.code = code;
    this.httpStatus = status;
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
    // The constant name becomes the "status" string of error bodies, so renaming a constant
    // changes the response.
    return name();
  }

}
