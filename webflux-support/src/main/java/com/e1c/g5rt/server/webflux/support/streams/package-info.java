/**
 * Defaults every parameter in this package to non-null unless annotated nullable.
 */
@ParametersAreNonnullByDefault
package com.e1c.g5rt.server.webflux.support.streams;

import com.e1c.annotations.ParametersAreNonnullByDefault;
