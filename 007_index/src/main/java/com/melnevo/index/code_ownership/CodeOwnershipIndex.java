package com.melnevo.index.code_ownership;

import java.util.List;
import java.util.function.BinaryOperator;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index for storing {@link CodeOwnershipData} for each element.
 */
@Index(name = CodeOwnershipIndex.INDEX_NAME, options = {EStorageOption.BRANCHED, EStorageOption.COMPRESSED})
public class CodeOwnershipIndex implements IProjectIndex {

	/**
	 * The name of this index.
	 */
	public static final String INDEX_NAME = "code-ownership";

	/**
	 * The delegate index, complying with {@link IProjectIndex}.
	 */
	private final ValueIndex<CodeOwnershipData> delegate;

	/**
	 * Creates a new index backed by the given store.
	 */
	public CodeOwnershipIndex(IStore store) {
		// Values are stored as Java serialized objects, so changing the fields of
		// CodeOwnershipData affects reading stored entries; serialVersionUID is pinned to 1.
		this.delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Deletes the {@link CodeOwnershipData} for the paths.
	 */
	public void removeCodeOwnershipData(List<String> uniformPaths) throws StorageException {
		delegate.removeValues(uniformPaths);
	}

	/**
	 * Sets the {@link CodeOwnershipData} for the corresponding given uniform paths, or merges them with existing
	 * {@link CodeOwnershipData}.
	 */
	public void addCodeOwnershipData(PairList<String, CodeOwnershipData> uniformPathsAndCodeOwnership,
									 BinaryOperator<CodeOwnershipData> mergeFunction) throws StorageException {
		// The merge function is applied when a path already holds a value; otherwise the given
		// value is stored as it is.
		delegate.setOrMergeValues(uniformPathsAndCodeOwnership, mergeFunction);
	}

	/**
	 * Returns the {@link CodeOwnershipData} for the given uniform path.
	 */
	public List<CodeOwnershipData> getCodeOwnershipData(List<String> uniformPaths) throws StorageException {
		// The result is positional, matching the order of the given paths; callers index it in
		// parallel with their input.
		return delegate.getValues(uniformPaths);
	}

	/**
	 * Returns all {@link CodeOwnershipData} for elements starting with the given uniform path prefix.
	 */
	public PairList<String, CodeOwnershipData> getCodeOwnershipData(String pathPrefix) throws StorageException {
		// Matches by plain string prefix, so a prefix without a trailing separator also matches
		// sibling paths sharing that beginning.
		return delegate.getEntriesStartingWith(pathPrefix);
	}

}
