package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;

/**
 * Capability of a store that abbreviates strings used in its keys and values with a persistent abbreviator. Since
 * abbreviated keys are not ordered like the strings they stand for, range and prefix queries have to be enabled
 * explicitly by {@link #setAllowRangeQueries(boolean)}.
 */
public interface IAbbreviationStoreCapability extends IStoreCapability {

	/** Returns the abbreviator of the store. */
	IStorageAbbreviator abbreviator();

	/** Returns the abbreviator of the store mapping strings to numbers. */
	StorageStringAbbreviator getStringAbbreviator();

	/** Sets whether range, prefix and prefix removal queries are allowed on the store. */
	void setAllowRangeQueries(boolean allowRangeQueries);
}
