package com.melnevo.index.repository.committree;

import com.melnevo.core.committree.CommitTreeRevision;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Maps branch names to renamed names and back, for plain names, commit descriptors and commit tree
 * revisions; the pair list returned by getSortedMapping holds each original name with its new
 * name.
 */
public interface IBranchRenameHandler {

	/** Returns the full branch renaming mapping. */
	PairList<String, String> getSortedMapping();

	/**
	 * Applies the configured renaming operations to the branch of the given
	 * commit descriptor and returns a new descriptor.
	 */
	CommitDescriptor renameBranch(CommitDescriptor commitDescriptor);

	/**
	 * Applies the configured renaming operations to the given branch and returns the
	 * new branch name.
	 */
	String renameBranch(String branchName);

	/**
	 * Inverts the configured renaming operations to the given branch and returns
	 * the resulting branch name. This will return the original branch in
	 * case no renaming operation with the given branch as right hand side was
	 * found.
	 */
	String unrenameBranch(String branchName);

	/**
	 * Applies the configured renaming operations to the branch of the
	 * given revision and returns a new revision.
	 */
	CommitTreeRevision renameBranch(CommitTreeRevision revision);

	/**
	 * Inverts the configured renaming operations to the branch of the
	 * given revision and returns a new revision.
	 */
	CommitTreeRevision unrenameBranch(CommitTreeRevision revision);

	/**
	 * Applies the configured renaming operations to the given branch and returns the
	 * new branch name. If a renaming occurred, the mapping is not removed.
	 */
	String peekRenameBranch(String oldBranchName);

	/** Returns whether this {@link CommitTreeRevision} is renamed. */
	boolean isRenamed(CommitTreeRevision revision);
}
