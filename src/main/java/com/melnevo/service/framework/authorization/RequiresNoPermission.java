package com.melnevo.service.framework.authorization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method (or all methods of a service) that any logged-in user may call; permissions the method
 * needs are checked by the method itself at runtime.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface RequiresNoPermission {

	/** Which permissions the method checks itself, or why it needs none. */
	String description() default "";
}
