package org.solmerio.engine.persistence.store.readcache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemBase;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Storage system caching the values read by {@link IStore#get(byte[])} per store, up to a maximum number of entries per
 * store. All stores of the same name share one cache, and writes through them update it, so the cache stays valid as
 * long as the stores are only written through this storage system.
 */
public class ReadCachingStorageSystem extends DelegatingStorageSystemBase {

	/** The maximum number of cached values per store. */
	private final int maximumStoreCacheSize;

	/** The caches by store name; a missing value is cached as empty. */
	private final Map<String, Cache<ByteBuffer, Optional<byte[]>>> caches = new ConcurrentHashMap<>();

	/** Constructor. */
	public ReadCachingStorageSystem(IStorageSystem delegateStorageSystem, int maximumStoreCacheSize) {
		super(delegateStorageSystem);
		this.maximumStoreCacheSize = maximumStoreCacheSize;
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String name) throws StorageException {
		Cache<ByteBuffer, Optional<byte[]>> cache = caches.computeIfAbsent(name,
				storeName -> CacheBuilder.newBuilder().maximumSize(maximumStoreCacheSize).build());
		return new ReadCachingStore(super.openStore(name), cache);
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String storeName) throws StorageException {
		super.removeStore(storeName);
		caches.remove(storeName);
	}

	/** Store answering single-key reads from the cache and keeping the cache in line with its writes. */
	private static class ReadCachingStore extends DelegatingStore {

		/** The cache of this store's values. */
		private final Cache<ByteBuffer, Optional<byte[]>> cache;

		/** Constructor. */
		private ReadCachingStore(IStore store, Cache<ByteBuffer, Optional<byte[]>> cache) {
			super(store);
			this.cache = cache;
		}

		/** {@inheritDoc} */
		@Override
		public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
			ByteBuffer cacheKey = ByteBuffer.wrap(key.clone());
			Optional<byte[]> cached = cache.getIfPresent(cacheKey);
			if (cached == null) {
				cached = Optional.ofNullable(store.get(key));
				cache.put(cacheKey, cached);
			}
			return cached.map(byte[]::clone).orElse(null);
		}

		/** {@inheritDoc} */
		@Override
		public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
			store.put(key, value);
			cache.invalidate(ByteBuffer.wrap(key));
		}

		/** {@inheritDoc} */
		@Override
		public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
			store.put(keysValues);
			for (int i = 0; i < keysValues.size(); i++) {
				cache.invalidate(ByteBuffer.wrap(keysValues.getFirst(i)));
			}
		}

		/** {@inheritDoc} */
		@Override
		public void remove(byte @NonNull [] key) throws StorageException {
			store.remove(key);
			cache.invalidate(ByteBuffer.wrap(key));
		}

		/** {@inheritDoc} */
		@Override
		public void remove(List<byte @NonNull []> keys) throws StorageException {
			store.remove(keys);
			for (byte[] key : keys) {
				cache.invalidate(ByteBuffer.wrap(key));
			}
		}

		/** {@inheritDoc} */
		@Override
		public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
			store.removeByPrefix(prefix);
			cache.invalidateAll();
		}
	}
}
