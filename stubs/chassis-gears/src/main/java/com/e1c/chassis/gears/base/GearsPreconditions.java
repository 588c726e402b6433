// Stand-in for the outside module com.e1c.chassis.gears, which no registry serves: a small working replacement (see README.md).
package com.e1c.chassis.gears.base;

/**
 * Argument checks.
 */
public final class GearsPreconditions {

	private GearsPreconditions() {
	}

	/**
	 * Throws an IllegalArgumentException with the given message when the expression is false.
	 */
	public static void checkArgument(boolean expression, String message) {
		if (!expression) {
			throw new IllegalArgumentException(message);
		}
	}
}
