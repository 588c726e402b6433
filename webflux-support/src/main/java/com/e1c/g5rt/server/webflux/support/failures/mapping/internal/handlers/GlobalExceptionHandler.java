/*
 * Controller advice that catches every Throwable thrown from a controller and re-signals it
 * wrapped in HandledException. The error WebExceptionHandler can then recognise and unwrap it
 * before translation.
 */
package com.e1c.g5rt.server.webflux.support.failures.mapping.internal.handlers;

import com.e1c.annotations.Nonnull;

import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component("http.server.GlobalExceptionHandler")
@RestControllerAdvice
class GlobalExceptionHandler {

    @ExceptionHandler(Throwable.class)
    @Nonnull
    public Mono<Void> handleAll(ServerWebExchange exchange, Throwable e) {
        return Mono.error(new HandledException(e));
    }
}
