/*
 * Decorates a storage system provider so that stores passed through wrapStore come back as
 * MultiThreadedReadsDelegatingStore instances, which split multi-key gets and run prefix scans on
 * a shared thread pool.
 */
package com.melnevo.core.runtime.impl.worker;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemProviderBase;

/**
 * {@link IStorageSystemProviderDecorator} that decorates all stores to access them using multiple threads.
 */
public class MultiThreadedReadsStorageSystemProviderDecorator implements IStorageSystemProviderDecorator {

	@Override
	public IStorageSystemProvider decorate(IStorageSystemProvider mainStorageSystemProvider) {
		// Each call builds a new provider around the given one.
		return new MultiThreadedReadsStorageSystemProvider(mainStorageSystemProvider);
	}

	/** StorageSystemProvider that decorates all stores using {@link MultiThreadedReadsDelegatingStore} */
	public static class MultiThreadedReadsStorageSystemProvider extends DelegatingStorageSystemProviderBase {

		protected MultiThreadedReadsStorageSystemProvider(IStorageSystemProvider storageSystemProvider) {
			super(storageSystemProvider);
		}

		/**
		 * Each store gets its own wrapper; the store and storage system names are not used, so all
		 * stores are wrapped alike.
		 */
		protected IStore wrapStore(IStore store, String storeName, String storageSystemName) {
			return new MultiThreadedReadsDelegatingStore(store);
		}
	}


}
