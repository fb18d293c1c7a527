/*
 * Checks the store wrappers and cache invalidation on in-memory stores: partitioned, string-keyed,
 * compressing and abbreviating stores each read back what they wrote. The cache part builds two
 * providers on one local broker, the way two nodes share a broker. It then checks that an
 * invalidation reaches only caches of the named partition, and that invalidating all caches
 * reaches every partition on the other provider as well.
 */
package org.solmerio.engine.persistence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.base.StoreWithAbbreviationSupport;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.string.StringUtils;

/** Tests the store utilities and cache invalidation the callers rely on. */
class PersistenceUtilTest {

	/** Cache counting its invalidations. */
	static class CountingCache extends StorageCacheBase {

		/**
		 * The count is read back through getOrUpdate, so each assertion sees how many
		 * invalidations reached this cache instance.
		 */
		int invalidations;

		/**
		 * Only counts and keeps no data, so a test can tell how many invalidation messages
		 * arrived.
		 */
		@Override
		public synchronized void invalidateThreadSafe() {
			invalidations++;
		}
	}

	@Test
	void convenientStoreUsesUtf8KeysAndSeparatesPartitions() throws Exception {
		InMemoryStore raw = new InMemoryStore();
		// Both partitions share one raw store, and "s" is a prefix of "sessionEntry", so keys must
		// not leak from one partition into the other through the prefix.
		ConvenientStore first = new ConvenientStore(new DelegatingPartitionStore(raw, "s"));
		ConvenientStore second = new ConvenientStore(new DelegatingPartitionStore(raw, "sessionEntry"));
		first.putWithString("a~1", new byte[] { 1 });
		second.putWithString("a~2", new byte[] { 2 });
		assertArrayEquals(new byte[] { 1 }, first.getWithString("a~1"));
		// The key written through the second partition is not visible in the first.
		assertNull(first.getWithString("a~2"));
		assertEquals(1, first.getEntriesStartingWith("").size());
		// getFirst(0) is the key of the first matching entry, which is the string key put through
		// this partition.
		assertEquals("a~1", StringUtils.bytesToString(first.getEntriesStartingWith("a").getFirst(0)));
		first.removeWithStrings(List.of("a~1"));
		// Removing the only entry empties this partition, while the other partition keeps its
		// entry.
		assertEquals(0, first.getEntriesStartingWith("").size());
		assertEquals(1, second.getEntriesStartingWith("").size());
	}

	@Test
	void compressingStoreRoundTripsValues() throws Exception {
		InMemoryStore raw = new InMemoryStore();
		CompressingStore store = new CompressingStore(raw);
		byte[] value = StringUtils.stringToBytes("x".repeat(1000));
		store.put(new byte[] { 1 }, value);
		assertArrayEquals(value, store.get(new byte[] { 1 }));
		// 1000 repeated characters are stored in fewer raw bytes than the value, which shows the
		// store compresses instead of copying.
		assertEquals(true, raw.get(new byte[] { 1 }).length < value.length);
	}

	@Test
	void abbreviationsAreStableAndRangeQueriesMustBeEnabled() throws Exception {
		InMemoryStorageSystem storageSystem = new InMemoryStorageSystem();
		// A second abbreviator on the same storage system resolves the id, so the mapping lives in
		// the storage system and not in one abbreviator instance.
		int id = new StorageStringAbbreviator(storageSystem).abbreviate("path");
		assertEquals("path", new StorageStringAbbreviator(storageSystem).unabbreviate(id));
		ConvenientStore store = new ConvenientStore(new StoreWithAbbreviationSupport(new InMemoryStore(),
				new StorageStringAbbreviator(storageSystem)));
		assertEquals(id, store.getAbbreviator().abbreviate("path"));
		// Prefix queries fail with IllegalStateException until range queries are enabled, after
		// which the empty store returns no entries.
		assertThrows(IllegalStateException.class, () -> store.getEntriesStartingWith(""));
		store.setAllowRangeQueries(true);
		assertEquals(0, store.getEntriesStartingWith("").size());
	}

	@Test
	void cacheInvalidationReachesAllProvidersOfTheBroker() throws Exception {
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageCacheProvider node1 = StorageCacheRegistry.createCacheProvider(broker);
		StorageCacheProvider node2 = StorageCacheRegistry.createCacheProvider(broker);
		SynchronizedCacheAccess<CountingCache> access1 = node1.getCacheProvider("p").getCacheAccess(CountingCache.class);
		SynchronizedCacheAccess<CountingCache> access2 = node2.getCacheProvider("p").getCacheAccess(CountingCache.class);
		SynchronizedCacheAccess<CountingCache> other = node2.getCacheProvider("q").getCacheAccess(CountingCache.class);
		// An invalidation of partition p on node1 reaches the p cache of node2 through the broker,
		// but not the q cache.
		access1.invalidate("changed");
		assertEquals(1, (int) access2.<Integer> getOrUpdate(cache -> cache.invalidations));
		assertEquals(0, (int) other.<Integer> getOrUpdate(cache -> cache.invalidations));
		// Invalidating all caches of node1 reaches every partition on node2, including q.
		node1.invalidateCaches();
		assertEquals(1, (int) other.<Integer> getOrUpdate(cache -> cache.invalidations));
	}
}
