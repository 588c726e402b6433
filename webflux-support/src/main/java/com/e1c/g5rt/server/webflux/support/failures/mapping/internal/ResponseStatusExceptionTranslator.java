/*
 * Builds error responses from Spring's ResponseStatusException, keeping the exception's HTTP
 * status. translate first copies any headers the exception carries onto the live response, then
 * builds the body. The body's error mapping is chosen in this order: the exception's own code if
 * it is a LocalizedResponseStatusException, then a configured fallback mapping, then a lookup by
 * HTTP status. A localized message comes from the optional resolver function, or else from the
 * exception's own localize method.
 */
package com.e1c.g5rt.server.webflux.support.failures.mapping.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.exceptions.model.ExceptionErrorId;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.LocalizedResponseStatusException;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.LocalizedString;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorBody;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorMapping;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ExceptionTranslator;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;

class ResponseStatusExceptionTranslator
    implements ExceptionTranslator {

    private static final Logger log =
        LoggerFactory.getLogger(ResponseStatusExceptionTranslator.class);

    /**
     * Null when the no-argument constructor is used, in which case resolveMapping falls through to
     * the status lookup.
     */
    private final ErrorMapping fallbackMapping;

    /**
     * When set, it takes precedence over LocalizedResponseStatusException.localize for the
     * localized message.
     */
    @Nullable
    private final Function<? super ResponseStatusException, String> messageResolver;

    ResponseStatusExceptionTranslator(
        ErrorMapping fallbackMapping,
        @Nullable Function<? super ResponseStatusException, String> messageResolver) {

        this.fallbackMapping = fallbackMapping;
        this.messageResolver = messageResolver;
    }

    /**
     * Leaves both fields null, so the mapping comes from the exception when it is localized,
     * otherwise from the HTTP status, and no resolver function is used.
     */
    ResponseStatusExceptionTranslator() {
        this.fallbackMapping = null;
        this.messageResolver = null;
    }

    @Nonnull
    @Override
    public ResponseEntity<ErrorBody> translate(
        Throwable failure,
        List<Locale> languages,
        ServerWebExchange exchange) {

        // Only ResponseStatusException is accepted; any other type is a caller error.
        if (!(failure instanceof ResponseStatusException)) {
            throw new IllegalArgumentException(
                "Exception is not of ResponseStatusException subtype.", failure);
        }

        var responseException = (ResponseStatusException) failure;

        // Headers can only be added before the response is committed. Adding them afterwards fails
        // with IllegalStateException rather than being silently dropped.
        if (!responseException.getResponseHeaders().isEmpty()) {
            if (exchange.getResponse().isCommitted()) {
                throw new IllegalStateException(
                    "Cannot add headers to the committed response",
                    responseException);
            }

            exchange.getResponse().getHeaders()
                .addAll(responseException.getResponseHeaders());
        }

        var body = buildFailure(responseException, languages);
        return new ResponseEntity<>(body, responseException.getStatus());
    }

    @Override
    public boolean canTranslate(Throwable failure) {
        // Takes the same type precondition as translate, then returns true only for 5xx statuses.
        // For example, 503 gives true and 404 gives false.
        if (!(failure instanceof ResponseStatusException)) {
            throw new IllegalArgumentException(
                "Exception is not of ResponseStatusException subtype.", failure);
        }

        return ((ResponseStatusException) failure).getStatus().is5xxServerError();
    }

    @Nonnull
    private ErrorBody buildFailure(
        ResponseStatusException failure,
        List<Locale> languages) {

        // A non-error status such as 200 is still turned into an error body; it is only noted at
        // debug level.
        if (!failure.getStatus().isError()) {
            log.debug("ResponseStatusException with error code not indicating an error",
                failure);
        }

        var resultBuilder = ErrorBody.builder(resolveMapping(failure))
            .setCause(failure)
            .setMessage(failure.getReason());

        // An error id is attached only for server errors. A 500 gets an id, a 400 does not.
        if (failure.getStatus().is5xxServerError()) {
            resultBuilder.setErrorId(
                ExceptionErrorId.generateErrorId());
        }

        // The resolver is wrapped in a supplier so that LocalizedString.resolve can call it under
        // each requested language.
        if (messageResolver != null) {
            var localizedMessage = LocalizedString.resolve(
                () -> messageResolver.apply(failure), languages);

            if (localizedMessage.isNonEnglish()) {
                resultBuilder
                    .setLocalizedMessage(localizedMessage.getText())
                    .setLocale(localizedMessage.getLocale());
            }
        } else if (failure instanceof LocalizedResponseStatusException) {
            var localizedMessage =
                ((LocalizedResponseStatusException) failure).localize(languages);

            if (localizedMessage.isNonEnglish()) {
                resultBuilder
                    .setLocalizedMessage(localizedMessage.getText())
                    .setLocale(localizedMessage.getLocale());
            }
        }

        return resultBuilder.build();
    }

    @Nonnull
    private ErrorMapping resolveMapping(ResponseStatusException failure) {
        // The exception's own code wins over the configured fallback, and the fallback wins over
        // the status lookup.
        if (failure instanceof LocalizedResponseStatusException) {
            return ((LocalizedResponseStatusException) (failure)).getErrorCode();
        }

        if (fallbackMapping != null) {
            return fallbackMapping;
        }

        return ExceptionMappingRegistry.fromHttpStatus(failure.getStatus());
    }
}
