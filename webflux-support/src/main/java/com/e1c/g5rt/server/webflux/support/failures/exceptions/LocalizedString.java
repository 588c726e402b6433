/*
 * Pairs a localized text with the locale it was actually rendered in. resolve runs the reason
 * supplier against the acceptable languages, and isNonEnglish then reports whether that locale
 * differs from Locale.ENGLISH.
 */
package com.e1c.g5rt.server.webflux.support.failures.exceptions;

import com.e1c.annotations.Nonnull;
import com.e1c.g5.i18n.G5I18nLocaleTemplate;
import com.e1c.g5.i18n.ILocalizedStringSupplier;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public final class LocalizedString {

	@Nonnull
	public static LocalizedString resolve(ILocalizedStringSupplier localizedReasonSupplier,
			List<Locale> acceptableLanguages) {
		// Serves as an out-parameter: executeWithLocale receives it, and its value afterwards is
		// taken as the locale chosen.
		final AtomicReference<Locale> localeRef = new AtomicReference<>();
		final String localized = G5I18nLocaleTemplate.executeWithLocale(acceptableLanguages, localizedReasonSupplier,
				localeRef);
		return new LocalizedString(localized, localeRef.get());
	}

	private final String text;
	private final Locale locale;

	private LocalizedString(String text, Locale locale) {
		super();
		this.text = text;
		this.locale = locale;
	}

	@Nonnull
	public String getText() {
		return text;
	}

	@Nonnull
	public Locale getLocale() {
		return locale;
	}

	public boolean isNonEnglish() {
		// Exact Locale equality: a text rendered in Locale.US (en_US) counts as non-English here,
		// and so does a null locale.
		return !Locale.ENGLISH.equals(locale);
	}

}
