package com.melnevo.index.precommit;

import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.core.precommit.PreCommitUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents the information from one pre-commit upload
 */
@IndexValueClass
public class PreCommitUploadCommit extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	/** The commit that this upload is based on. */
	private final CommitDescriptor parentCommit;
	/** Paths and their new and changed content */
	private final PairList<String, String> newFiles;
	private final PairList<String, String> changedFiles;
	private final List<String> deletedFiles;

	/** Creates a new {@link PreCommitUploadCommit}. */
	public PreCommitUploadCommit(String preCommitBranchName, CommitDescriptor parentCommit,
			PairList<String, String> newFiles, PairList<String, String> changedFiles, Set<String> deletedFiles) {
		// The upload's own commit is stamped with the current wall-clock time on the given
		// pre-commit branch, not with any time from the client.
		super(new CommitDescriptor(preCommitBranchName, System.currentTimeMillis()));
		CCSMAssert.isNotNull(parentCommit, () -> String.format("Expected \"%s\" to be not null", "parentCommit"));
		this.parentCommit = parentCommit;

		// The inputs are copied and sorted by path, so the stored value does not depend on the
		// caller's order or later changes to the caller's collections.
		this.newFiles = new PairList<>(newFiles);
		CollectionUtils.sortByFirst(this.newFiles);
		this.changedFiles = new PairList<>(changedFiles);
		CollectionUtils.sortByFirst(this.changedFiles);

		// Deleted paths arrive as a set and are stored as a sorted list for a stable order.
		this.deletedFiles = new ArrayList<>(deletedFiles);
		Collections.sort(this.deletedFiles);
	}

	/** Returns the user name extracted from the pre-commit branch name. */
	public String getUsername() {
		return PreCommitUtils.extractUserName(getCommit().getBranchName());
	}

	/** Returns the commit that this upload is based on. */
	public CommitDescriptor getParentCommit() {
		return parentCommit;
	}

	/**
	 * Returns a {@link PairList} with the new files.
	 *
	 * First component, the path of the file; second, the content.
	 */
	public PairList<String, String> getNewFiles() {
		return newFiles;
	}

	/**
	 * Returns a {@link PairList} with the changed files.
	 *
	 * First component, the path of the file; second, the content.
	 */
	public PairList<String, String> getChangedFiles() {
		return changedFiles;
	}

	/** Returns the paths of all deleted files. */
	public List<String> getDeletedFiles() {
		return deletedFiles;
	}

	/** Returns whether the upload is empty, i.e. it doesn't add, delete, or modify any files. */
	public boolean isEmpty() {
		// True only when all three lists are empty; an upload with only deletions is not empty.
		return newFiles.isEmpty() && changedFiles.isEmpty() && deletedFiles.isEmpty();
	}
}
