package com.melnevo.index.issue_reference;

import com.melnevo.index.resource.issue_reference.IssueReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index that stores references for a list of uniform paths.
 */
@Index(name = IssueReferenceIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class IssueReferenceIndex implements IProjectIndex {
	// Keyed by uniform path; each value lists the references of all synchronizers for that file.
	private final ValueIndex<ArrayList<IssueReference>> delegate;

	/** Name of the index. */
	public static final String INDEX_NAME = "issue-references";

	/**
	 * Delegates index operations to {@link ValueIndex}.
	 */
	public IssueReferenceIndex(IStore store) {
		// Values are stored through Java serialization, so IssueReference must stay serializable.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Allows retrieving a list of {@link IssueReference} for a given uniform path */
	@Nullable
	public List<IssueReference> getIssueReferences(String uniformPath) throws StorageException {
		return delegate.getValue(uniformPath);
	}

	/**
	 * Enables the retrieval of a list of {@link IssueReference} for each given uniform path.
	 */
	public Map<String, ArrayList<IssueReference>> getIssueReferencesByPaths(
			List<String> uniformPaths) throws StorageException {
		// Returns a map, so paths without stored references cannot be told apart by position as
		// with getIssueReferences(List).
		return delegate.getValuesByKeys(uniformPaths);
	}

	/** Enables the retrieval of a list of {@link IssueReference}s for each given uniform paths */
	public List<@Nullable ArrayList<IssueReference>> getIssueReferences(List<String> uniformPaths)
			throws StorageException {
		// The result has one element per requested path in the same order, with null where nothing
		// is stored; callers pair by index.
		return delegate.getValues(uniformPaths);
	}

	/** Stores the lists of {@link IssueReference} for the given uniform paths, merging them with existing values
	 * using the given merge function */
	public void setOrMergeIssueReferences(
			PairList<String, ArrayList<IssueReference>> uniformPathsWithIssueReferences,
			BinaryOperator<ArrayList<IssueReference>> mergeFunction) throws StorageException {
		// The merge function receives the existing value first and the new one second and is only
		// used for paths that already have a value.
		delegate.setOrMergeValues(uniformPathsWithIssueReferences, mergeFunction);
	}

	/** Removes all {@link IssueReference} for the given paths */
	public void removeIssueReferences(Collection<String> uniformPaths) throws StorageException {
		delegate.removeValues(uniformPaths);
	}

	/** Stores a {@link PairList} with uniform paths and their corresponding {@link IssueReference} */
	public void setIssueReferences(PairList<String, ArrayList<IssueReference>> issueReferences)
			throws StorageException {
		delegate.setValues(issueReferences);
	}

	/** Stores a list of {@link IssueReference} for a given path */
	public void setIssueReferences(String uniformPath, ArrayList<IssueReference> issueReferences)
			throws StorageException {
		delegate.setValue(uniformPath, issueReferences);
	}

	/** Returns a list with all uniform paths that are in the {@link IssueReferenceIndex} */
	public List<String> getAllUniformPaths() throws StorageException {
		return delegate.getAllKeys();
	}
}
