package com.melnevo.service.framework.cache;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service (or method) whose requests read the storage through a read cache, because they read the same
 * store entries many times.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface ReadCacheEnabled {

	/**
	 * Maximum store cache size of the read cache of one request (see
	 * {@link org.solmerio.engine.persistence.cache.StorageCacheConfiguration#maximumStoreCacheSize()}); the default is
	 * the one of {@link org.solmerio.engine.persistence.cache.StorageCacheConfiguration#FULL_CACHING}.
	 */
	long maximumStoreCacheSize() default 10_000L;
}
