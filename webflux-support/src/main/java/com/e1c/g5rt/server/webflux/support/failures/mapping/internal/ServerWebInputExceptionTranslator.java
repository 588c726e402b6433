/*
 * Translates ServerWebInputException by looking through it for a value-conversion failure. When
 * the cause is a TypeMismatchException whose own cause is a ConversionFailedException, the
 * innermost cause is handed back to the shared translation chain. That lets, for example, an
 * exception thrown by a converter be mapped by its own rules. Every other case goes to a
 * response-status translator that maps by HTTP status.
 */
package com.e1c.g5rt.server.webflux.support.failures.mapping.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorBody;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorTranslationChain;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ExceptionTranslator;

import java.util.List;
import java.util.Locale;

import org.springframework.beans.TypeMismatchException;
import org.springframework.core.convert.ConversionFailedException;
import org.springframework.http.ResponseEntity;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebInputException;

public class ServerWebInputExceptionTranslator implements ExceptionTranslator {

    /**
     * Built with the no-argument constructor, so it maps by HTTP status without a fallback mapping
     * or message resolver. It is shared by all instances.
     */
    private static final ExceptionTranslator fallbackTranslator =
        new ResponseStatusExceptionTranslator();

    /**
     * Shared chain that receives the unwrapped conversion cause, giving it the same treatment as a
     * top-level failure.
     */
    private final ErrorTranslationChain delegate;

    public ServerWebInputExceptionTranslator(ErrorTranslationChain delegate) {
        this.delegate = delegate;
    }

    @Nonnull
    @Override
    public ResponseEntity<ErrorBody> translate(
        Throwable failure,
        List<Locale> languages,
        ServerWebExchange exchange) {

        // The type check must pass before the cause chain is inspected.
        requireServerWebInput(failure);

        var error =
            failure.getCause();

        if (error instanceof TypeMismatchException) {
            var cause =
                error.getCause();

            if (cause instanceof ConversionFailedException) {
                // Passes the cause of ConversionFailedException, skipping both wrapper layers.
                return delegate.translate(cause.getCause(), languages, exchange);
            }
        }

        // Used when the cause chain does not match the expected three levels.
        return fallbackTranslator.translate(failure, languages, exchange);
    }

    /**
     * Must follow the same unwrapping as translate so that canTranslate and translate agree on the same
     * exception.
     */
    @Override
    public boolean canTranslate(Throwable failure) {
        requireServerWebInput(failure);

        var error =
            failure.getCause();

        if (error instanceof TypeMismatchException) {
            var cause =
                error.getCause();

            if (cause instanceof ConversionFailedException) {
                return delegate.canTranslate(cause.getCause());
            }
        }

        return fallbackTranslator.canTranslate(failure);
    }

    /**
     * Throws IllegalArgumentException naming the actual class when given anything other than
     * ServerWebInputException.
     */
    private static void requireServerWebInput(Throwable failure) {
        if (!(failure instanceof ServerWebInputException)) {
            throw new IllegalArgumentException(
                "ServerWebInputExceptionTranslator can only work with ServerWebInputException"
                + " but "
                + failure.getClass().getName()
                + " is provided", failure);
        }
    }
}
