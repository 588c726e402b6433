/*
 * Narrows the general Template type to one that the error page renderer can ask for by type.
 */
package com.e1c.g5rt.server.webflux.support.failures.mapping.internal;

import com.e1c.g5rt.server.templates.Template;

public interface ErrorTemplateEngine extends Template {
}
