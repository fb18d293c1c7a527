package com.melnevo.core.runtime.impl.analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StoreBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * An index that allows to store data under several "secondary keys" within a single "virtual" index. Reading
 * operations perform the lookup over all given virtual stores in the order in which they were given.
 * <p>
 * The index has two modes of operation: <br>
 * - It can be opened as virtual store for writing, given its "secondary key". This will prefix all operations of
 * writing or deleting entries with the byte representation of that key and then forward the calls to an underlying
 * physical store. <br>
 * - It can be opened as virtual layered store, given a list of secondary keys. Write and delete operations are not
 * allowed in this mode and reading operations will perform fallback lookups to all writing stores in the order given.
 */
@Index(name = VirtualStoreIndex.INDEX_NAME, options = EStorageOption.COMPRESSED, valueClasses = {
		byte[].class })
public class VirtualStoreIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "virtual-stores";

	/**
	 * Create a virtual store index instance.
	 */
	public VirtualStoreIndex(IStore store) {
		// The wrapped store holds every virtual store's entries, each key prefixed with the 8-byte
		// form of its store ID.
		super(store);
	}

	/**
	 * Opens a new virtual layered store for read operations only. The layers have a fall-through lookup order from begin
	 * of list to end of list.
	 */
	public IStore openVirtualStoreForReading(List<Long> fallbackStoreIds) {
		return new VirtualReadingStore(fallbackStoreIds);
	}

	/**
	 * Opens a new virtual store for write operations, given the "secondary key" of that store.
	 */
	public IStore openVirtualStoreForWriting(long storeId) {
		return new VirtualWritingStore(storeId);
	}

	/**
	 * Discard store data of all stores given by the given IDs.
	 */
	public void discardVirtualStores(Collection<Long> storeIds) throws StorageException {
		for (long storeId : storeIds) {
			// Each virtual store's keys all start with the bytes of its ID, so one prefix removal
			// drops the whole store; an empty collection removes nothing.
			store.removeByPrefix(ByteArrayUtils.longToByteArray(storeId));
		}
	}

	/**
	 * Basic implementation of virtual stores that works by adding a common "secondary key" to all keys.
	 */
	private abstract class VirtualStoreBase extends StoreBase {
		/** The lock prefix to distinguish the different virtual stores in "obtainLock(String name)". */
		private final String lockPrefix;

		/**
		 * Create a virtual store base given the lock prefix.
		 */
		protected VirtualStoreBase(String lockPrefix) {
			this.lockPrefix = lockPrefix;
		}

		/**
		 * Internal helper method to prepend a given ID to a key.
		 */
		protected static byte[] prependId(long id, byte[] key) {
			// Keys become id bytes followed by the caller's key, so the same key in stores 1 and 2
			// maps to two distinct physical keys.
			return ByteArrayUtils.concat(ByteArrayUtils.longToByteArray(id), key);
		}

		public void scan(byte @NonNull [] lowerBound, byte @Nullable [] upperBound, IKeyValueCallback callback)
				throws StorageException {
			// Scanning would cross into other virtual stores' prefixes, so it is rejected
			// outright.
			throw new StorageException("May not perform scanning in a virtual index!");
		}

		public void scanKeys(byte @Nullable [] lowerBound, byte @Nullable [] upperBound, IKeyValueCallback callback)
				throws StorageException {
			throw new StorageException("May not perform scanning in a virtual index!");
		}

		@Override
		public Lock obtainLock(String name) {
			// Prefixing with the store ID keeps same-named locks of different virtual stores
			// apart; "5-" plus "x" gives "5-x".
			return VirtualStoreIndex.this.store.obtainLock(lockPrefix + name);
		}
	}

	/** A virtual store for read operations of several fallback stores. */
	private class VirtualReadingStore extends VirtualStoreBase {
		/** The IDs of all fallback stores, in lookup order. */
		private final List<Long> ids;

		/**
		 * Create a virtual reading store.
		 */
		private VirtualReadingStore(List<Long> ids) {
			// The list must not be empty, since the first ID is read here and names the lock
			// prefix; a reading store thus shares locks with the writing store of its first ID.
			super(ids.get(0) + "-");
			this.ids = ids;
		}

		@Override
		public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
			// All layers are fetched in one batch call, then the first non-null value in list
			// order wins, so earlier IDs shadow later ones.
			List<byte[]> values = VirtualStoreIndex.this.store.get(CollectionUtils.map(ids, id -> prependId(id, key)));
			// A key absent from every layer is an error, not a null result, despite the nullable
			// return type.
			return values.stream().filter(Objects::nonNull).findFirst()
					.orElseThrow(() -> new StorageException("May not read non-existing values from a virtual index!"));
		}

		@Override
		public List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException {
			// Keys are expanded key-major: for keys k0,k1 and ids a,b the list is a+k0, b+k0,
			// a+k1, b+k1; the index arithmetic below relies on this order.
			List<byte[]> expandedKeys = new ArrayList<>();
			for (byte[] key : keys) {
				for (long id : ids) {
					expandedKeys.add(prependId(id, key));
				}
			}

			List<byte[]> expandedValues = VirtualStoreIndex.this.store.get(expandedKeys);

			// Find first non-null entry from (1, ..., n)
			List<byte[]> result = new ArrayList<>(keys.size());
			for (int i = 0; i < keys.size(); i++) {
				byte[] value = null;
				for (int j = 0; j < ids.size() && value == null; j++) {
					// With 3 ids, key i's layer j sits at i*3+j, e.g. key 2 layer 1 at index 7.
					value = expandedValues.get(i * ids.size() + j);
				}
				if (value == null) {
					// One missing key fails the whole batch; no partial results are returned.
					throw new StorageException("May not read non-existing values from a virtual index!");
				}
				result.add(value);
			}
			return result;
		}

		@Override
		public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
			// Reading stores reject every mutation, so layered data can only be changed through a
			// writing store.
			throw new StorageException("May not write data into a virtual store opened for reading!");
		}

		@Override
		public void remove(byte @NonNull [] key) throws StorageException {
			throw new StorageException("May not write data into a virtual store opened for reading!");
		}
	}

	/** A virtual store for write operations within a single store. */
	private class VirtualWritingStore extends VirtualStoreBase {

		/** The ID of this virtual store. */
		private final long id;

		/**
		 * Create a virtual writing store.
		 */
		private VirtualWritingStore(long id) {
			// The lock prefix matches the one a reading store uses when this ID is first in its
			// list.
			super(id + "-");
			this.id = id;
		}

		@Override
		public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
			// Writing stores never read, so values are only visible through a reading store.
			throw new StorageException("May not read data from a virtual index opened for writing!");
		}

		@Override
		public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
			VirtualStoreIndex.this.store.put(prependId(id, key), value);
		}

		@Override
		public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
			// Only keys get the ID prefix; values pass through unchanged.
			VirtualStoreIndex.this.store.put(keysValues.mapFirst(key -> prependId(id, key)));
		}

		@Override
		public void remove(byte @NonNull [] key) throws StorageException {
			VirtualStoreIndex.this.store.remove(prependId(id, key));
		}

		public void remove(List<byte @NonNull []> keys) throws StorageException {
			VirtualStoreIndex.this.store.remove(CollectionUtils.map(keys, key -> prependId(id, key)));
		}

		public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
			// Prefix removal of a whole virtual store goes through discardVirtualStores instead.
			throw new StorageException("May not remove by prefix from a virtual index opened for writing!");
		}
	}
}
