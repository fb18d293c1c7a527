package com.melnevo.index.merge_request.voting;

import java.util.List;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index to store the merge requests for which a vote has been postponed. Keys are built from the repository path and
 * the merge request id.
 */
@Index(name = "postponed-votes", options = EStorageOption.NO_ROLLBACK, valueClasses = {String.class})
public class PostponedVotingIndex extends IndexBase implements IProjectIndex {

	public static final String INDEX_NAME = "postponed-votes";
	private static final String LOCK_SUFFIX = "UPDATE";

	private final KeysOnlyIndex<String> delegate;

	public PostponedVotingIndex(IStore store) {
		super(store);
		delegate = KeysOnlyIndex.forString(store);
	}

	/**
	 * Marks the given merge request as having an outstanding vote.
	 */
	public void addPostponedVote(MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		// Both the add and the remove run under the same lock name, so the two writes to this
		// index never interleave.
		delegate.runLocked(LOCK_SUFFIX, () -> delegate.storeKey(toKey(mergeRequestIdentifier)));
	}

	/**
	 * Checks whether the given merge request has an outstanding vote.
	 */
	public boolean hasPostponedVote(MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		// A plain read with no lock taken; it may race with a concurrent add or remove and see
		// either state.
		return delegate.hasKey(toKey(mergeRequestIdentifier));
	}

	/**
	 * Removes the given merge request from the index of outstanding votes.
	 */
	public void removePostponedVote(MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		delegate.runLocked(LOCK_SUFFIX, () -> delegate.removeKey(toKey(mergeRequestIdentifier)));
	}

	/**
	 * Returns the keys of all merge requests that have outstanding votes.
	 */
	public List<String> getAllPostponedVotes() throws StorageException {
		// The result holds the raw "repositoryPath/id" strings built by toKey, not
		// MergeRequestIdentifier objects.
		return delegate.listKeys();
	}

	private static String toKey(MergeRequestIdentifier mergeRequestIdentifier) {
		// Example: repository path "group/repo" and id 42 give the key "group/repo/42". The path
		// may itself contain slashes, so a key cannot be split back into path and id at the last
		// separator alone.
		return mergeRequestIdentifier.repositoryPath() + "/" + mergeRequestIdentifier.id();
	}
}
