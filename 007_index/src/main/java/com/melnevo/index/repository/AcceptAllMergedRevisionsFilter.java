/*
 * A MergedRevisionsFilter that passes its nullable branch-renaming facade straight to the parent
 * and treats every commit as belonging to a merge or the initial branch, so this filter never
 * excludes a commit.
 */
package com.melnevo.index.repository;

import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;

import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;

/**
 * Cannot differentiate changes in merged branches, so assumes every merge <b>changes</b> every relevant path.
 */
public class AcceptAllMergedRevisionsFilter extends MergedRevisionsFilter {

	public AcceptAllMergedRevisionsFilter(@Nullable BranchRenamingCommitTreeFacade branchRenamingCommitTreeFacade) {
		super(branchRenamingCommitTreeFacade);
	}

	@Override
	public boolean isContainedInMergeOrOnInitialBranch(ParentedCommitDescriptor commit) {
		// Returns true without looking at the descriptor, so the result never depends on the
		// commit's parents or branch.
		return true;
	}

	@Override
	protected Set<String> getMergedRevisionsForMergeCommit(ICommitTreeNode commitTreeNode) {
		throw new NotImplementedException();
	}

	@Override
	protected String getRevisionFromCommitTreeRevision(CommitTreeRevision commitTreeRevision) {
		throw new NotImplementedException();
	}
}
