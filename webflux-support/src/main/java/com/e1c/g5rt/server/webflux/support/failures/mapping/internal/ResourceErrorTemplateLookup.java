/*
 * Adapts a Template to ErrorTemplateEngine: each loadTemplate call passes the name straight to the
 * wrapped templates and returns their result unchanged.
 */
package com.e1c.g5rt.server.webflux.support.failures.mapping.internal;

import com.e1c.g5rt.server.templates.ResolvedTemplate;
import com.e1c.g5rt.server.templates.Template;

public class ResourceErrorTemplateLookup implements ErrorTemplateEngine {

  private final Template templates;

  public ResourceErrorTemplateLookup(Template templates) {
    this.templates = templates;
  }

  @Override
  public ResolvedTemplate loadTemplate(String templateName) {
    return templates.loadTemplate(templateName);
  }

}
