package com.melnevo.service.framework.authorization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method (or all methods of a service) that the current user may only call if all the given
 * {@link EComplexPermission complex permissions}, each a combination of several permissions, hold.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface RequiresComplexPermission {

	/** The complex permissions that are all required. */
	EComplexPermission[] value();
}
