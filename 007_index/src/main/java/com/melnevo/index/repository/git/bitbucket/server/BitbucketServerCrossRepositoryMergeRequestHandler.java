/*
 * Decides whether a Bitbucket Server pull request comes from a different repository than the one
 * it targets. If so, it describes where the source branch can be fetched: the server-side
 * pull-request ref, the source repository's slug and the source branch's display name.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.ICrossRepositoryMergeRequestHandler;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Provides methods to interact with pull requests, including methods to get the branches that reference the pull
 * request.
 */
public class BitbucketServerCrossRepositoryMergeRequestHandler
		implements ICrossRepositoryMergeRequestHandler<BitbucketServerPullRequest> {

	@Override
	public CrossRepositoryMergeRequestSourceBranch getSourceBranch(@NonNull BitbucketServerPullRequest mergeRequest) {
		return new CrossRepositoryMergeRequestSourceBranch(getRemoteRef(mergeRequest),
				getSourceIdentifier(mergeRequest), getRemoteSourceBranch(mergeRequest));
	}

	private static String getRemoteRef(@NonNull BitbucketServerPullRequest mergeRequest) {
		// Example: pull request 42 gives "refs/pull-requests/42/from".
		return "refs/pull-requests/" + mergeRequest.id() + "/from";
	}

	private static String getSourceIdentifier(@NonNull BitbucketServerPullRequest mergeRequest) {
		return mergeRequest.sourceBranch().repository().getSlug();
	}

	private static String getRemoteSourceBranch(@NonNull BitbucketServerPullRequest mergeRequest) {
		return mergeRequest.sourceBranch().displayId();
	}

	@Override
	public boolean isCrossRepositoryMergeRequest(@NonNull BitbucketServerPullRequest mergeRequest) {
		// A pull request is cross-repository when the project keys or the slugs differ, compared
		// without regard to case. For example, PROJ/app against proj/APP counts as the same
		// repository, while PROJ/app against PROJ/app-fork does not.
		return !mergeRequest.sourceBranch().repository().getProjectKey()
				.equalsIgnoreCase(mergeRequest.targetBranch().repository().getProjectKey()) || !mergeRequest
				.sourceBranch().repository().getSlug().equalsIgnoreCase(mergeRequest.targetBranch().repository().getSlug());
	}

}
