/*
 * Wraps another store and passes every operation of IStore to it unchanged, so a subclass
 * overrides only the operations it changes and inherits the rest. The wrapped store is fixed at
 * construction and is shared with whoever else holds it. Each method, batch and list-scan variants
 * included, goes directly to the wrapped store's matching method; none routes through another
 * method of this class.
 */
package org.solmerio.engine.persistence.store.base;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Store passing all operations to another store. Subclasses override the operations they change.
 */
public class DelegatingStore implements IStore {

	/** The store all operations are passed to. */
	protected final IStore store;

	/** Constructor. */
	public DelegatingStore(IStore store) {
		// No copy is made: writes through this wrapper and through any other reference to the same
		// store reach the same data.
		this.store = store;
	}

	/** {@inheritDoc} */
	@Override
	public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
		return store.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException {
		return store.get(keys);
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		store.put(key, value);
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		store.put(keysValues);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		store.remove(key);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		store.remove(keys);
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
		store.removeByPrefix(prefix);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		store.scan(beginKey, endKey, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
		store.scan(prefix, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		// Goes to the wrapped store's own list scan rather than the interface default loop, so any
		// parallel scan it implements is kept; this also means an override of the single-prefix
		// scan in a subclass is not used here, and the list variant needs its own override.
		store.scan(prefixes, callbacks);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		store.scanKeys(beginKey, endKey, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
		store.scanKeys(prefix, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		// As with the list scan, this bypasses the single-prefix scanKeys of this class.
		store.scanKeys(prefixes, callbacks);
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String name) {
		// Locks come from the wrapped store, so a lock name obtained through a wrapper and through
		// the store itself yields the same lock.
		return store.obtainLock(name);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStoreCapability> Optional<T> getCapability(Class<T> capability) {
		// Reports only the wrapped store's capabilities; a subclass that implements a capability
		// itself must override this to expose it.
		return store.getCapability(capability);
	}
}
