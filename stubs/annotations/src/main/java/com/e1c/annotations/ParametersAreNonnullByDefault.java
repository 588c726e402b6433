// Stand-in for the outside module com.e1c.annotations, which no registry serves: a small working replacement (see README.md).
package com.e1c.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Parameters in the annotated scope are non-null unless annotated otherwise.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface ParametersAreNonnullByDefault {
}
