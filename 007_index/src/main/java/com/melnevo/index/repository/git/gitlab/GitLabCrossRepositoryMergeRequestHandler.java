package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.ICrossRepositoryMergeRequestHandler;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Implements the functionality to support analyses of merge requests originating from a fork of the project.
 */
public class GitLabCrossRepositoryMergeRequestHandler implements ICrossRepositoryMergeRequestHandler<GitLabMergeRequest> {

	@Override
	public CrossRepositoryMergeRequestSourceBranch getSourceBranch(@NonNull GitLabMergeRequest mergeRequest) {
		return new CrossRepositoryMergeRequestSourceBranch(
				getRemoteRef(mergeRequest),
				getSourceIdentifier(mergeRequest),
				mergeRequest.sourceBranch()
		);
	}

	@Override
	public boolean isCrossRepositoryMergeRequest(@NonNull GitLabMergeRequest mergeRequest) {
		return isCrossRepoMergeRequest(mergeRequest);
	}

	/**
	 * Compares the source and target project IDs of the merge request to determine whether the merge request is a
	 * fork merge request.
	 */
	public static boolean isCrossRepoMergeRequest(@NonNull GitLabMergeRequest mergeRequest) {
		// Compares project ids; a merge request inside a single project has equal ids and is not
		// cross-repository.
		return mergeRequest.sourceProjectId() != mergeRequest.targetProjectId();
	}

	/**
	 * Instead of a source repository URL, a remote ref of the merge request is provided to the
	 * {@link ICrossRepositoryMergeRequestHandler}.
	 */
	private static String getRemoteRef(@NonNull GitLabMergeRequest mergeRequest) {
		// The head ref of the merge request exists in the target project, so the fork does not
		// need to be reachable; for id 12 it is "refs/merge-requests/12/head".
		return "refs/merge-requests/" + mergeRequest.id() + "/head";
	}

	private static String getSourceIdentifier(@NonNull GitLabMergeRequest mergeRequest) {
		// Uses the author's display name as the source identifier rather than a project path.
		return mergeRequest.author().name();
	}

}
