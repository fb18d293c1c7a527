package org.solmerio.engine.persistence.store.transaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
import org.solmerio.engine.persistence.store.base.StoreBase;
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Store collecting all writes in a buffer store instead of the wrapped store. Reads see the wrapped store with the
 * buffered writes applied. {@link #commit()} writes the buffered changes to the wrapped store, {@link #rollback()}
 * discards them. In the buffer, a written value is kept behind a marker byte 1, a removal as the single marker byte 0.
 */
public class TransactionalStore extends StoreBase {

	/** Marker of a buffered removal. */
	private static final byte REMOVED = 0;

	/** Marker of a buffered value. */
	private static final byte WRITTEN = 1;

	/** The wrapped store receiving the changes on commit. */
	private final IStore store;

	/** The buffer of the changes. */
	private final IStore buffer;

	/** Whether all entries of the wrapped store count as removed. */
	private volatile boolean cleared;

	/** Constructor buffering in memory. */
	public TransactionalStore(IStore store) {
		this.store = store;
		this.buffer = new InMemoryStore();
	}

	/** Constructor buffering in a store created by the given factory, e.g. a temporary store on disk. */
	public TransactionalStore(IStore store, IFactory<IStore, StorageException> bufferStoreFactory)
			throws StorageException {
		this.store = store;
		this.buffer = bufferStoreFactory.create();
	}

	private static byte @Nullable [] unwrap(byte[] bufferedValue) {
		if (bufferedValue[0] == REMOVED) {
			return null;
		}
		return Arrays.copyOfRange(bufferedValue, 1, bufferedValue.length);
	}

	/** {@inheritDoc} */
	@Override
	public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
		byte[] bufferedValue = buffer.get(key);
		if (bufferedValue != null) {
			return unwrap(bufferedValue);
		}
		if (cleared) {
			return null;
		}
		return store.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		byte[] bufferedValue = new byte[value.length + 1];
		bufferedValue[0] = WRITTEN;
		System.arraycopy(value, 0, bufferedValue, 1, value.length);
		buffer.put(key, bufferedValue);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		buffer.put(key, new byte[] { REMOVED });
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
		if (prefix.length == 0) {
			clear();
			return;
		}
		super.removeByPrefix(prefix);
	}

	/** Removes all entries: the wrapped store's entries are removed on commit. */
	/* package */ synchronized void clear() throws StorageException {
		StorageUtils.clearStore(buffer);
		cleared = true;
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		scanMerged(beginKey, endKey, callback, false);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		scanMerged(beginKey == null ? new byte[0] : beginKey, endKey, callback, true);
	}

	/**
	 * Scans the range of the wrapped store with the buffered changes applied. Without buffered changes in the range,
	 * the wrapped store's scan is passed on; otherwise the merged entries are collected and passed in key order.
	 */
	private void scanMerged(byte[] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback, boolean keysOnly)
			throws StorageException {
		Map<byte[], byte[]> merged = new TreeMap<>(ByteArrayComparator.INSTANCE);
		Map<byte[], byte[]> buffered = new TreeMap<>(ByteArrayComparator.INSTANCE);
		buffer.scan(beginKey, endKey, (key, value) -> {
			synchronized (buffered) {
				buffered.put(key, value);
			}
		});
		if (!cleared) {
			if (buffered.isEmpty()) {
				if (keysOnly) {
					store.scanKeys(beginKey, endKey, callback);
				} else {
					store.scan(beginKey, endKey, callback);
				}
				return;
			}
			IKeyValueCallback collector = (key, value) -> {
				synchronized (merged) {
					merged.put(key, value);
				}
			};
			if (keysOnly) {
				store.scanKeys(beginKey, endKey, collector);
			} else {
				store.scan(beginKey, endKey, collector);
			}
		}
		buffered.forEach((key, bufferedValue) -> {
			byte[] value = unwrap(bufferedValue);
			if (value == null) {
				merged.remove(key);
			} else {
				merged.put(key, value);
			}
		});
		merged.forEach((key, value) -> callback.callback(key, keysOnly ? null : value));
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String name) {
		return store.obtainLock(name);
	}

	/** Supports the capabilities of the wrapped store. */
	@Override
	public <T extends IStoreCapability> Optional<T> getCapability(Class<T> capability) {
		return store.getCapability(capability);
	}

	/** Writes the buffered changes to the wrapped store and empties the buffer. */
	public void commit() throws StorageException {
		commitTo(store);
	}

	/** Writes the buffered changes to the given store, which stands for the wrapped store, and empties the buffer. */
	/* package */ synchronized void commitTo(IStore target) throws StorageException {
		if (cleared) {
			StorageUtils.clearStore(target);
		}
		PairList<byte[], byte[]> written = new PairList<>();
		List<byte[]> removed = new ArrayList<>();
		buffer.scan(new byte[0], null, (key, bufferedValue) -> {
			byte[] value = unwrap(bufferedValue);
			synchronized (written) {
				if (value == null) {
					removed.add(key);
				} else {
					written.add(key, value);
				}
			}
		});
		target.remove(removed);
		target.put(written);
		rollback();
	}

	/** Discards the buffered changes. */
	public synchronized void rollback() throws StorageException {
		StorageUtils.clearStore(buffer);
		cleared = false;
	}
}
