package org.solmerio.engine.persistence.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an index class whose constructor takes, after the store, one {@link SynchronizedCacheAccess} for each of the
 * given cache classes, in the given order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IndexWithCache {

	/** The cache classes whose accesses are passed to the constructor of the index. */
	Class<? extends StorageCacheBase>[] value();
}
