package com.melnevo.service.framework.versioning;

import com.melnevo.core.migration.EMelnevoVersion;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a service method (or service) that belongs to the public, versioned REST API. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface PublicApi {

	/** The version that introduced the endpoint into the public API. */
	EMelnevoVersion since();

	/** The version that deprecated the endpoint; empty if it is not deprecated. */
	EMelnevoVersion[] deprecatedSince() default {};
}
