package org.solmerio.engine.persistence.cache;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Access to a {@link StorageCacheBase} that serializes all reads and updates of the cache and invalidates it on all
 * nodes: {@link #invalidate(String)} sends a message to the channel of the cache, and every access registered for the
 * channel (on any node sharing the message broker) drops its cached data when it receives it.
 */
public class SynchronizedCacheAccess<T extends StorageCacheBase> {

	/** The cache. */
	private final T cache;

	/** The channel on which invalidations of the cache are sent. */
	private final String channelId;

	/** The broker distributing the invalidations. */
	private final IMessageBroker messageBroker;

	/** Constructor. Registers the cache for invalidation messages on the given channel. */
	public SynchronizedCacheAccess(T cache, String channelId, IMessageBroker messageBroker) {
		this.cache = cache;
		this.channelId = channelId;
		this.messageBroker = messageBroker;
		messageBroker.registerListener(channelId, reason -> cache.invalidateThreadSafe());
	}

	/**
	 * Runs the function on the cache while no other thread reads or updates the cache through this access, and returns
	 * its result. The function may fill the cache with data loaded from the storage.
	 */
	public <R> R getOrUpdate(FunctionWithException<? super T, R, StorageException> function) throws StorageException {
		synchronized (cache) {
			return function.apply(cache);
		}
	}

	/**
	 * Invalidates the cache on this node right away and on all other nodes through a message with the given reason.
	 */
	public void invalidate(String reason) {
		cache.invalidateThreadSafe();
		messageBroker.sendMessage(channelId, reason);
	}

	/** Drops the cached data on this node only. */
	/* package */ void invalidateLocally() {
		cache.invalidateThreadSafe();
	}
}
