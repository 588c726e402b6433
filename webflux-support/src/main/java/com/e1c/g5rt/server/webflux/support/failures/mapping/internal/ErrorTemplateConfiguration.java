/*
 * Spring configuration that publishes one ErrorTemplateEngine bean: a ResourceErrorTemplateLookup
 * over templates that Templates.fromClasspath loads from the folder in TEMPLATES_PATH.
 */
package com.e1c.g5rt.server.webflux.support.failures.mapping.internal;

import com.e1c.g5rt.server.templates.Templates;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("http.server.ErrorTemplateSpringConfiguration")
public class ErrorTemplateConfiguration {

  private static final String TEMPLATES_PATH = "com/e1c/g5rt/server/webflux/support/failures/templates";

  @Bean("http.server.ErrorTemplatesProvider")
  public ErrorTemplateEngine errorTemplateLookup() {
    return new ResourceErrorTemplateLookup(
      Templates.fromClasspath(ErrorTemplateConfiguration.class, TEMPLATES_PATH)
    );
  }

}
