/*
 * Adapts the generic merge request provider to GitLab for one repository. It lists open merge
 * requests and fetches single ones through the shared client, then wraps GitLab merge request and
 * commit status records in adapters that turn GitLab state strings into the common status enums.
 * The base class gets a cross-repository handler and a build job handler built from the same
 * client and repository name. A single fetch yields null when GitLab reports the merge request as
 * not found, and a merge request counts as supported only if the base check passes and it has both
 * a commit sha and a target branch.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.EMergeRequestBuildStatus;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.git.gitlab.data.GitLabCommitStatus;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;

import java.time.Instant;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.lib.commons.string.StringUtils;

public class GitLabMergeRequestProvider extends MergeRequestProvider<GitLabMergeRequest, GitLabCommitStatus> {

	private static final String STATUS_OPEN = "opened";

	private static final String STATUS_MERGED = "merged";

	private final String repositoryName;

	private final GitLabClient client;

	public GitLabMergeRequestProvider(String repositoryName, GitLabClient client,
			IncludeExcludeRegexSupport buildIncludeExcludeRegexSupport) {
		// The build job handler is built from the constructor arguments because the fields are not
		// yet assigned when super runs.
		super(new GitLabCrossRepositoryMergeRequestHandler(), new GitLabMergeRequestBuildJobHandler(client,
				repositoryName, buildIncludeExcludeRegexSupport));
		this.repositoryName = repositoryName;
		this.client = client;
	}

	@Override
	protected List<GitLabMergeRequest> getPlatformMergeRequests() throws ServiceCallException {
		return client.listOpenMergeRequests(repositoryName);
	}

	@Override
	public @Nullable GitLabMergeRequest getPlatformMergeRequest(long mergeRequestId) throws ServiceCallException {
		try {
			return client.getMergeRequest(repositoryName, mergeRequestId);
		} catch (ServiceCallException sce) {
			// A failure whose message carries GitLab's 404 body is read as a deleted merge request
			// and returns null; every other failure is rethrown unchanged.
			if (wasMergeRequestDeleted(sce)) {
				return null;
			}
			throw sce;
		}
	}

	/**
	 * Detection depends on the exact JSON error text being embedded in the exception message, so a
	 * 404 reported in another form is rethrown instead of returning null.
	 */
	private static boolean wasMergeRequestDeleted(ServiceCallException sce) {
		return sce.getMessage()
				.contains(
						"{\"message\":\"404 Not found\"}");
	}

	@Override
	protected MergeRequestProvider.@NonNull IMergeRequestAdapter createMergeRequestAdapter(
			GitLabMergeRequest mergeRequest) {
		return new GitLabMergeRequestAdapter(mergeRequest);
	}

	@Override
	protected MergeRequestProvider.IMergeRequestBuildJobAdapter createMergeRequestBuildJobAdapter(
			GitLabCommitStatus commitStatus) {
		return new GitLabBuildJobAdapter(commitStatus);
	}

	@Override
	public boolean isMergeRequestSupported(@NonNull GitLabMergeRequest gitLabMergeRequest) throws ServiceCallException {
		// The incompleteness check runs only when the base check already accepted the merge
		// request.
		return super.isMergeRequestSupported(gitLabMergeRequest) && !isIncompleteMergeRequest(gitLabMergeRequest);
	}

	private static boolean isIncompleteMergeRequest(@NonNull GitLabMergeRequest gitLabMergeRequest) {
		// The adapter exposes sha and target branch as the commit and target branch, so a merge
		// request missing either one is rejected here.
		return StringUtils.isEmpty(gitLabMergeRequest.sha()) || StringUtils.isEmpty(gitLabMergeRequest.targetBranch());
	}

	@Override
	public boolean isCrossRepositoryMergeRequest(@NonNull GitLabMergeRequest mergeRequest) {
		return GitLabCrossRepositoryMergeRequestHandler.isCrossRepoMergeRequest(mergeRequest);
	}

	@Override
	public String getRepositoryName() {
		return repositoryName;
	}

	/** Adapter exposing the GitLab merge request object through {@link IMergeRequestAdapter}. */
	private class GitLabMergeRequestAdapter implements MergeRequestProvider.IMergeRequestAdapter {

		private final GitLabMergeRequest mergeRequest;

		private GitLabMergeRequestAdapter(GitLabMergeRequest mergeRequest) {
			this.mergeRequest = mergeRequest;
		}

		@Override
		public MergeRequestIdentifier getIdentifier() {
			// The identifier pairs this provider's repository name with the GitLab merge request
			// id.
			return new MergeRequestIdentifier(repositoryName, mergeRequest.id());
		}

		@Override
		public EMergeRequestStatus getStatus() {
			EMergeRequestStatus status;
			// Only "opened" and "merged" are mapped explicitly; any other state string becomes
			// OTHER.
			switch (mergeRequest.state()) {
			case STATUS_OPEN:
				status = EMergeRequestStatus.OPEN;
				break;
			case STATUS_MERGED:
				status = EMergeRequestStatus.MERGED;
				break;
			default:
				status = EMergeRequestStatus.OTHER;
			}
			return status;
		}

		@Override
		public String getTitle() {
			return mergeRequest.title();
		}

		@Override
		public String getSourceBranch() {
			return mergeRequest.sourceBranch();
		}

		@Override
		public String getCommit() {
			return mergeRequest.sha();
		}

		@Override
		public String getTargetBranch() {
			return mergeRequest.targetBranch();
		}

		@Override
		public String getUrl() {
			// The URL comes from the client, built from repository name and id, not from the merge
			// request record.
			return client.getMergeRequestUrl(repositoryName, mergeRequest.id());
		}

		@Override
		public Long getCreatedAt() {
			// The timestamp must be ISO-8601 instant text with an offset, otherwise Instant.parse
			// throws DateTimeParseException; the result is epoch milliseconds.
			return Instant.parse(mergeRequest.createdAt()).toEpochMilli();
		}

		@Override
		public Long getUpdatedAt() {
			return Instant.parse(mergeRequest.updatedAt()).toEpochMilli();
		}
	}

	/** Adapter exposing a GitLab commit status through {@link IMergeRequestBuildJobAdapter}. */
	private static record GitLabBuildJobAdapter(GitLabCommitStatus commitStatus)
			implements IMergeRequestBuildJobAdapter {

		@Override
		public EMergeRequestBuildStatus getStatus() {
			EMergeRequestBuildStatus status;
			// Finished pipeline states, and also "manual", count as completed; queued or running
			// states count as in progress; any unlisted string yields UNKNOWN.
			switch (commitStatus.status()) {
			case "success":
			case "failed":
			case "warning":
			case "canceled":
			case "skipped":
				status = EMergeRequestBuildStatus.COMPLETED;
				break;
			case "manual":
				status = EMergeRequestBuildStatus.COMPLETED;
				break;
			case "running":
			case "pending":
			case "created":
			case "scheduled":
				status = EMergeRequestBuildStatus.IN_PROGRESS;
				break;
			default:
				status = EMergeRequestBuildStatus.UNKNOWN;
			}
			return status;
		}

		@Override
		public @NonNull String getName() {
			return commitStatus().name();
		}
	}
}
