/*
 * Jackson mix-in that excludes getMostSpecificCause from serialized output.
 */
package com.e1c.g5rt.server.webflux.support.failures.mapping.internal;

import com.fasterxml.jackson.annotation.JsonIgnore;

public interface INestedRuntimeExceptionMixIn {

  @JsonIgnore
  Throwable getMostSpecificCause();

}
