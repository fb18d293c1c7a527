package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A list of at most a maximum number of elements in a store: appending beyond the maximum drops the oldest elements.
 * The elements are stored in the partition {@value #ELEMENTS_PARTITION} under their 8-byte sequence number, so they
 * are in insertion order; the sequence numbers of the oldest and the next element and the maximum size are stored in
 * the partition {@value #META_PARTITION}. Callers synchronize access, e.g. with a lock of
 * {@link #getWrappedStore()}.
 */
public class RollingListIndex<T> {

	/** The partition of the elements. */
	private static final String ELEMENTS_PARTITION = "elements";

	/** The partition of the bookkeeping values. */
	private static final String META_PARTITION = "meta";

	/** Key of the sequence number of the oldest element. */
	private static final byte[] FIRST_KEY = StringUtils.stringToBytes("first");

	/** Key of the sequence number of the next element. */
	private static final byte[] NEXT_KEY = StringUtils.stringToBytes("next");

	/** Key of the maximum size, if set with {@link #setMaxSize(int)}. */
	private static final byte[] MAX_SIZE_KEY = StringUtils.stringToBytes("max-size");

	/** The store passed to the constructor. */
	private final IStore store;

	/** The partition of the elements. */
	private final IStore elementsStore;

	/** The partition of the bookkeeping values. */
	private final IStore metaStore;

	/** Converts elements to store values and back. */
	private final ISerializer<T, byte[]> serializer;

	/** The maximum size until one is set with {@link #setMaxSize(int)}. */
	private final int defaultMaxSize;

	/** Constructor. */
	public RollingListIndex(IStore store, ISerializer<T, byte[]> serializer, int defaultMaxSize) {
		this.store = store;
		this.elementsStore = new DelegatingPartitionStore(store, ELEMENTS_PARTITION);
		this.metaStore = new DelegatingPartitionStore(store, META_PARTITION);
		this.serializer = serializer;
		this.defaultMaxSize = defaultMaxSize;
	}

	/** Returns the store the index works on. */
	public IStore getWrappedStore() {
		return store;
	}

	/** Appends the elements, then drops the oldest elements beyond the maximum size. */
	public void appendElements(List<T> elements) throws StorageException {
		long next = readLong(NEXT_KEY, 0);
		PairList<byte[], byte[]> entries = new PairList<>(elements.size());
		for (T element : elements) {
			entries.add(ByteArrayUtils.longToByteArray(next), serializer.serialize(element));
			next++;
		}
		elementsStore.put(entries);
		metaStore.put(NEXT_KEY, ByteArrayUtils.longToByteArray(next));
		truncate(readLong(FIRST_KEY, 0), next, getMaxSize());
	}

	/** Returns all elements, oldest first. */
	public List<T> getElements() throws StorageException {
		long next = readLong(NEXT_KEY, 0);
		List<byte[]> keys = new ArrayList<>();
		for (long i = readLong(FIRST_KEY, 0); i < next; i++) {
			keys.add(ByteArrayUtils.longToByteArray(i));
		}
		List<T> elements = new ArrayList<>(keys.size());
		for (byte[] value : elementsStore.get(keys)) {
			elements.add(serializer.deserialize(value));
		}
		return elements;
	}

	/** Removes all elements; the maximum size is kept. */
	public void clear() throws StorageException {
		truncate(readLong(FIRST_KEY, 0), readLong(NEXT_KEY, 0), 0);
	}

	/** Sets the maximum size and drops the oldest elements beyond it. */
	public void setMaxSize(int maxSize) throws StorageException {
		metaStore.put(MAX_SIZE_KEY, ByteArrayUtils.intToByteArray(maxSize));
		truncate(readLong(FIRST_KEY, 0), readLong(NEXT_KEY, 0), maxSize);
	}

	/** Returns the maximum size: the one set with {@link #setMaxSize(int)}, else the default maximum size. */
	public int getMaxSize() throws StorageException {
		byte[] maxSize = metaStore.get(MAX_SIZE_KEY);
		if (maxSize == null) {
			return defaultMaxSize;
		}
		return ByteArrayUtils.byteArrayToInt(maxSize);
	}

	/** Removes the oldest elements of the range [first, next) until at most the given number remain. */
	private void truncate(long first, long next, int maxSize) throws StorageException {
		long newFirst = Math.max(first, next - maxSize);
		if (newFirst == first) {
			return;
		}
		List<byte[]> keys = new ArrayList<>();
		for (long i = first; i < newFirst; i++) {
			keys.add(ByteArrayUtils.longToByteArray(i));
		}
		elementsStore.remove(keys);
		metaStore.put(FIRST_KEY, ByteArrayUtils.longToByteArray(newFirst));
	}

	private long readLong(byte[] key, long defaultValue) throws StorageException {
		byte @Nullable [] value = metaStore.get(key);
		if (value == null) {
			return defaultValue;
		}
		return ByteArrayUtils.byteArrayToLong(value);
	}
}
