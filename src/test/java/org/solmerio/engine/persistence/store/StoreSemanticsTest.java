/*
 * Runs one shared scenario against both the in-memory provider and the RocksDB provider, so both
 * store implementations are held to the same contract. The scenario covers batch put, prefix and
 * range scans in unsigned byte order, ordered batch get, removal by key and by prefix, isolation
 * between stores of one system, and removal of a whole store. A further test closes a RocksDB
 * provider and reopens one on the same directory. It checks that data persists and that storage
 * systems with different names do not share it.
 */
package org.solmerio.engine.persistence.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.persistence.store.rocksdb.RocksDbStorageSystemProvider;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Tests the store semantics the callers rely on, for the memory and the disk store. */
class StoreSemanticsTest {

	/**
	 * JUnit creates a fresh directory for each test, so each RocksDB provider starts empty.
	 */
	@TempDir
	Path tempDir;

	@Test
	void inMemoryStore() throws StorageException {
		assertStoreSemantics(new InMemoryStorageSystemProvider());
	}

	@Test
	void rocksDbStore() throws StorageException {
		// The provider is closed in finally, so it is closed even when an assertion fails.
		RocksDbStorageSystemProvider provider = new RocksDbStorageSystemProvider(tempDir.toFile(), 8, 1);
		try {
			assertStoreSemantics(provider);
		} finally {
			provider.close();
		}
	}

	@Test
	void rocksDbKeepsDataAcrossReopen() throws StorageException {
		File directory = tempDir.toFile();
		RocksDbStorageSystemProvider provider = new RocksDbStorageSystemProvider(directory, 8, 1);
		provider.openStorageSystem("sys").openStore("store").put(bytes("key"), bytes("value"));
		// Closing first means the second provider on the same directory reads what was stored, not
		// what the first provider held open.
		provider.close();

		provider = new RocksDbStorageSystemProvider(directory, 8, 1);
		try {
			IStore store = provider.openStorageSystem("sys").openStore("store");
			assertArrayEquals(bytes("value"), store.get(bytes("key")));
			// The same store name under another system name must not see the key, so system names
			// separate their stores.
			assertNull(provider.openStorageSystem("other").openStore("store").get(bytes("key")));
		} finally {
			provider.close();
		}
	}

	private static void assertStoreSemantics(IStorageSystemProvider provider) throws StorageException {
		IStorageSystem system = provider.openStorageSystem("sys");
		IStore store = system.openStore("store");
		// A second store of the same system also holds key a1. This proves that scans, counts and
		// prefix removals on store stay inside store.
		IStore neighbour = system.openStore("store2");
		neighbour.put(bytes("a1"), bytes("x"));

		PairList<byte[], byte[]> batch = new PairList<>();
		batch.add(bytes("b2"), bytes("4"));
		batch.add(bytes("a2"), bytes("2"));
		// 0xFF sorts after every ASCII character only in unsigned order. As a signed byte it would
		// be -1 and would sort before a1, so the expected order below checks unsigned comparison.
		batch.add(new byte[] { 'a', (byte) 0xFF }, bytes("3"));
		batch.add(bytes("a1"), bytes("1"));
		// Keys go in out of order, so the scan results test the store's ordering rather than
		// insertion order.
		store.put(batch);

		// prefix scan in unsigned byte order, separate from other stores
		assertEquals(List.of("a1=1", "a2=2", "a\u00FF=3"), scan(store, bytes("a")));
		// store holds four keys and neighbour one, although both contain a1.
		assertEquals(4, StorageUtils.keyCount(store));
		assertEquals(1, StorageUtils.keyCount(neighbour));

		// range scan with exclusive end, keys only
		List<String> keys = new ArrayList<>();
		// The start key a2 is included and the end key b2 is excluded. The key-only scan hands
		// null values to the callback, which the concatenation prints as null.
		store.scanKeys(bytes("a2"), bytes("b2"), (key, value) -> keys.add(new String(key, StandardCharsets.ISO_8859_1)
				+ "=" + value));
		assertEquals(List.of("a2=null", "a\u00FF=null"), keys);

		// batch get keeps the order of the keys and yields null for missing ones
		List<byte[]> values = store.get(List.of(bytes("b2"), bytes("zz"), bytes("a1")));
		assertArrayEquals(bytes("4"), values.get(0));
		assertNull(values.get(1));
		assertArrayEquals(bytes("1"), values.get(2));

		store.remove(bytes("a1"));
		assertNull(store.get(bytes("a1")));
		store.removeByPrefix(bytes("a"));
		// An empty prefix matches every key, so this lists the whole store.
		assertEquals(List.of("b2=4"), scan(store, new byte[0]));
		assertArrayEquals(bytes("x"), neighbour.get(bytes("a1")));

		system.removeStore("store2");
		// Reopening a removed store yields an empty store rather than an error.
		assertEquals(0, StorageUtils.keyCount(system.openStore("store2")));
	}

	private static List<String> scan(IStore store, byte[] prefix) throws StorageException {
		List<String> entries = new ArrayList<>();
		store.scan(prefix, (key, value) -> entries.add(new String(key, StandardCharsets.ISO_8859_1) + "="
				+ new String(value, StandardCharsets.ISO_8859_1)));
		return entries;
	}

	private static byte[] bytes(String string) {
		// ISO-8859-1 gives one byte per character, matching how scan decodes keys and values.
		return string.getBytes(StandardCharsets.ISO_8859_1);
	}
}
