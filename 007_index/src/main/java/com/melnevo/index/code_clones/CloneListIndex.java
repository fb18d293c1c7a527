package com.melnevo.index.code_clones;

import java.util.ArrayList;
import java.util.Collection;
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
 * Stores a list of {@link CloneInfo}s for each path.
 */
@Index(name = CloneListIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class CloneListIndex implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "clone-list";

	/** Delegate. */
	private final ValueIndex<ArrayList<CloneInfo>> delegate;

	/** Constructor. */
	public CloneListIndex(IStore store) {
		// Values are stored with Java serialization, which is why CloneInfo implements
		// Serializable and lists are typed as ArrayList.
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Get the clone lists associated with the given uniform paths. The returned list contains {@code null} for paths
	 * for which no information could be found.
	 */
	public List<@Nullable ArrayList<CloneInfo>> getCloneLists(List<String> uniformPaths) throws StorageException {
		// The result is positional: entry i belongs to uniformPaths.get(i), with null where no
		// entry exists.
		return delegate.getValues(uniformPaths);
	}

	/**
	 * Get the clone list associated with the given uniform path. May return {@code null} if the index has no entry for
	 * the path.
	 */
	public @Nullable ArrayList<CloneInfo> getCloneList(String uniformPath) throws StorageException {
		return delegate.getValue(uniformPath);
	}

	/**
	 * Sets or overrides the clone lists for the given uniform paths. */
	public void setCloneLists(PairList<String, ArrayList<CloneInfo>> uniformPathsAndCloneLists)
			throws StorageException {
		// Existing lists for the given paths are replaced, not merged.
		delegate.setValues(uniformPathsAndCloneLists);
	}

	/** Removes an entry for each of the given uniform paths if it's present. */
	public void removeEntries(Collection<String> uniformPaths) throws StorageException {
		// Paths without an entry are skipped without error.
		delegate.removeValues(uniformPaths);
	}

	/** Returns a list of all entries in the index. */
	public PairList<String, ArrayList<CloneInfo>> getAllCloneLists() throws StorageException {
		// Loads every entry at once, so its cost grows with the whole index.
		return delegate.getAllEntries();
	}

}
