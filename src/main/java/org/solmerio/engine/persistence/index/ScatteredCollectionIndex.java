package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Index storing a collection of elements per key, scattered over several store entries of at most a batch size of
 * elements each, so that large collections do not end up in single huge values. The entries of a key are stored under
 * the key followed by the 4-byte number of the entry (starting at 0); each entry is a list of elements, see
 * {@link ISerializer#forList(ISerializer)}. A stored collection always has entry 0, even if it is empty.
 */
public class ScatteredCollectionIndex<T> implements IStorageKeyTranslatingIndex {

	/** Length of the entry number appended to the keys. */
	private static final int ENTRY_NUMBER_LENGTH = Integer.BYTES;

	/** The underlying store. */
	private final IStore store;

	/** Converts the elements of an entry to a store value and back. */
	private final ISerializer<List<T>, byte[]> entrySerializer;

	/** The maximum number of elements per entry. */
	private final int batchSize;

	/** Constructor. */
	public ScatteredCollectionIndex(IStore store, ISerializer<T, byte[]> elementSerializer, int batchSize) {
		this.store = store;
		this.entrySerializer = ISerializer.forList(elementSerializer);
		this.batchSize = batchSize;
	}

	/** Creates an index with the given element serializer and at most the batch size of elements per entry. */
	public static <T> ScatteredCollectionIndex<T> of(IStore store, ISerializer<T, byte[]> elementSerializer,
			int batchSize) {
		return new ScatteredCollectionIndex<>(store, elementSerializer, batchSize);
	}

	/** Creates an index storing its elements with Java serialization. */
	public static <T> ScatteredCollectionIndex<T> forSerializable(IStore store, int batchSize) {
		return new ScatteredCollectionIndex<>(store, ISerializer.forSerializable(), batchSize);
	}

	/** Returns the store of the index if it is of the given class, else <code>null</code>. */
	public <S extends IStore> @Nullable S getWrappedStore(Class<S> storeClass) {
		if (storeClass.isInstance(store)) {
			return storeClass.cast(store);
		}
		return null;
	}

	/** Returns the elements stored for the key, in insertion order, or nothing if no collection is stored. */
	public Optional<List<T>> get(byte[] key) throws StorageException {
		List<byte[]> values = loadEntries(key);
		if (values.isEmpty()) {
			return Optional.empty();
		}
		List<T> elements = new ArrayList<>();
		for (byte[] value : values) {
			elements.addAll(entrySerializer.deserialize(value));
		}
		return Optional.of(elements);
	}

	/** Replaces the collection stored for the key with the elements. */
	public void put(byte[] key, Collection<T> elements) throws StorageException {
		int oldEntryCount = loadEntries(key).size();
		int newEntryCount = writeEntries(key, 0, new ArrayList<>(elements));
		removeEntries(key, newEntryCount, oldEntryCount);
	}

	/** Appends the elements to the collection stored for the key, creating it if there is none. */
	public void addElements(byte[] key, Collection<T> elements) throws StorageException {
		List<byte[]> values = loadEntries(key);
		if (values.isEmpty()) {
			put(key, elements);
			return;
		}
		int lastEntryNumber = values.size() - 1;
		List<T> lastEntryAndNewElements = new ArrayList<>(entrySerializer.deserialize(values.get(lastEntryNumber)));
		lastEntryAndNewElements.addAll(elements);
		writeEntries(key, lastEntryNumber, lastEntryAndNewElements);
	}

	/** Removes the collection stored for the key. */
	public void remove(byte[] key) throws StorageException {
		removeEntries(key, 0, loadEntries(key).size());
	}

	/** Removes all collections of the index. */
	public void clear() throws StorageException {
		store.removeByPrefix(new byte[0]);
	}

	/** Returns the keys of all stored collections, in key order. */
	public List<byte[]> listKeys() throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		for (byte[] storeKey : StorageUtils.listKeys(store)) {
			if (getEntryNumber(storeKey) == 0) {
				keys.add(toPublicKey(storeKey));
			}
		}
		return keys;
	}

	/** Translates the store keys of the entries to the keys of their collections. */
	@Override
	public Set<StorageKey> resolveToPublicKeys(Collection<StorageKey> keys) throws IllegalArgumentException {
		Set<StorageKey> result = new HashSet<>();
		for (StorageKey key : keys) {
			if (key.getKey().length < ENTRY_NUMBER_LENGTH) {
				throw new IllegalArgumentException("The key '" + key + "' is not a key of this index");
			}
			result.add(new StorageKey(toPublicKey(key.getKey())));
		}
		return result;
	}

	/** Loads the stored values of the entries of the key, in the order of their numbers. */
	private List<byte[]> loadEntries(byte[] key) throws StorageException {
		List<byte[]> values = new ArrayList<>();
		byte[] value = store.get(createStoreKey(key, 0));
		while (value != null) {
			values.add(value);
			value = store.get(createStoreKey(key, values.size()));
		}
		return values;
	}

	/**
	 * Writes the elements in entries of at most the batch size, starting with the given entry number. Returns the
	 * number after the last written entry.
	 */
	private int writeEntries(byte[] key, int firstEntryNumber, List<T> elements) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		int entryNumber = firstEntryNumber;
		int start = 0;
		do {
			List<T> batch = elements.subList(start, Math.min(start + batchSize, elements.size()));
			entries.add(createStoreKey(key, entryNumber), entrySerializer.serialize(batch));
			entryNumber++;
			start += batchSize;
		} while (start < elements.size());
		store.put(entries);
		return entryNumber;
	}

	/** Removes the entries of the key with numbers from the first (inclusive) to the end (exclusive). */
	private void removeEntries(byte[] key, int firstEntryNumber, int endEntryNumber) throws StorageException {
		List<byte[]> storeKeys = new ArrayList<>();
		for (int i = firstEntryNumber; i < endEntryNumber; i++) {
			storeKeys.add(createStoreKey(key, i));
		}
		store.remove(storeKeys);
	}

	private static byte[] createStoreKey(byte[] key, int entryNumber) {
		return ByteArrayUtils.concat(key, ByteArrayUtils.intToByteArray(entryNumber));
	}

	private static int getEntryNumber(byte[] storeKey) {
		return ByteArrayUtils.getIntFromByteArray(storeKey, storeKey.length - ENTRY_NUMBER_LENGTH);
	}

	private static byte[] toPublicKey(byte[] storeKey) {
		return Arrays.copyOf(storeKey, storeKey.length - ENTRY_NUMBER_LENGTH);
	}
}
