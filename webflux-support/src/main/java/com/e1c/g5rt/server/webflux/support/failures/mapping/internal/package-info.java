/**
 * Makes every parameter in this package non-null by default, unless annotated.
 */
@ParametersAreNonnullByDefault
package com.e1c.g5rt.server.webflux.support.failures.mapping.internal;

import com.e1c.annotations.ParametersAreNonnullByDefault;
