package com.melnevo.index.repository.git;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.index.repository.git.autogc.PendingGarbageCollectionIndex;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Set of module registered indices that contain information only relevant for git projects.
 */
public record GitIndices(
		GitRepositoryInfoIndex gitInfoIndex, ServerOptionIndex serverOptionIndex,
		AccessTokenIndex accessTokenIndex, PostponedRollbackIndex postponedRollbackIndex,
		PendingGarbageCollectionIndex pendingGarbageCollectionIndex,
		CrossRepositoryMergeRequestSourceBranchesIndex crossRepositoryMergeRequestSourceBranchesIndex
) {
	/**
	 * Compact constructor: every index must be non-null, so a record that was built can always
	 * hand out all six indices. The null checks run before the fields are assigned, and a null
	 * argument fails right here instead of at the first use of that index.
	 */
	public GitIndices {
		CCSMAssert.isNotNull(serverOptionIndex, "ServerOptionIndex must not be null.");
		CCSMAssert.isNotNull(accessTokenIndex, "AccessTokenIndex must not be null.");
		CCSMAssert.isNotNull(postponedRollbackIndex, "PostponedRollbackIndex must not be null.");
		CCSMAssert.isNotNull(pendingGarbageCollectionIndex,
				"Index layer for PendingGarbageCollectionIndex must not be null.");
		CCSMAssert.isNotNull(gitInfoIndex, "Git Info Index must not be null.");
		CCSMAssert.isNotNull(crossRepositoryMergeRequestSourceBranchesIndex,
				"CrossRepositoryMergeRequestSourceBranchesIndex must not be null.");
	}
}
