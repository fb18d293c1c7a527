package com.melnevo.index.code_clones;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the found clone classes.
 */
@Index(name = "clone-classes", options = {EStorageOption.BRANCHED, EStorageOption.COMPRESSED})
public class CloneClassIndex implements IProjectIndex {
	// Values are keyed by clone class ID and stored on branches in compressed form, per the index
	// options.
	private final ValueIndex<CloneClassInfo> delegate;
	
	/**
	 * Instantiates the class index
	 *
	 * @param store The underlying store of the index
	 */
	public CloneClassIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * @return the clone classes for the given IDs, with null entries for unknown IDs
	 */
	public List<@Nullable CloneClassInfo> getCloneClasses(List<String> cloneClassIds) throws StorageException {
		// The result is positional to cloneClassIds, so callers must handle null entries for IDs
		// without a stored class.
		return delegate.getValues(cloneClassIds);
	}

	/**
	 * Removes the clone classes with the given IDs.
	 *
	 * @throws StorageException
	 *             if io problems occurred while accessing the stored resources.
	 */
	public void removeCloneClasses(List<String> cloneClassIds) throws StorageException {
		delegate.removeValues(cloneClassIds);
	}

	/**
	 * Adds a list of clone classes, keyed by their IDs.
	 */
	public void setCloneClasses(PairList<String, CloneClassInfo> cloneClassesWithIds) throws StorageException {
		// Each pair maps an ID to its class; existing values under the same ID are replaced by the
		// underlying value index.
		delegate.setValues(cloneClassesWithIds);
	}
}
