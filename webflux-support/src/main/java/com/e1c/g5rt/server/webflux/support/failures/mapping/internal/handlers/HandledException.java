/*
 * Marks a failure already seen by the controller advice. The original is held in its own field,
 * not as the cause.
 */
package com.e1c.g5rt.server.webflux.support.failures.mapping.internal.handlers;

class HandledException extends RuntimeException {

    private final Throwable wrapped;

    HandledException(Throwable cause) {
        this.wrapped = cause;
    }

    Throwable getWrapped() {
        return wrapped;
    }
}
