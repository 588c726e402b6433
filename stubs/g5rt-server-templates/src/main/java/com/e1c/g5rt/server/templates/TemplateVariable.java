// Stand-in for the outside module com.e1c.g5rt.server.templates, which no registry serves: a small working replacement (see README.md).
package com.e1c.g5rt.server.templates;

/**
 * A variable of a template: each "${name}" in the template is replaced by the value.
 */
public record TemplateVariable(String name, String value) {
}
