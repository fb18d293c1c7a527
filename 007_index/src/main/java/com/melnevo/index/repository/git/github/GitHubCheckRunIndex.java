package com.melnevo.index.repository.git.github;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index that keeps track of the check run ids that Melnevo created on GitHub, keyed by commit. The stored entries
 * are read by the {@link GitHubCheckRunMaintenanceTrigger} to close check runs that have been running for too long.
 */
@Index(name = "github-check-runs", options = {
		EStorageOption.NO_ROLLBACK,
		EStorageOption.COMPRESSED
}, valueClasses = {
		GitHubCheckRunEntry.class
})
public class GitHubCheckRunIndex implements IProjectIndex {

	// Each key holds a list with at most one entry per check run type, because storing a new id
	// first drops any entry of the same type.
	private final ValueIndex<ArrayList<GitHubCheckRunEntry>> delegate;

	/**
	 * @see Index
	 */
	public GitHubCheckRunIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Writes the check run id for the given commit, replacing any existing entry of the same type.
	 */
	public void storeId(CommitDescriptor commit, ECheckRunType type, Long checkRunId) throws StorageException {
		GitHubCheckRunEntry newEntry = new GitHubCheckRunEntry(commit, checkRunId, type);
		// The list is copied, so the add below never mutates the list returned by
		// getEntriesToKeep.
		ArrayList<GitHubCheckRunEntry> entriesToKeep = new ArrayList<>(getEntriesToKeep(commit, type));
		entriesToKeep.add(newEntry);
		delegate.setValue(asKey(commit), entriesToKeep);
	}

	/**
	 * Reads the check run id of the given type for the given commit into an {@link Optional}, or returns
	 * {@link Optional#empty()} if there is none.
	 */
	public Optional<Long> readId(CommitDescriptor commit, ECheckRunType type) throws StorageException {
		List<GitHubCheckRunEntry> entries = delegate.getValue(asKey(commit));
		if (entries == null) {
			return Optional.empty();
		}
		// Only the first entry of the type is returned. storeId keeps at most one entry per type,
		// so there is no other to choose from.
		return entries.stream().filter(entry -> entry.getCheckRunType() == type)
				.map(GitHubCheckRunEntry::getCheckRunId).findFirst();
	}

	/**
	 * Removes every entry that is of the given type from the given commit. If no entries remain, the commit is removed
	 * from the index.
	 */
	public void removeCheckRun(CommitDescriptor commit, ECheckRunType type) throws StorageException {
		ArrayList<GitHubCheckRunEntry> entriesToKeep = getEntriesToKeep(commit, type);
		if (entriesToKeep.isEmpty()) {
			// The key is dropped entirely rather than stored as an empty list, so readAll never
			// sees empty keys for fully closed commits.
			delegate.removeValue(asKey(commit));
		} else {
			delegate.setValue(asKey(commit), entriesToKeep);
		}
	}

	private ArrayList<GitHubCheckRunEntry> getEntriesToKeep(CommitDescriptor commit, ECheckRunType type)
			throws StorageException {
		// The list read from the store is filtered in place before it is returned, and callers
		// write it back. A type that is absent leaves the list unchanged.
		ArrayList<GitHubCheckRunEntry> entriesToKeep = delegate.getValue(asKey(commit));
		if (entriesToKeep == null) {
			return new ArrayList<>();
		}
		entriesToKeep.removeIf(entry -> entry.getCheckRunType() == type);
		return entriesToKeep;
	}

	/** Reads all check run ids stored in the index. */
	public List<GitHubCheckRunEntry> readAll() throws StorageException {
		// The empty prefix matches every key, so this reads every entry in the index.
		return readByPrefix("");
	}

	/**
	 * Reads all check run ids for a given branch.
	 */
	public List<GitHubCheckRunEntry> readIdsForBranch(String branchName) throws StorageException {
		// Keys are the commit's string form. This only selects one branch if that form starts with
		// the branch name, and a branch whose name prefixes another's also returns the other's
		// entries.
		return readByPrefix(branchName);
	}

	private List<GitHubCheckRunEntry> readByPrefix(String prefix) throws StorageException {
		return delegate.getEntriesStartingWith(prefix).stream().flatMap(keyAndValue -> keyAndValue.getSecond().stream())
				.toList();
	}

	private static String asKey(CommitDescriptor commit) {
		// The key must be derived the same way in every method, or reads and removals miss entries
		// written by storeId.
		return commit.toString();
	}
}
