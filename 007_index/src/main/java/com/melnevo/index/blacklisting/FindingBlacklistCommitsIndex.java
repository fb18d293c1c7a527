package com.melnevo.index.blacklisting;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IBranchTimestampRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index containing all commits in which a finding was modified. Note that this may contain "stale" commits, i.e.
 * commits which were modified before the last branch rollback. We handle this by adding {@link CommitDescriptor}s
 * optimistically and removing them during the regular branch rollback.
 */
@Index(name = "finding-blacklist-commits", options = { EStorageOption.COMPRESSED })
public class FindingBlacklistCommitsIndex implements IProjectIndex, IBranchTimestampRollbackableIndex {

	private final ValueIndex<HashSet<CommitDescriptor>> delegate;

	public FindingBlacklistCommitsIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	public Set<CommitDescriptor> getCommits(String findingId) throws StorageException {
		Set<CommitDescriptor> result = this.delegate.getValue(findingId);
		// A finding without any recorded commit yields an empty set, never null.
		if (result == null) {
			return Collections.emptySet();
		}
		return result;
	}

	// Read-modify-write per finding; adding a commit already present leaves the set unchanged but
	// still rewrites it.
	void addCommit(Collection<String> findingIds, CommitDescriptor commit) throws StorageException {
		for (String findingId : findingIds) {
			HashSet<CommitDescriptor> newCommits = Optional.ofNullable(delegate.getValue(findingId))
					.orElseGet(HashSet::new);
			newCommits.add(commit);
			delegate.setValue(findingId, newCommits);
		}
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		List<String> findingIds = delegate.getAllKeys();
		for (String findingId : findingIds) {
			// The second argument asks for the stored value while iterating all keys, so it is
			// expected to be non-null here.
			HashSet<CommitDescriptor> commits = delegate.getValue(findingId, true);
			// Commits whose timestamp is newer than the rollback-timestamp
			boolean modified = commits.removeIf(
					commit -> timestampByBranch.getOrDefault(commit.getBranchName(), Long.MAX_VALUE) < commit
							.getTimestamp());

			// Only changed sets are written back, which avoids a store write per finding.
			if (modified) {
				delegate.setValue(findingId, commits);
			}
		}
	}
}
