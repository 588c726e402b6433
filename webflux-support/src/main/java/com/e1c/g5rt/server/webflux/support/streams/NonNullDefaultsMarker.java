package com.e1c.g5rt.server.webflux.support.streams;

import com.e1c.annotations.ParametersAreNonnullByDefault;

/**
 * Marker interface carrying the package's non-null parameter defaults.
 */
@ParametersAreNonnullByDefault
interface NonNullDefaultsMarker {
}
