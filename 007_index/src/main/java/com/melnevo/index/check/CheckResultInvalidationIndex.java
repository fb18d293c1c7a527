package com.melnevo.index.check;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index that tracks for which files the check results need to be updated.
 *
 * It uses the uniform path as key and stores an invalidation timestamp as
 * value.
 */
@Index(name = CheckResultInvalidationIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class CheckResultInvalidationIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "check-result-invalidation";

	// Keys are uniform paths and values are invalidation timestamps.
	private final ValueIndex<Long> delegate;

	/** Constructor. */
	public CheckResultInvalidationIndex(IStore store) {
		delegate = ValueIndex.forLong(store);
	}

	/**
	 * Set the invalidation timestamp for a set of uniform paths.
	 */
	public void setInvalidationTimestamps(PairList<String, Long> uniformPathsAndInvalidationTimestamps)
			throws StorageException {
		// Writes all pairs through the value index; an existing timestamp for a path is
		// overwritten.
		delegate.setValues(uniformPathsAndInvalidationTimestamps);
	}
}
