package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.base.StoreWithAbbreviationSupport;

/**
 * {@link BidirectionalListIndexBase} storing keys and values with Java serialization.
 */
public class BidirectionalListIndex<K, V> extends BidirectionalListIndexBase<K, V> {

	/** Constructor. */
	public BidirectionalListIndex(IStore store) {
		super(store, ISerializer.forSerializable(), ISerializer.forSerializable());
	}

	/**
	 * Enables the queries over all entries ({@link #getAllForwardEntries()}, {@link #getAllBackwardEntries()}) for an
	 * index in the given partition of a store with abbreviated strings, which otherwise rejects the prefix scans they
	 * need. The store allows range queries for all its partitions, so this enables them for the whole store.
	 */
	public static void configureStoreForAllEntriesQueries(StoreWithAbbreviationSupport store,
			@SuppressWarnings("unused") String partitionName) {
		store.setAllowRangeQueries(true);
	}
}
