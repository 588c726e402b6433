// Stand-in for the outside module com.e1c.g5i18n, which no registry serves: a small working replacement (see README.md).
package com.e1c.g5.i18n;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs a supplier with the first supported locale of a client's list.
 */
public final class G5I18nLocaleTemplate {

	private static final Set<String> SUPPORTED_LANGUAGES = Set.of("en", "ru");

	private G5I18nLocaleTemplate() {
	}

	/**
	 * Picks the first acceptable locale whose language is supported, English when there is none,
	 * stores that language in used and runs the supplier with it.
	 */
	public static String executeWithLocale(List<Locale> acceptable, ILocalizedStringSupplier supplier,
			AtomicReference<Locale> used) {
		Locale locale = acceptable.stream()
				.map(Locale::getLanguage)
				.filter(SUPPORTED_LANGUAGES::contains)
				.findFirst()
				.map(Locale::new)
				.orElse(Locale.ENGLISH);
		used.set(locale);
		return G5I18nSupplierTemplate.executeWithLocale(locale, supplier);
	}
}
