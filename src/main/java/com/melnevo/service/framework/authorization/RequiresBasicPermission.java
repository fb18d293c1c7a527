package com.melnevo.service.framework.authorization;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method that the current user may only call with all of the given basic permissions on one entity
 * of the given scope. The entity's name is taken from the path parameter {@link #entityPathParameter()} or, if that
 * is empty, from the query parameter {@link #entityQueryParameter()}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface RequiresBasicPermission {

	/** The scope (kind of entity) the permissions apply to. */
	EBasicPermissionScope scope();

	/** The basic permissions that are all required on the entity. */
	EBasicPermission[] permissions();

	/** Name of the path parameter holding the entity's name; empty if the entity comes from a query parameter. */
	String entityPathParameter() default "";

	/** Name of the query parameter holding the entity's name; empty if the entity comes from a path parameter. */
	String entityQueryParameter() default "";
}
