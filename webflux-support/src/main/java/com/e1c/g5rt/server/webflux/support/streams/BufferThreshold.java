package com.e1c.g5rt.server.webflux.support.streams;

import java.util.function.IntSupplier;

/**
 * Threshold for the number of bytes that should be in the queue before requesting.
 */
public interface BufferThreshold extends IntSupplier {
}
