// Stand-in for the outside module com.e1c.g5i18n, which no registry serves: a small working replacement (see README.md).
package com.e1c.g5.i18n;

/**
 * Supplies a text in the locale that is current on this thread.
 */
@FunctionalInterface
public interface ILocalizedStringSupplier {

	String get();
}
