package com.e1c.g5rt.server.webflux.support.failures.mapping;

import com.e1c.annotations.ParametersAreNonnullByDefault;

/**
 * Carries ParametersAreNonnullByDefault. The interface declares no members.
 */
@ParametersAreNonnullByDefault
interface NonnullByDefault {

}
