// Stand-in for the outside module com.e1c.g5rt.server.templates, which no registry serves: a small working replacement (see README.md).
package com.e1c.g5rt.server.templates;

import java.util.List;

/**
 * The text of one template, ready to be rendered.
 */
public final class ResolvedTemplate {

	private final String text;

	ResolvedTemplate(String text) {
		this.text = text;
	}

	/**
	 * Returns the text with each "${name}" replaced by that variable's HTML-escaped value.
	 */
	public String render(List<TemplateVariable> variables) {
		String result = text;
		for (TemplateVariable variable : variables) {
			result = result.replace("${" + variable.name() + "}", escapeHtml(variable.value()));
		}
		return result;
	}

	private static String escapeHtml(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
