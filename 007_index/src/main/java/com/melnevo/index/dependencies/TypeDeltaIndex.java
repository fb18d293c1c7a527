package com.melnevo.index.dependencies;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index storing a type hash for each uniform path
 */
@Index(name = TypeDeltaIndex.INDEX_NAME, options = {
		EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED
})
public class TypeDeltaIndex implements IProjectIndex {
	/** Index name */
	public static final String INDEX_NAME = "types-delta";
	/** Delegate that handles the storage. */
	private final ValueIndex<String> delegate;

	/**
	 * Constructor
	 */
	public TypeDeltaIndex(IStore store) {
		// Values are plain strings, one type hash per uniform path.
		delegate = ValueIndex.forString(store);
	}

	/** Removes the typeInfo for the given {@code uniformPaths} from the index. */
	public void removeEntries(List<String> uniformPaths) throws StorageException {
		// Drops the hashes of the given paths.
		delegate.removeValues(uniformPaths);
	}

	/** Set the type hashes for each uniform path */
	public void setEntries(PairList<String, String> uniformPathsAndHashes) throws StorageException {
		// Overwrites existing hashes for these paths.
		delegate.setValues(uniformPathsAndHashes);
	}
}
