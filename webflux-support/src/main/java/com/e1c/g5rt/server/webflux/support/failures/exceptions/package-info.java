/**
 * Parameters throughout this package count as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.e1c.g5rt.server.webflux.support.failures.exceptions;

import com.e1c.annotations.ParametersAreNonnullByDefault;
