/*
 * Decides whether a GitHub pull request comes from another repository and describes its source
 * branch. A pull request counts as cross-repository only when both head and base repositories are
 * known and their generated IDs differ.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.ICrossRepositoryMergeRequestHandler;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.egit.github.core.PullRequest;
import org.eclipse.egit.github.core.Repository;

/**
 * {@link ICrossRepositoryMergeRequestHandler} interface implementation for GitHub merge requests.
 */
public class GitHubCrossRepositoryMergeRequestHandler implements ICrossRepositoryMergeRequestHandler<PullRequest> {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public CrossRepositoryMergeRequestSourceBranch getSourceBranch(@NonNull PullRequest pullRequest) {
		// The head label is split at its first colon into source identifier and branch, e.g.
		// "alice:fix:part2" gives "alice" and "fix:part2", so colons in the branch name survive.
		Pair<String, String> sourceIdentifierAndRemoteSourceBranch =
				StringUtils.splitAtFirst(getHeadLabel(pullRequest), ':');
		return new CrossRepositoryMergeRequestSourceBranch(
				getRemoteRef(pullRequest),
				sourceIdentifierAndRemoteSourceBranch.getFirst(),
				sourceIdentifierAndRemoteSourceBranch.getSecond());
	}

	@Override
	public boolean isCrossRepositoryMergeRequest(@NonNull PullRequest pullRequest) {
		return isCrossRepoMergeRequest(pullRequest);
	}

	private static String getRemoteRef(@NonNull PullRequest pullRequest) {
		// GitHub publishes each pull request's head commit under refs/pull/<number>/head in the
		// base repository, so the source can be fetched without access to the fork.
		return "refs/pull/" + pullRequest.getNumber() + "/head";
	}

	private static String getHeadLabel(@NonNull PullRequest pullRequest) {
		return pullRequest.getHead().getLabel();
	}

	public static boolean isCrossRepoMergeRequest(@NonNull PullRequest pullRequest) {
		Repository headRepo = pullRequest.getHead().getRepo();
		Repository baseRepo = pullRequest.getBase().getRepo();
		// A head repository can be missing, for example when the fork was deleted; such pull
		// requests are treated as same-repository rather than failing.
		if (headRepo == null || baseRepo == null) {
			LOGGER.debug("Source or target repository for pull request {} could not be found. Head ref is '{}', " +
							"base ref is '{}'. This will not be handled as a cross-repository pull request.",
					pullRequest.getNumber(), pullRequest.getHead().getRef(), pullRequest.getBase().getRef());
			return false;
		}

		String headRepoId = headRepo.generateId();
		String baseRepoId = baseRepo.generateId();

		// Pull requests within the same repository are not cross-repository pull requests
		return !Objects.equals(headRepoId, baseRepoId);
	}
}
