package com.melnevo.index.precommit;

import com.google.common.base.Preconditions;
import com.melnevo.core.precommit.PreCommitUtils;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IBranchTimestampRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/**
 * Manages information about which project-level commit was the base commit of a pre-commit branch.
 */
@NullMarked
@Index(name = PreCommitBaseCommitsIndex.INDEX_NAME, options = EStorageOption.COMMIT_ISOLATED)
public class PreCommitBaseCommitsIndex implements IProjectIndex, IBranchTimestampRollbackableIndex {

	public static final String INDEX_NAME = "pre-commit-base-commits";

	private final ValueIndex<CommitDescriptor> delegate;

	public PreCommitBaseCommitsIndex(IStore store) {
		// Values are keyed by the pre-commit branch name.
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Returns the base commit for the given pre-commit branch if one is stored and returns empty otherwise.
	 */
	public Optional<CommitDescriptor> getBaseCommit(String preCommitBranch) throws StorageException {
		Preconditions.checkArgument(PreCommitUtils.isPreCommitBranch(preCommitBranch));
		return Optional.ofNullable(delegate.getValue(preCommitBranch));
	}

	/**
	 * Remembers the given base commit for the given pre-commit branch. A previously stored base commit for the branch
	 * is overwritten.
	 */
	public void rememberBaseCommit(
			String preCommitBranch,
			CommitDescriptor baseCommit
	) throws StorageException {
		Preconditions.checkArgument(PreCommitUtils.isPreCommitBranch(preCommitBranch));
		// A base commit must lie on a project-level branch, never on another pre-commit branch.
		Preconditions.checkArgument(!PreCommitUtils.isPreCommitBranch(baseCommit));
		delegate.setValue(preCommitBranch, baseCommit);
	}

	/** Forgets all data about the given pre-commit branch. */
	public void forgetBaseCommit(String preCommitBranch) throws StorageException {
		Preconditions.checkArgument(PreCommitUtils.isPreCommitBranch(preCommitBranch));
		delegate.removeValue(preCommitBranch);
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		for (Map.Entry<String, Long> branchAndTimestamp : timestampByBranch.entrySet()) {
			String branch = branchAndTimestamp.getKey();
			if (!PreCommitUtils.isPreCommitBranch(branch)) {
				continue;
			}
			// Branches without a stored base commit have nothing to roll back.
			CommitDescriptor baseCommit = getBaseCommit(branch).orElse(null);
			if (baseCommit == null) {
				continue;
			}

			// The base commit is dropped only when rolling back to a point strictly before it.
			// Rolling back to exactly its timestamp keeps it.
			if (branchAndTimestamp.getValue() < baseCommit.getTimestamp()) {
				forgetBaseCommit(branch);
			}
		}
	}
}
