package com.melnevo.core.utils;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A buffer typical writes to a store to reduce the number of transactions of that store.
 *
 * <p>Calls to {@link #add} are cached until they are flushed to a store by {@link #flush}.
 * Additionally, to prevent the buffer from becoming too large, the buffer automatically calls {@link
 * #flush} on its own, if its buffered data became too large.
 */
public class StoreWriteBuffer {

	/**
	 * The maximum size of the buffer in MB. If the buffer becomes larger on any add, it will be immediately written to
	 * its store.
	 */
	private static final int MAXIMUM_SIZE_IN_MEGA_BYTES = 512;

	/**
	 * Entries are kept in the order they were added and are written together in one put.
	 */
	private final PairList<byte[], byte[]> buffer = new PairList<>();

	private final IStore store;

	public StoreWriteBuffer(IStore store) {
		this.store = store;
	}

	/**
	 * Adds a key value pair to this buffer, which will not be written to the store immediately but only once the buffer
	 * is large enough to be flushed or as soon as the buffer is explicitly flushed by calling {@link #flush()}.
	 */
	public void add(byte[] key, byte[] value) throws StorageException {
		buffer.add(key, value);
		checkSizeAndFlushIfNecessary();
	}

	private void checkSizeAndFlushIfNecessary() throws StorageException {
		// Integer division rounds down, so the buffer must exceed 513 MB of values before the
		// threshold is crossed; key sizes are not counted.
		int totalValuesSizeInMegaBytes = buffer.stream().map(ImmutablePair::getSecond)
				.mapToInt(value -> value.length).sum() / RamUtils.BYTES_PER_MEGABYTE;
		if (totalValuesSizeInMegaBytes > MAXIMUM_SIZE_IN_MEGA_BYTES) {
			flush();
		}
	}

	/** Stores all cached updates in the store. */
	public void flush() throws StorageException {
		if (buffer.isEmpty()) {
			return;
		}
		// The buffer is cleared only after a successful put, so if the put fails the entries stay
		// buffered.
		store.put(buffer);
		buffer.clear();
	}

}
