package com.e1c.g5rt.server.webflux.support.failures.mapping.internal;

import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorMapping;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ExceptionMapperRegistry;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ExceptionMapping;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.SmartInstantiationAwareBeanPostProcessor;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

/**
 * A {@link ExceptionMapping} specifies how an exception thrown by a request
 * handler should be translated to an error response. For doing that the current
 * post processor extract, validates and registers all {@link ExceptionMapping}s
 * declared as annotations of an exception handler bean.
 */
@Component("ApplicationExceptionMappingBeanPostProcessor")
public class ExceptionMappingBeanPostProcessor implements SmartInstantiationAwareBeanPostProcessor {

  private final ExceptionMapperRegistry exceptionMapper;

  @Autowired
  ExceptionMappingBeanPostProcessor(ExceptionMapperRegistry mapper) {
    this.exceptionMapper = mapper;
  }

  public Object postProcessBeforeInstantiation(Class<?> beanClass, String beanName) {
    // Local and parent annotations MUST NOT be confused.
    for (Class<?> clazz = beanClass; clazz != null; clazz = clazz.getSuperclass()) {
      registerAnnotatedMappings(clazz);
    }
    return null;
  }

  private void registerAnnotatedMappings(Class<?> clazz) {
    ExceptionMapping[] annotations = clazz.getAnnotationsByType(ExceptionMapping.class);

    for (ExceptionMapping mapping: annotations) {
      Class<? extends Throwable> exceptionType = mapping.exceptionType();
      // ResponseStatusException types are refused here because registerErrorCode refuses them too.
      // They must be registered through registerResponseStatusTranslator.
      if (ResponseStatusException.class.isAssignableFrom(exceptionType)) {
        throw new IllegalArgumentException(ExceptionMapping.class.getSimpleName() +
          " can't be used for " + ResponseStatusException.class.getSimpleName() +
          ". Register " + mapping.exceptionType() + " via " +
          ExceptionMapperRegistry.class.getSimpleName()
        );
      } else {
        // Because ErrorMapping.of prefers an existing ErrorCode, the annotation's name and
        // httpStatus only take effect for new codes. A second mapping for the same exception type
        // throws IllegalStateException and fails bean creation.
        exceptionMapper.registerErrorCode(exceptionType,
          ErrorMapping.of(
            mapping.code(),
            mapping.name(),
            mapping.httpStatus()
          )
        );
      }
    }
  }

}
