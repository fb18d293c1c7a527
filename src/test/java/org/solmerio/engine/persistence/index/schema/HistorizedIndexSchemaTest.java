/*
 * Checks an index declared with the historized, encrypted and compressed options from end to end.
 * A schema listing MetaIndex and the test index is saved into a raw in-memory storage system. A
 * ProjectStorageSystem built on that raw system then writes values at timestamps 10 and 20 and
 * reads them back at several points in time. Last, the test opens the underlying store directly
 * and expects its bytes not to deserialize plainly, and expects a checked open under another index
 * class to fail.
 */
package org.solmerio.engine.persistence.index.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Opens an encrypted, historized index through the schema, writes it at two timestamps and reads it at each.
 */
class HistorizedIndexSchemaTest {

	/** Historized test index. */
	@Index(name = "test-historized", options = { EStorageOption.HISTORIZED, EStorageOption.ENCRYPTED,
			EStorageOption.COMPRESSED })
	public static class TestHistorizedIndex implements IProjectIndex {

		// Reached by the test and by read through the index instance that openProjectIndex
		// returns. It is the only state the index holds.
		private final ValueIndex<Long> delegate;

		/** Constructor. */
		public TestHistorizedIndex(IStore store) {
			// Keeps one long value per string key in the store that the storage system passes to
			// this constructor.
			delegate = ValueIndex.forLong(store);
		}
	}

	@Test
	void historizedIndexReadsEachTimestamp() throws StorageException {
		InMemoryStorageSystemProvider provider = new InMemoryStorageSystemProvider();
		StorageCacheProvider.StorageSystemCacheProvider cacheProvider = StorageCacheRegistry
				.createStandaloneCacheProvider();
		IStorageSystem raw = provider.openStorageSystem("project");
		// The schema must be saved into the raw system before the ProjectStorageSystem is built on
		// it, so that openProjectIndex finds the entry and its options.
		IndexSchema.builder().updateProjectEntry(MetaIndex.class).updateProjectEntry(TestHistorizedIndex.class).build()
				.save(raw, cacheProvider.getCacheAccess(IndexSchemaCache.class));
		// It takes the same cache provider the schema was saved with.
		ProjectStorageSystem storageSystem = new ProjectStorageSystem(raw, cacheProvider);

		// Each write opens a fresh index view whose write timestamp yields a commit: 1 at 10, then
		// 2 at 20. Because the view reads the head, the second write builds on the first.
		storageSystem.openProjectIndex(TestHistorizedIndex.class, HistoryAccessOption.readHeadWriteTimestamp(null, 10))
				.delegate.setValue("a", 1L);
		storageSystem.openProjectIndex(TestHistorizedIndex.class, HistoryAccessOption.readHeadWriteTimestamp(null, 20))
				.delegate.setValue("a", 2L);

		// A timestamp read sees the newest value at or before it. Timestamp 5 precedes both
		// commits, so it gives null; 15 falls between them, so it gives 1.
		assertNull(read(storageSystem, HistoryAccessOption.readTimestampUnbranched(5)));
		assertEquals(1L, read(storageSystem, HistoryAccessOption.readTimestampUnbranched(10)));
		assertEquals(1L, read(storageSystem, HistoryAccessOption.readTimestampUnbranched(15)));
		assertEquals(2L, read(storageSystem, HistoryAccessOption.readTimestampUnbranched(20)));
		assertEquals(2L, read(storageSystem, HistoryAccessOption.readHeadUnbranched()));
		// Two writes at distinct timestamps are expected to give exactly two commits.
		assertEquals(2, storageSystem.openBranchingLayer(TestHistorizedIndex.class).getCommitInfos().size());

		// the raw store holds the commits encrypted; reading it without the options fails
		IStore rawStore = raw.openStore("test-historized");
		// Only the first listed key is taken; the assertion below expects its raw bytes to fail
		// plain deserialization.
		byte[] anyKey = StorageUtils.listKeys(rawStore).get(0);
		assertThrows(StorageException.class, () -> StorageUtils.deserialize(rawStore.get(anyKey)));
		// Opening the same store name checked against MetaIndex, instead of the test index, is
		// expected to throw.
		assertThrows(StorageException.class, () -> storageSystem.getSchema().openStoreChecked(MetaIndex.class,
				"test-historized", storageSystem, true, null, null, null));
	}

	/**
	 * Opens a view for the given history option and returns the value of key "a", or null where no
	 * commit at or before that point set it.
	 */
	private static Long read(ProjectStorageSystem storageSystem, HistoryAccessOption option) throws StorageException {
		return storageSystem.openProjectIndex(TestHistorizedIndex.class, option).delegate.getValue("a");
	}
}
