/*
 * Jackson module, registered as a Spring bean, that installs the ErrorBody serializer. The
 * serializer gets the instance properties so it can decide whether stack traces are shown. The
 * module is named after this class's simple name.
 */
package com.e1c.g5rt.server.webflux.support.failures.mapping.internal;

import com.e1c.chassis.app.instance.api.IInstanceProperties;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorBody;
import com.fasterxml.jackson.databind.module.SimpleModule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.NestedRuntimeException;
import org.springframework.stereotype.Component;

@Component("RestErrorResponseModule")
public class RestErrorResponseModule extends SimpleModule {

    @Autowired
    public RestErrorResponseModule(IInstanceProperties properties) {
        super(RestErrorResponseModule.class.getSimpleName());

        addSerializer(ErrorBody.class, new RestErrorResponseSerializer(properties));

        // The annotations declared on INestedRuntimeExceptionMixIn are applied to
        // NestedRuntimeException whenever Jackson serializes one.
        setMixInAnnotation(NestedRuntimeException.class, INestedRuntimeExceptionMixIn.class);
    }
}
