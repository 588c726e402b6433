// Stand-in for the outside module com.e1c.g5i18n, which no registry serves: a small working replacement (see README.md).
package com.e1c.g5.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

/**
 * Creates the implementation of a {@link Localizable} interface.
 */
public final class LocalizableFactory {

	private LocalizableFactory() {
	}

	/**
	 * Each call of the returned object formats its method's text for the current locale: the
	 * {@link RuString} text for Russian, otherwise the text under the method's name in
	 * "&lt;Interface&gt;_&lt;language&gt;.properties" beside the interface, or the Russian text
	 * when there is none.
	 */
	public static <T> T create(Class<T> messages) {
		return messages.cast(Proxy.newProxyInstance(messages.getClassLoader(), new Class<?>[] { messages },
				(proxy, method, args) -> format(messages, method, args)));
	}

	private static String format(Class<?> messages, Method method, Object[] args) throws IOException {
		Locale locale = G5I18nSupplierTemplate.currentLocale();
		String pattern = method.getAnnotation(RuString.class).value();
		if (!"ru".equals(locale.getLanguage())) {
			pattern = texts(messages, locale.getLanguage()).getProperty(method.getName(), pattern);
		}
		return new MessageFormat(pattern, locale).format(args);
	}

	private static Properties texts(Class<?> messages, String language) throws IOException {
		Properties texts = new Properties();
		String name = messages.getName().replace('.', '/') + "_" + language + ".properties";
		try (InputStream in = messages.getModule().getResourceAsStream(name)) {
			if (in != null) {
				texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		}
		return texts;
	}
}
