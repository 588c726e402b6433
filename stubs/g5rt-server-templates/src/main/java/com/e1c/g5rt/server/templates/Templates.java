// Stand-in for the outside module com.e1c.g5rt.server.templates, which no registry serves: a small working replacement (see README.md).
package com.e1c.g5rt.server.templates;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Template sources.
 */
public final class Templates {

	private Templates() {
	}

	/**
	 * Reads templates, as UTF-8 text, from the given resource folder of the anchor's module.
	 */
	public static Template fromClasspath(Class<?> anchor, String folder) {
		return templateName -> {
			String path = folder + "/" + templateName;
			try (InputStream in = anchor.getModule().getResourceAsStream(path)) {
				if (in == null) {
					throw new IllegalArgumentException("Template not found: " + path);
				}
				return new ResolvedTemplate(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		};
	}
}
