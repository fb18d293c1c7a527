package com.melnevo.index.requirements_tracing.index;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This index caches the latest revision of spec items, represented as Strings and keyed by spec item id.
 */
@Index(name = SpecItemLatestRevisionCacheIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK})
public class SpecItemLatestRevisionCacheIndex implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "spec-item-revision-cache";

	/** The plain {@link ValueIndex} from which this index is built. */
	private final ValueIndex<String> delegate;

	/** Constructor for the index. */
	public SpecItemLatestRevisionCacheIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Stores the latest revisions of the given specification items.
	 */
	public void storeLatestRevisions(Map<String, String> latestRevisionById) throws StorageException {
		// Overwrites any existing values for the same ids; ids absent from the map keep their
		// earlier revisions.
		PairList<String, String> keysAndValues = new PairList<>(latestRevisionById);
		delegate.setValues(keysAndValues);
	}

	/**
	 * Deletes all stored latest revisions.
	 */
	void clear() throws StorageException {
		delegate.removeAllEntries();
	}


	/**
	 * Returns the latest revisions for the given specItemIds.
	 */
	public List<String> getLastRevisions(List<String> specItemIds) throws StorageException {
		// One entry per requested id, in the same order.
		return delegate.getValues(specItemIds);
	}

}
