// Stand-in for the outside module com.e1c.chassis.app.instance.api, which no registry serves: a small working replacement (see README.md).
package com.e1c.chassis.app.instance.api;

/**
 * Settings of the application instance; the hosting application supplies the implementation.
 */
public interface IInstanceProperties {

	/**
	 * Whether failure details, such as stack traces, may be shown to the user.
	 */
	boolean showFailureDetailsToUser();
}
