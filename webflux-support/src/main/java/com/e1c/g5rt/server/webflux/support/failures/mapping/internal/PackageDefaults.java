package com.e1c.g5rt.server.webflux.support.failures.mapping.internal;

import com.e1c.annotations.ParametersAreNonnullByDefault;

/**
 * Holds the package-wide rule that parameters are non-null unless marked otherwise.
 */
@ParametersAreNonnullByDefault
interface PackageDefaults {
    // Nothing here. This interface only carries the default non-nullability
    // annotation for parameters.
}
