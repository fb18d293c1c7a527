/*
 * Gives the generic merge request machinery access to the Scm-Manager pull requests of one
 * repository, through a ScmManagerClient. It fetches lookups by id and the list of open pull
 * requests from the client. Each platform object is wrapped in an inner adapter, which turns its
 * string id, raw status and ISO timestamps into the values MergeRequestProvider expects. The
 * adapter reads repositoryIdentifier and client from the enclosing provider instance.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequests;

import java.time.Instant;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;

/**
 * {@link ScmManagerMergeRequestProvider} class which implements {@link MergeRequestProvider} .
 * This class contains functionalities to access pull request information from
 * the Scm-Manager API.
 */
public class ScmManagerMergeRequestProvider extends MergeRequestProvider<ScmManagerPullRequests.PullRequest, MergeRequestBuildJob> {

	/**
	 * Raw status values, compared case-sensitively in the adapter's switch.
	 */
	private static final String STATUS_OPEN = "OPEN";
	private static final String STATUS_MERGED = "MERGED";
	private final PlatformRepositoryIdentifier repositoryIdentifier;
	private final ScmManagerClient client;

	public ScmManagerMergeRequestProvider(String repositoryName, ScmManagerClient client) {
		super(null, null);

		// repositoryName must have a format that PlatformRepositoryIdentifier.fromRepositoryName
		// accepts. It is parsed once here and reused by every call.
		repositoryIdentifier = PlatformRepositoryIdentifier.fromRepositoryName(repositoryName);
		this.client = client;
	}

	@Override
	public ScmManagerPullRequests.@Nullable PullRequest getPlatformMergeRequest(long id) throws ServiceCallException {
		return client.getPullRequest(repositoryIdentifier, id);
	}

	@Override
	protected List<ScmManagerPullRequests.PullRequest> getPlatformMergeRequests() throws ServiceCallException {
		// Only open pull requests are listed here. Others can still be fetched one at a time
		// through getPlatformMergeRequest.
		return client.getOpenPullRequests(repositoryIdentifier);
	}

	@Override
	protected IMergeRequestAdapter createMergeRequestAdapter(ScmManagerPullRequests.PullRequest pullRequest) {
		return new ScmManagerMergeRequestAdapter(pullRequest);
	}

	@Override
	protected boolean isCrossRepositoryMergeRequest(ScmManagerPullRequests.@NonNull PullRequest pullRequest) {
		// Always false: every pull request is treated as coming from the same repository.
		return false;
	}

	@Override
	public String getRepositoryName() {
		return repositoryIdentifier.asRepositoryName();
	}

	private class ScmManagerMergeRequestAdapter implements IMergeRequestAdapter {

		private final ScmManagerPullRequests.PullRequest pullRequest;

		private ScmManagerMergeRequestAdapter(ScmManagerPullRequests.PullRequest pullRequest) {
			this.pullRequest = pullRequest;
		}

		@Override
		public MergeRequestIdentifier getIdentifier() {
			// The platform id is a string. A non-numeric id throws NumberFormatException here and
			// in getUrl.
			return new MergeRequestIdentifier(repositoryIdentifier.asRepositoryName(),
					Long.parseLong(pullRequest.getId()));
		}

		@Override
		public EMergeRequestStatus getStatus() {
			EMergeRequestStatus status;
			// Any status other than OPEN or MERGED, including lower-case variants, maps to OTHER.
			switch (pullRequest.getStatus()) {
			case STATUS_OPEN:
				status = EMergeRequestStatus.OPEN;
				break;
			case STATUS_MERGED:
				status = EMergeRequestStatus.MERGED;
				break;
			default:
				status = EMergeRequestStatus.OTHER;
				break;
			}
			return status;
		}

		@Override
		public String getTitle() {
			return pullRequest.getTitle();
		}

		@Override
		public String getSourceBranch() {
			return pullRequest.getSourceBranch();
		}

		@Override
		public String getCommit() {
			return pullRequest.getSourceRevision();
		}

		@Override
		public String getTargetBranch() {
			return pullRequest.getTargetBranch();
		}

		@Override
		public String getUrl() {
			return client.getPullRequestUrl(Long.parseLong(pullRequest.getId()),
					repositoryIdentifier.asRepositoryName());
		}

		@Override
		public Long getCreatedAt() {
			// creationDate must be an ISO-8601 instant in UTC with a trailing Z, or Instant.parse
			// throws DateTimeParseException.
			return Instant.parse(pullRequest.getCreationDate()).toEpochMilli();
		}

		@Override
		public Long getUpdatedAt() {
			String lastModified = pullRequest.getLastModified();
			// When there is no last-modified value, the creation time is returned instead, so a
			// pull request that was never modified reports equal created and updated times.
			if (lastModified != null) {
				return Instant.parse(lastModified).toEpochMilli();
			}
			return getCreatedAt();
		}

	}
}
