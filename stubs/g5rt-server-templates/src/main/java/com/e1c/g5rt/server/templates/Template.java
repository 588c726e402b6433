// Stand-in for the outside module com.e1c.g5rt.server.templates, which no registry serves: a small working replacement (see README.md).
package com.e1c.g5rt.server.templates;

/**
 * A source of named templates.
 */
@FunctionalInterface
public interface Template {

	/**
	 * Returns the template of that name; an unknown name throws IllegalArgumentException.
	 */
	ResolvedTemplate loadTemplate(String templateName);
}
