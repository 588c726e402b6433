// Stand-in for the outside module com.e1c.g5rt.exceptions, which no registry serves: a small working replacement (see README.md).
package com.e1c.g5rt.exceptions.model;

import java.util.UUID;

/**
 * Identifiers that tie an error response to its log entry.
 */
public final class ExceptionErrorId {

	private ExceptionErrorId() {
	}

	/**
	 * Returns a new unique error id.
	 */
	public static String generateErrorId() {
		return UUID.randomUUID().toString();
	}
}
