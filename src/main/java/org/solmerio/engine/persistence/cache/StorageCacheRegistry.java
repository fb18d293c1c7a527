package org.solmerio.engine.persistence.cache;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Creates {@link StorageCacheProvider}s.
 */
public class StorageCacheRegistry {

	private StorageCacheRegistry() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Creates a provider whose caches are invalidated on all nodes sharing the given broker. */
	public static StorageCacheProvider createCacheProvider(IMessageBroker messageBroker) {
		return new StorageCacheProvider(messageBroker);
	}

	/** Creates a provider whose caches are shared with no other provider and invalidated only locally. */
	public static StorageCacheProvider createStandaloneGlobalCacheProvider() {
		return new StorageCacheProvider(new LocalMessageBroker());
	}

	/** Creates the caches of a single storage system, shared with no other provider and invalidated only locally. */
	public static StorageCacheProvider.StorageSystemCacheProvider createStandaloneCacheProvider() {
		return createStandaloneGlobalCacheProvider().getCacheProvider("standalone");
	}
}
