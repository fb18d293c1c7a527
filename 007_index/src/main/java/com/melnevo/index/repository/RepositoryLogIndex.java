package com.melnevo.index.repository;

import com.melnevo.core.index.CommitAssociationIndexBase;

import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * An index of the commits in a repository.
 */
@Index(name = RepositoryLogIndex.INDEX_NAME, options = EStorageOption.COMMIT_ISOLATED)
public class RepositoryLogIndex extends CommitAssociationIndexBase<RepositoryLogEntryAggregate> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "repository-log";

	/** The Author of every initial commit. */
	public static final String INITIAL_COMMIT_AUTHOR = "Melnevo import";

	/** The Message of every initial commit. */
	public static final String INITIAL_COMMIT_MESSAGE = "Melnevo import";

	/**
	 * Constructor.
	 */
	public RepositoryLogIndex(IStore store) {
		super(store);
	}
	/**
	 * Iterates over all log entries and returns the commits that are code commits on the given branches, grouped by
	 * branch name.
	 */
	public ListMap<String, CommitDescriptor> getCodeCommitsOnBranches(Set<String> branches)
			throws StorageException {
		ListMap<String, CommitDescriptor> codeCommitsByBranch = new ListMap<>();
		// Scans the full commit range, so the cost grows with the whole index and not with the
		// number of requested branches.
		scan(0, Long.MAX_VALUE, (commit, logEntry) -> {
			// A commit is kept only if its branch is requested and its aggregate lists the
			// code-commit type; an empty branch set yields an empty map.
			if (branches.contains(commit.getBranchName()) && logEntry.getCommitTypes()
					.contains(ECommitType.CODE_COMMIT)) {
				codeCommitsByBranch.add(commit.getBranchName(), commit);
			}
		});
		return codeCommitsByBranch;
	}

	/** Removes all commit entries from this index. */
	public void clear() throws StorageException {
		StorageUtils.clearStore(store);
	}

	/**
	 * Sets the given log entry as the primary log entry for its commit, creating the aggregate entry if none exists.
	 */
	public void setPrimaryLogEntry(RepositoryLogEntry repositoryLogEntry) throws StorageException {
		// Reads the stored aggregate first so that secondary entries already recorded for the
		// commit survive when the primary entry is replaced.
		RepositoryLogEntryAggregate aggregateEntry = getOrCreateAggregateEntry(repositoryLogEntry.getCommit());
		aggregateEntry.setPrimaryLogEntry(repositoryLogEntry);
		setEntry(aggregateEntry);
	}

	/**
	 * Adds a log entry to the existing list of secondary log entries for the given commit. If no entry exists, a dummy entry will
	 * be generated with the primary entry not being set.
	 */
	public void addSecondaryLogEntry(RepositoryLogEntry repositoryLogEntry) throws StorageException {
		// A read-modify-write without locking, so two concurrent writers for the same commit can
		// lose one of the additions.
		RepositoryLogEntryAggregate aggregateEntry = getOrCreateAggregateEntry(repositoryLogEntry.getCommit());
		aggregateEntry.addSecondaryLogEntry(repositoryLogEntry);
		setEntry(aggregateEntry);
	}

	private RepositoryLogEntryAggregate getOrCreateAggregateEntry(CommitDescriptor commit) throws StorageException {
		RepositoryLogEntryAggregate entry = getEntry(commit);
		if (entry != null) {
			return entry;
		}
		// The new aggregate has no primary entry until setPrimaryLogEntry is called for this
		// commit.
		return new RepositoryLogEntryAggregate();
	}

	/**
	 * Assumes the given log entry to be a primary entry, replaces or adds the entry for the given commit.
	 */
	public void setEntry(RepositoryLogEntry entry) throws StorageException {
		// Always routes to the primary slot, so callers must not use this for secondary entries.
		setPrimaryLogEntry(entry);
	}
}
