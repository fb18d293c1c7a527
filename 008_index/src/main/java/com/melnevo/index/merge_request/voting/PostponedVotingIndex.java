package com.melnevo.index.merge_request.voting;

import com.google.common.base.Preconditions;

import java.util.List;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores the {@link MergeRequestIdentifier}s of merge requests with a postponed
 * vote. {@link PostponedVoteSchedulingListener} picks the stored identifiers up
 * and schedules update triggers for them.
 */
@Index(name = PostponedVotingIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = String.class)
public class PostponedVotingIndex extends IndexBase implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "postponed-votes";

	/** Lock on index level. */
	private static final String LOCK_SUFFIX = "UPDATE";
	/**
	 * Keys have the form repositoryPath/id, e.g. "repo/a" and 12 give "repo/a/12"; parsing splits
	 * at the last separator, so the path itself may contain slashes.
	 */
	private static final char KEY_SEPARATOR = '/';

	private final KeysOnlyIndex<String> delegate;

	/** Constructor. */
	public PostponedVotingIndex(IStore store) {
		super(store);
		this.delegate = KeysOnlyIndex.forString(store);
	}

	/** Adds the given merge request to the set of postponed votes. */
	public void addPostponedVote(MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		// Writes and removals share one lock, so they never interleave; reads do not take it.
		delegate.runLocked(LOCK_SUFFIX, () -> delegate.storeKey(toKey(mergeRequestIdentifier)));
	}

	/** Whether the given merge request has a postponed vote. */
	public boolean hasPostponedVote(MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		return delegate.hasKey(toKey(mergeRequestIdentifier));
	}

	/** Removes the given merge request from the set of postponed votes. */
	public void removePostponedVote(MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		delegate.runLocked(LOCK_SUFFIX, () -> delegate.removeKey(toKey(mergeRequestIdentifier)));
	}

	/** Lists the stored keys for all merge requests with a postponed vote. */
	public List<String> getAllPostponedVotes() throws StorageException {
		return delegate.listKeys();
	}

	/** Lists all merge requests with a postponed vote. */
	public List<MergeRequestIdentifier> getAllPostponedVoteIdentifiers() throws StorageException {
		return CollectionUtils.map(getAllPostponedVotes(), PostponedVotingIndex::fromKey);
	}

	private static String toKey(MergeRequestIdentifier mergeRequestIdentifier) {
		return mergeRequestIdentifier.repositoryPath() + KEY_SEPARATOR + mergeRequestIdentifier.id();
	}

	private static MergeRequestIdentifier fromKey(String key) {
		Pair<String, String> parts = StringUtils.splitAtLast(key, KEY_SEPARATOR);
		// A key without a separator has no second part and fails here; a non-numeric id makes
		// Long.parseLong throw instead.
		Preconditions.checkNotNull(parts.getSecond(), "Postponed vote key has wrong format: %s", key);
		return new MergeRequestIdentifier(parts.getFirst(), Long.parseLong(parts.getSecond()));
	}
}
