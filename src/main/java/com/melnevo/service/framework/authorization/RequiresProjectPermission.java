package com.melnevo.service.framework.authorization;

import com.melnevo.core.permissions.roles.EProjectPermission;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method (or all methods of a service) that the current user may only call with all of the given
 * permissions on the project named in the request path.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface RequiresProjectPermission {

	/** The project permissions that are all required. */
	EProjectPermission[] value();
}
