// Stand-in for the outside module com.e1c.g5i18n, which no registry serves: a small working replacement (see README.md).
package com.e1c.g5.i18n;

import java.util.Locale;

/**
 * Runs a supplier with a given locale current on this thread.
 */
public final class G5I18nSupplierTemplate {

	private static final ThreadLocal<Locale> CURRENT = new ThreadLocal<>();

	private G5I18nSupplierTemplate() {
	}

	/**
	 * Makes the locale current while the supplier runs, then restores the one before.
	 */
	public static String executeWithLocale(Locale locale, ILocalizedStringSupplier supplier) {
		Locale previous = CURRENT.get();
		CURRENT.set(locale);
		try {
			return supplier.get();
		} finally {
			CURRENT.set(previous);
		}
	}

	/**
	 * The current locale of this thread; English when none is set.
	 */
	static Locale currentLocale() {
		Locale locale = CURRENT.get();
		return locale == null ? Locale.ENGLISH : locale;
	}
}
