package com.melnevo.index.external;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Stores ids of commits with uploaded analysis results which have been marked
 * for deletion and the respective point in time from which on they are marked
 * for deletion.
 */
@Index(name = "external-analysis-deletions", options = EStorageOption.NO_ROLLBACK)
public class ExternalAnalysisDeletionIndex implements IProjectIndex {

	private final ValueIndex<Long> delegate;
	private final ConvenientStore store;

	/** Constructor. */
	public ExternalAnalysisDeletionIndex(IStore store) {
		// The raw store and the long-valued index share the same store; keys are the commit's
		// string form.
		this.store = new ConvenientStore(store);
		this.delegate = ValueIndex.forLong(store);
	}

	/** Wrapping {@link ValueIndex#setValue(String, Object)} */
	public void addCommit(CommitDescriptor commit) throws StorageException {
		// Marking again overwrites the earlier time, so the latest marking time is kept.
		long currentTimestamp = System.currentTimeMillis();
		delegate.setValue(commit.toString(), currentTimestamp);
	}

	/** Returns all commits marked for deletion in this index. */
	public Set<CommitDescriptor> getCommits() throws StorageException {
		return CollectionUtils.mapToSet(delegate.getAllKeys(), CommitDescriptor::fromStringRepresentation);
	}

	/** Returns the time at which the given commit was marked for deletion */
	public long getDeletionTimeForCommit(CommitDescriptor commit) throws StorageException {
		// Passing true to getValue presumably requires the commit to be marked; use
		// isCommitMarkedForDeletion first when unsure.
		return delegate.getValue(commit.toString(), true);
	}

	/** Whether a given commit is marked for deletion in this index. */
	public boolean isCommitMarkedForDeletion(CommitDescriptor commit) throws StorageException {
		return delegate.getValue(commit.toString()) != null;
	}

	/**
	 * Wraps {@link ConvenientStore#removeWithStrings(java.util.Collection)}
	 *
	 * @see ExternalAnalysisDeletionIndex
	 */
	public void removeCommits(Collection<CommitDescriptor> commits) throws StorageException {
		// Removes by the same string keys as addCommit, so unmarked commits are simply ignored.
		store.removeWithStrings(CollectionUtils.map(commits, CommitDescriptor::toString));
	}

	/**
	 * Takes a list of commits as input and returns a set of commits from the
	 * list that are marked for deletion in this index.
	 */
	public Set<CommitDescriptor> findCommitsMarkedForDeletion(List<CommitDescriptor> commits) throws StorageException {
		List<String> keys = CollectionUtils.map(commits, CommitDescriptor::toString);
		List<Long> timestamps = delegate.getValues(keys);

		Set<CommitDescriptor> commitsMarkedForDeletion = new HashSet<>();
		// Commits and timestamps are paired by position; a null timestamp means the commit is not
		// marked.
		CollectionUtils.forEach(commits, timestamps, (commit, timestamp) -> {
			if (timestamp != null) {
				commitsMarkedForDeletion.add(commit);
			}
		});

		return commitsMarkedForDeletion;
	}
}
