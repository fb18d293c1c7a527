/*
 * Wraps a store and records in one flag whether any write passed through it. Each overridden put
 * or remove sets the flag, then forwards the call to the wrapped store, and callers read the
 * result through hadWrite.
 */
package com.melnevo.core.runtime.impl.worker;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NonNull;

/**
 * {@link org.solmerio.engine.persistence.store.base.DelegatingStore} wrapper that tracks whether there was any write
 * operations executed on it.
 */
public class WriteTrackingStore extends DelegatingStore implements IWriteTrackingStore {

	/**
	 * Nothing here resets it, so once set it stays true for the wrapper's lifetime.
	 */
	private final AtomicBoolean hadWrite = new AtomicBoolean(false);

	public WriteTrackingStore(IStore delegate) {
		super(delegate);
	}

	@Override
	public boolean hadWrite() {
		return hadWrite.get();
	}

	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		// The flag is set before delegating, so a put that throws still counts as a write.
		hadWrite.set(true);
		store.put(key, value);
	}

	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		// An empty batch leaves the flag untouched, so putting an empty PairList keeps hadWrite
		// false.
		if (!keysValues.isEmpty()) {
			hadWrite.set(true);
		}
		store.put(keysValues);
	}

	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		hadWrite.set(true);
		store.remove(key);
	}

	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		if (!keys.isEmpty()) {
			hadWrite.set(true);
		}
		store.remove(keys);
	}

	@Override
	public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
		// Counted as a write even if no key has this prefix.
		hadWrite.set(true);
		store.removeByPrefix(prefix);
	}
}
