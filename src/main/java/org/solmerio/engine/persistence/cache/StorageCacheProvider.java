package org.solmerio.engine.persistence.cache;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.distribution.IMessageBroker;

/**
 * Provides the caches of all storage systems, one {@link StorageSystemCacheProvider} per storage system name. Caches
 * are invalidated across nodes through messages of the {@link IMessageBroker}: each cache has its own channel (see
 * {@link #buildMessageChannelId(String, Class)}), and {@link #invalidateCaches()} reaches all caches of all nodes.
 */
public class StorageCacheProvider {

	/** The channel on which invalidations of all caches are sent. */
	private static final String INVALIDATE_ALL_CHANNEL = "storage-cache/invalidate-all";

	/** The broker distributing invalidations. */
	private final IMessageBroker messageBroker;

	/** The cache providers by storage system name. */
	private final Map<String, StorageSystemCacheProvider> providers = new ConcurrentHashMap<>();

	/** Constructor. */
	/* package */ StorageCacheProvider(IMessageBroker messageBroker) {
		this.messageBroker = messageBroker;
		messageBroker.registerListener(INVALIDATE_ALL_CHANNEL, reason -> invalidateLocally());
	}

	/** Returns the id of the message channel on which the given cache of the given storage system is invalidated. */
	public static String buildMessageChannelId(String storageSystemName, Class<? extends StorageCacheBase> cacheClass) {
		return "storage-cache/" + storageSystemName + "/" + cacheClass.getName();
	}

	/** Returns the provider of the caches of the storage system with the given name. */
	public StorageSystemCacheProvider getCacheProvider(String storageSystemName) {
		return providers.computeIfAbsent(storageSystemName,
				name -> new StorageSystemCacheProvider(name, messageBroker));
	}

	/** Invalidates all caches of all storage systems on all nodes. */
	public void invalidateCaches() {
		invalidateLocally();
		messageBroker.sendMessage(INVALIDATE_ALL_CHANNEL, "all caches invalidated");
	}

	private void invalidateLocally() {
		for (StorageSystemCacheProvider provider : providers.values()) {
			provider.invalidateLocally();
		}
	}

	/**
	 * Provides the caches of one storage system, one instance per cache class. {@link #invalidateCaches()} reaches the
	 * caches of this storage system on all nodes.
	 */
	public static class StorageSystemCacheProvider {

		/** The name of the storage system. */
		private final String storageSystemName;

		/** The broker distributing invalidations. */
		private final IMessageBroker messageBroker;

		/** The accesses by cache class. */
		private final Map<Class<?>, SynchronizedCacheAccess<?>> accesses = new ConcurrentHashMap<>();

		/** Constructor. */
		/* package */ StorageSystemCacheProvider(String storageSystemName, IMessageBroker messageBroker) {
			this.storageSystemName = storageSystemName;
			this.messageBroker = messageBroker;
			messageBroker.registerListener(invalidateAllChannel(), reason -> invalidateLocally());
		}

		/**
		 * Returns the access to the cache of the given class, creating the cache through its no-argument constructor
		 * (which may be non-public) on first use.
		 */
		@SuppressWarnings("unchecked")
		public <T extends StorageCacheBase> SynchronizedCacheAccess<T> getCacheAccess(Class<T> cacheClass) {
			return (SynchronizedCacheAccess<T>) accesses.computeIfAbsent(cacheClass,
					key -> new SynchronizedCacheAccess<>(instantiate(cacheClass),
							buildMessageChannelId(storageSystemName, cacheClass), messageBroker));
		}

		private static <T> T instantiate(Class<T> cacheClass) {
			try {
				Constructor<T> constructor = cacheClass.getDeclaredConstructor();
				constructor.setAccessible(true);
				return constructor.newInstance();
			} catch (NoSuchMethodException | InstantiationException | IllegalAccessException
					| InvocationTargetException e) {
				throw new IllegalStateException("Cannot create cache " + cacheClass.getName(), e);
			}
		}

		/** Returns the name of the storage system of the caches. */
		public String getStorageSystemName() {
			return storageSystemName;
		}

		/** Invalidates all caches of this storage system on all nodes. */
		public void invalidateCaches() {
			invalidateLocally();
			messageBroker.sendMessage(invalidateAllChannel(), "caches of " + storageSystemName + " invalidated");
		}

		/* package */ void invalidateLocally() {
			for (SynchronizedCacheAccess<?> access : accesses.values()) {
				access.invalidateLocally();
			}
		}

		private String invalidateAllChannel() {
			return "storage-cache/" + storageSystemName;
		}
	}
}
