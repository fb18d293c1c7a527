/*
 * Identity branch renamer: each rename, unrename and peek returns its argument unchanged,
 * isRenamed always answers false, and getSortedMapping hands out an empty mapping. Because it is
 * Serializable, it can be kept wherever a handler has to be serialized.
 */
package com.melnevo.index.repository.committree;

import com.melnevo.core.committree.CommitTreeRevision;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Pass-through implementation of IBranchRenameHandler that does not rename.
 */
public class NopBranchRenameHandler implements IBranchRenameHandler, Serializable {

	@Override
	public PairList<String, String> getSortedMapping() {
		// A fresh empty list is built on every call, so a caller that adds pairs to it does not
		// change what later calls return.
		return new PairList<>();
	}

	@Override
	public CommitDescriptor renameBranch(CommitDescriptor commitDescriptor) {
		return commitDescriptor;
	}

	@Override
	public String renameBranch(String branchName) {
		return branchName;
	}

	@Override
	public String unrenameBranch(String branchName) {
		return branchName;
	}

	@Override
	public CommitTreeRevision renameBranch(CommitTreeRevision commitTreeRevision) {
		return commitTreeRevision;
	}

	@Override
	public CommitTreeRevision unrenameBranch(CommitTreeRevision revision) {
		return revision;
	}
	
	@Override
	public String peekRenameBranch(String branchName) {
		return branchName;
	}

	@Override
	public boolean isRenamed(CommitTreeRevision revision) {
		return false;
	}
}
