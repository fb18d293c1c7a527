package com.melnevo.index.precommit;

import com.google.common.base.Preconditions;
import com.melnevo.core.precommit.PreCommitUtils;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/**
 * Index for storing the base commit for each pre-commit branch that is eligible for pre-commit change-identification.
 */
@NullMarked
@Index(name = PreCommitBaseCommitsIndex.INDEX_NAME,
		options = { EStorageOption.COMMIT_ISOLATED, EStorageOption.NO_ROLLBACK })
public class PreCommitBaseCommitsIndex implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "pre-commit-base-commits";

	// Keys are pre-commit branch names and values are the base commits on ordinary branches.
	private final ValueIndex<CommitDescriptor> delegate;

	/** Creates a new {@link PreCommitBaseCommitsIndex}. */
	public PreCommitBaseCommitsIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the remembered base commit for the pre-commit branch, if that is known. */
	public Optional<CommitDescriptor> getBaseCommit(String preCommitBranch) throws StorageException {
		Preconditions.checkArgument(PreCommitUtils.isPreCommitBranch(preCommitBranch));
		return Optional.ofNullable(delegate.getValue(preCommitBranch));
	}

	/**
	 * Remember the base commit of the pre-commit branch for later pre-commit change identifications, as long as we do
	 * not forget.
	 */
	public void rememberBaseCommit(String preCommitBranch, CommitDescriptor baseCommit) throws StorageException {
		Preconditions.checkArgument(PreCommitUtils.isPreCommitBranch(preCommitBranch));
		// A base commit must never itself lie on a pre-commit branch.
		Preconditions.checkArgument(!PreCommitUtils.isPreCommitBranch(baseCommit));
		delegate.setValue(preCommitBranch, baseCommit);
	}

	/** Forget the base commit of the pre-commit branch. */
	public void forgetBaseCommit(String preCommitBranch) throws StorageException {
		Preconditions.checkArgument(PreCommitUtils.isPreCommitBranch(preCommitBranch));
		// Removing a branch that has no stored base commit still passes the branch-name check.
		delegate.removeValue(preCommitBranch);
	}
}
