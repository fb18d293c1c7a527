package com.melnevo.service.framework.authorization;

import com.melnevo.core.permissions.roles.EGlobalPermission;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method (or all methods of a service) that the current user may only call with all of the given
 * global permissions.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface RequiresGlobalPermission {

	/** The global permissions that are all required. */
	EGlobalPermission[] value();
}
