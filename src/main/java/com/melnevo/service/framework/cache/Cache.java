package com.melnevo.service.framework.cache;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method (or all methods of a service) whose responses clients may cache; {@link CacheControlFeature}
 * sets the {@code Cache-Control} header of its responses.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface Cache {

	/** How long, in seconds, a client may use a cached response without asking again. */
	int maxAge() default 0;
}
