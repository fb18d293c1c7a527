package com.melnevo.service.framework.authorization;

import com.melnevo.core.permissions.roles.EBasicPermission;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method that the current user may only call with all of the given basic permissions on the user
 * named by the path parameter {@link #entityPathParameter()} (basic permission scope of users).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface RequiresUserPermission {

	/** The basic permissions that are all required on the user. */
	EBasicPermission[] value();

	/** Name of the path parameter holding the user name. */
	String entityPathParameter() default "user";
}
