/*
 * Populates the exception mapping registry once, after the bean's registry has been injected.
 * Spring's MethodNotAllowedException is mapped as a response-status failure with NOT_FOUND and a
 * localized "method not found" message. Decoding failures map to INVALID_ARGUMENT. The project's
 * own localized exception types are registered so that they carry their own codes and texts.
 */
package com.e1c.g5rt.server.webflux.support.failures.mapping.internal.handlers;

import com.e1c.g5rt.server.webflux.support.failures.exceptions.AbortedException;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.InternalErrorException;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.InvalidArgumentException;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.NotFoundException;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.NotImplementedException;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.UnauthenticatedException;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.UnavailableException;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorCode;
import com.e1c.g5rt.server.webflux.support.failures.mapping.internal.ExceptionMappingRegistry;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.codec.DecodingException;
import org.springframework.stereotype.Component;
import org.springframework.web.server.MethodNotAllowedException;

@Component("http.server.ExceptionMappingRegistrar")
class ExceptionMappingRegistrar implements InitializingBean {

    @Autowired
    private ExceptionMappingRegistry mappingRegistry;

    @Override
    public void afterPropertiesSet() {
        // The lambda ignores the exception and always supplies the same localized message.
        mappingRegistry.registerResponseStatusTranslator(MethodNotAllowedException.class, ErrorCode.NOT_FOUND,
            exception -> IMessageList.Messages.methodNotFound());

        mappingRegistry.registerErrorCode(DecodingException.class,
            ErrorCode.INVALID_ARGUMENT);

        // Each of the seven types is registered without an explicit code; the registry gets it
        // from the type.
        mappingRegistry.registerI18nException(InvalidArgumentException.class);
        mappingRegistry.registerI18nException(UnauthenticatedException.class);
        mappingRegistry.registerI18nException(NotFoundException.class);
        mappingRegistry.registerI18nException(AbortedException.class);
        mappingRegistry.registerI18nException(InternalErrorException.class);
        mappingRegistry.registerI18nException(NotImplementedException.class);
        mappingRegistry.registerI18nException(UnavailableException.class);
    }
}
