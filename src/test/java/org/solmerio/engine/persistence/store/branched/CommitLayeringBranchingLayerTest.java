/*
 * Drives one scenario through a branching layer built on a raw store, once over an in-memory store
 * and once over a RocksDB store. Main gets writes at timestamps 10 and 20, and then a feature
 * branch is forked from main at 10. The scenario checks that timestamp reads see the newest value
 * at or before the timestamp, and that a branch inherits its parent's history only up to the fork
 * point. It also checks commit states, that writing at an older timestamp is refused, that values
 * can be fetched per commit, and that a rollback moves the head back. Every view comes from
 * layer.openStore, with a HistoryAccessOption naming the branch, the timestamp and the read mode.
 */
package org.solmerio.engine.persistence.store.branched;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.rocksdb.RocksDbStorageSystemProvider;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Tests values written on a branch and read at timestamps and on a child branch, in memory and on disk. */
class CommitLayeringBranchingLayerTest {

	@TempDir
	Path tempDir;

	@Test
	void inMemoryStore() throws StorageException {
		// The in-memory store is handed to the layer directly, without a storage system around it.
		assertBranchingSemantics(new InMemoryStore());
	}

	@Test
	void rocksDbStore() throws StorageException {
		RocksDbStorageSystemProvider provider = new RocksDbStorageSystemProvider(tempDir.toFile(), 8, 1);
		try {
			// The provider is closed in finally, so it is closed even if the scenario fails.
			assertBranchingSemantics(provider.openStorageSystem("sys").openStore("branched"));
		} finally {
			provider.close();
		}
	}

	private static void assertBranchingSemantics(IStore rawStore) throws StorageException {
		IBranchingLayer layer = IBranchingLayer.create(rawStore);
		// Read back at timestamp 15, on the feature branch and through getValues. All of these
		// must return exactly these bytes.
		byte[] longValue = bytes("a value long enough to be deduplicated");

		IStore main10 = layer.openStore(HistoryAccessOption.readHeadWriteTimestamp("main", 10));
		main10.put(bytes("key"), bytes("v10"));
		main10.put(bytes("other"), longValue);
		IStore main20 = layer.openStore(HistoryAccessOption.readHeadWriteTimestamp("main", 20));
		// The write view at 20 reads the head, which still shows v10 from the commit at 10. Only
		// after that does the new commit overwrite key and remove other.
		assertArrayEquals(bytes("v10"), main20.get(bytes("key")));
		main20.put(bytes("key"), bytes("v20"));
		main20.remove(bytes("other"));

		// Reads at a timestamp see the latest value at or before it.
		assertNull(layer.openStore(HistoryAccessOption.readTimestamp("main", 9)).get(bytes("key")));
		// 15 falls between the two commits, so the value committed at 10 is returned.
		assertArrayEquals(bytes("v10"), layer.openStore(HistoryAccessOption.readTimestamp("main", 15)).get(bytes("key")));
		assertArrayEquals(longValue, layer.openStore(HistoryAccessOption.readTimestamp("main", 15)).get(bytes("other")));
		IStore head = layer.openStore(HistoryAccessOption.readHead("main"));
		assertArrayEquals(bytes("v20"), head.get(bytes("key")));
		// The removal at 20 hides other at the head, so only key is listed.
		assertNull(head.get(bytes("other")));
		assertEquals(List.of("key"), keys(head));

		// A branch from main@10 sees main's history up to the branch point only.
		HistoryAccessOption featureWrite = HistoryAccessOption.readHeadWriteTimestamp("feature", 15);
		// Makes main at 10 the parent commit of the new feature branch, so main's changes at 20
		// stay invisible to it. Key therefore reads v10, and other, removed on main only at 20, is
		// still listed.
		featureWrite.setExplicitParentCommit("main", 10);
		IStore feature15 = layer.openStore(featureWrite);
		assertArrayEquals(bytes("v10"), feature15.get(bytes("key")));
		feature15.put(bytes("feature-key"), bytes("f"));
		IStore featureHead = layer.openStore(HistoryAccessOption.readHead("feature"));
		// Feature's own key comes first, then the two inherited ones, in the sorted order that
		// keys() produces.
		assertEquals(List.of("feature-key", "key", "other"), keys(featureHead));
		// Writes on feature do not show on main.
		assertNull(layer.openStore(HistoryAccessOption.readHead("main")).get(bytes("feature-key")));

		// Commit infos, sealing and values over commits.
		assertEquals(ECommitStatus.SEALED, layer.readCommit("main", 10).getStatus());
		assertEquals(ECommitStatus.WRITEABLE, layer.readHeadCommit("main").getStatus());
		// No commit exists at 25, so the newest at or before it is the one at 20.
		assertEquals(20, layer.getNewestCommitBeforeOrAt("main", 25).getTimestamp());
		assertEquals("main", layer.readCommit("feature", 15).getParentCommitBranchAndTimestamp().getFirst());
		// Opening a write view at main's sealed timestamp 10 is expected to throw.
		assertThrows(StorageException.class,
				() -> layer.openStore(HistoryAccessOption.readHeadWriteTimestamp("main", 10)));
		// Values come back in the order of the descriptors. Main at 20 holds a tombstone for the
		// removed key, while feature at 15 still resolves other to the long value through its
		// parent.
		List<byte[]> values = layer.getValues(List.of(new CommitDescriptor("main", 20),
				new CommitDescriptor("feature", 15)), bytes("other"));
		assertTrue(layer.isTombStone(values.get(0)));
		assertArrayEquals(longValue, values.get(1));

		// Rollback removes the newer commit and moves the head back.
		layer.performRollback(Map.of("main", 15L));
		assertEquals(10, layer.readHeadCommit("main").getTimestamp());
		assertArrayEquals(bytes("v10"), layer.openStore(HistoryAccessOption.readHead("main")).get(bytes("key")));
	}

	/**
	 * Decodes keys as UTF-8 and sorts them, so the assertions do not depend on the store's key
	 * order.
	 */
	private static List<String> keys(IStore store) throws StorageException {
		return StorageUtils.listKeys(store).stream().map(key -> new String(key, StandardCharsets.UTF_8)).sorted()
				.toList();
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
