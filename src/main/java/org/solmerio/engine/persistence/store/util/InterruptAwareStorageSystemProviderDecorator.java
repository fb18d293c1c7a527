/*
 * Turns a provider into one whose stores refuse to start a read, write, removal or scan once the
 * calling thread has been interrupted. decorate returns an anonymous
 * DelegatingStorageSystemProviderBase whose wrapStore hook puts each store it is given into an
 * InterruptAwareStore. Each overridden operation calls checkInterrupted and, only if that passes,
 * forwards to the DelegatingStore super method. The check runs once at the start, so an interrupt
 * arriving mid-operation is not noticed by this wrapper until its next call.
 */
package org.solmerio.engine.persistence.store.util;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemProviderBase;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Decorates a provider so every store operation first checks whether the current thread was interrupted and then
 * fails with a {@link StorageException} caused by an {@link InterruptedException} (the interrupt flag stays set).
 */
public class InterruptAwareStorageSystemProviderDecorator implements IStorageSystemProviderDecorator {

	/** {@inheritDoc} */
	@Override
	public IStorageSystemProvider decorate(IStorageSystemProvider mainStorageSystemProvider) {
		// Only the wrapping of stores is changed; everything else the provider does comes from
		// DelegatingStorageSystemProviderBase.
		return new DelegatingStorageSystemProviderBase(mainStorageSystemProvider) {
			@Override
			protected IStore wrapStore(IStore store, String storeName, String storageSystemName) {
				// The store and storage-system names are ignored, so stores of every name get the
				// same check.
				return new InterruptAwareStore(store);
			}
		};
	}

	/** Store checking for interrupts before each operation. */
	private static class InterruptAwareStore extends DelegatingStore {

		private InterruptAwareStore(IStore store) {
			super(store);
		}

		/**
		 * isInterrupted reads the flag without clearing it, so the thread stays interrupted after
		 * the exception and later calls fail too. The InterruptedException is only a cause created
		 * here, not one that was thrown.
		 */
		private static void checkInterrupted() throws StorageException {
			if (Thread.currentThread().isInterrupted()) {
				throw new StorageException("Storage access interrupted", new InterruptedException());
			}
		}

		@Override
		public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
			checkInterrupted();
			return super.get(key);
		}

		@Override
		public List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException {
			checkInterrupted();
			return super.get(keys);
		}

		@Override
		public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
			checkInterrupted();
			super.put(key, value);
		}

		@Override
		public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
			checkInterrupted();
			// A batch is checked once, not per pair, so an interrupt blocks either the whole batch
			// here or none of it.
			super.put(keysValues);
		}

		@Override
		public void remove(byte @NonNull [] key) throws StorageException {
			checkInterrupted();
			super.remove(key);
		}

		@Override
		public void remove(List<byte @NonNull []> keys) throws StorageException {
			checkInterrupted();
			super.remove(keys);
		}

		@Override
		public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
			checkInterrupted();
			super.removeByPrefix(prefix);
		}

		@Override
		public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
				throws StorageException {
			checkInterrupted();
			// For a scan, the check precedes the whole scan only; entries passed to the callback
			// are not checked one by one.
			super.scan(beginKey, endKey, callback);
		}

		@Override
		public void scan(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
			checkInterrupted();
			super.scan(prefix, callback);
		}

		@Override
		public void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
				throws StorageException {
			checkInterrupted();
			super.scan(prefixes, callbacks);
		}

		@Override
		public void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
				throws StorageException {
			checkInterrupted();
			super.scanKeys(beginKey, endKey, callback);
		}

		@Override
		public void scanKeys(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
			checkInterrupted();
			super.scanKeys(prefix, callback);
		}

		@Override
		public void scanKeys(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
				throws StorageException {
			checkInterrupted();
			super.scanKeys(prefixes, callbacks);
		}
	}
}
