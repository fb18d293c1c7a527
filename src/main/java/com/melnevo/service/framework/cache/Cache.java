package com.melnevo.service.framework.cache;

import com.melnevo.service.framework.cache.etag.IETagContributor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method (or all methods of a service) whose responses clients may cache; {@link CacheControlFeature}
 * sets the {@code Cache-Control} header of its responses, and {@link ETagFilter} the {@code ETag} computed by the
 * {@link #eTagContributors()}, answering 304 when the client already holds the response of that ETag.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface Cache {

	/** How long, in seconds, a client may use a cached response without asking again. */
	int maxAge() default 0;

	/**
	 * The contributors whose fragments together make up the ETag of a response (each class needs a constructor
	 * without parameters); none for responses without ETag.
	 */
	Class<? extends IETagContributor>[] eTagContributors() default {};
}
