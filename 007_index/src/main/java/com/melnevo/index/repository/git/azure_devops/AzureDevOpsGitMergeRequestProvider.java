/*
 * Lists Azure DevOps pull requests through the client and wraps each in an adapter that exposes it
 * in the shared merge request form. Only active pull requests are listed; branch refs lose their
 * refs/heads/ prefix, and a source ref starting with refs/pull/ marks a cross-repository request.
 * Status, timestamps and URL are derived from the DTO and the client on each adapter call.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestDto;

import java.time.Instant;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides {@link AzureDevOpsGitPullRequestDto}s.
 *
 * @see MergeRequestProvider
 */
public class AzureDevOpsGitMergeRequestProvider
		extends MergeRequestProvider<AzureDevOpsGitPullRequestDto, MergeRequestBuildJob> {

	/**
	 * A source ref with this prefix marks a cross-repository pull request.
	 */
	private static final String SOURCE_REF_CROSS_REPO_PREFIX = "refs/pull/";

	/**
	 * Stripped from source and target refs to give plain branch names.
	 */
	private static final String SOURCE_REF_HEADS_PREFIX = "refs/heads/";

	private final String repositoryName;
	private final AzureDevOpsGitClient client;

	public AzureDevOpsGitMergeRequestProvider(String repositoryName, AzureDevOpsGitClient client) {
		super(null, null);
		this.repositoryName = repositoryName;
		this.client = client;
	}

	@Override
	public List<AzureDevOpsGitPullRequestDto> getPlatformMergeRequests() throws ServiceCallException {
		return client.getActivePullRequests();
	}

	@Override
	public @Nullable AzureDevOpsGitPullRequestDto getPlatformMergeRequest(long id) throws ServiceCallException {
		// Fetches the pull request by id on every call; nothing is cached here.
		return client.getPullRequest(id);
	}

	@Override
    protected IMergeRequestAdapter createMergeRequestAdapter(AzureDevOpsGitPullRequestDto pullRequest) {
		return new AzureDevOpsMergeRequestAdapter(pullRequest);
	}

	@Override
    protected boolean isCrossRepositoryMergeRequest(@NonNull AzureDevOpsGitPullRequestDto pullRequest) {
		return pullRequest.getSourceBranch().startsWith(SOURCE_REF_CROSS_REPO_PREFIX);
	}

	@Override
	public String getRepositoryName() {
		return repositoryName;
	}

	/**
	 * Inner class, so identifier and URL can use the provider's repository name and client.
	 */
	private class AzureDevOpsMergeRequestAdapter implements IMergeRequestAdapter {
		private final AzureDevOpsGitPullRequestDto pullRequest;

		private AzureDevOpsMergeRequestAdapter(AzureDevOpsGitPullRequestDto pullRequest) {
			this.pullRequest = pullRequest;
		}

		@Override
		public MergeRequestIdentifier getIdentifier() {
			return new MergeRequestIdentifier(repositoryName, pullRequest.getId());
		}

		@Override
		public EMergeRequestStatus getStatus() {
			// Active is checked before completed; any other state maps to OTHER.
			if (pullRequest.isActive()) {
				return EMergeRequestStatus.OPEN;
			} else if (pullRequest.isCompleted()) {
				return EMergeRequestStatus.MERGED;
			} else {
				return EMergeRequestStatus.OTHER;
			}
		}

		@Override
		public String getTitle() {
			return pullRequest.getTitle();
		}

		@Override
		public String getSourceBranch() {
			return sanitizeBranchName(pullRequest.getSourceBranch());
		}

		@Override
		public String getCommit() {
			// Reports the pull request's last merge source commit id as its commit.
			return pullRequest.getLastMergeSourceCommitId();
		}

		@Override
		public String getTargetBranch() {
			return sanitizeBranchName(pullRequest.getTargetBranch());
		}

		private String sanitizeBranchName(String refName) {
			// Example: refs/heads/feature/login becomes feature/login.
			return StringUtils.stripPrefix(refName, SOURCE_REF_HEADS_PREFIX);
		}

		@Override
		public String getUrl() {
			return client.getPullRequestUrl(pullRequest.getId());
		}

		@Override
		public Long getCreatedAt() {
			// Instant.parse needs an ISO-8601 instant string and throws DateTimeParseException
			// otherwise; the result is epoch milliseconds.
			return Instant.parse(pullRequest.getCreationDate()).toEpochMilli();
		}

		@Override
		public Long getUpdatedAt() {
			/* Uses the date of the source commit, but never earlier than the creation date. */
			String headCommitDate = pullRequest.getHeadCommitDate();
			if (headCommitDate == null) {
				/* fall back to the creation date */
				return getCreatedAt();
			} else {
				// Example: a head commit at 1000 ms and creation at 5000 ms give 5000.
				return Long.max(Instant.parse(headCommitDate).toEpochMilli(), getCreatedAt());
			}
		}
	}
}
