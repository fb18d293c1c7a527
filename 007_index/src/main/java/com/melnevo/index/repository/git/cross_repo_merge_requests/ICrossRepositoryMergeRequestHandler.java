package com.melnevo.index.repository.git.cross_repo_merge_requests;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Handler knowing how to handle merge requests of a specific platform, e.g. GitHub, GitLab, etc.
 *
 * @param <PlatformSpecificMergeRequest> A merge request type
 */
public interface ICrossRepositoryMergeRequestHandler<PlatformSpecificMergeRequest> {
	/**
	 * Returns the source branch record that is keyed and stored by the source branches index.
	 */
	CrossRepositoryMergeRequestSourceBranch getSourceBranch(@NonNull PlatformSpecificMergeRequest mergeRequest);

	/**
	 * Tells whether the merge request comes from another repository than the one being indexed.
	 */
	boolean isCrossRepositoryMergeRequest(@NonNull PlatformSpecificMergeRequest mergeRequest);
}
