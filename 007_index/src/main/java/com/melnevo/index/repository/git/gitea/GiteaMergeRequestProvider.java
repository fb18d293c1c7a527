/*
 * Adapts Gitea's pull request API to the generic merge request provider. It fetches a single pull
 * request or all open ones through GiteaClient. It then wraps each one in an inner adapter that
 * maps the number, state, branches, head commit, URL and timestamps onto the generic fields. The
 * repository identifier is parsed once in the constructor and shared by the provider and its
 * adapters, since the inner class reads the outer field.
 */
package com.melnevo.index.repository.git.gitea;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequest;

import java.time.Instant;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;

/**
 * Implementation of the {@link MergeRequestProvider} for Gitea.
 */
public class GiteaMergeRequestProvider extends MergeRequestProvider<GiteaPullRequest, MergeRequestBuildJob> {

	private final PlatformRepositoryIdentifier repositoryIdentifier;
	private final GiteaClient client;

	public GiteaMergeRequestProvider(String repositoryName, GiteaClient client) {
		super(null, null);
		repositoryIdentifier = PlatformRepositoryIdentifier.fromRepositoryName(repositoryName);
		this.client = client;
	}

	@Override
	public @Nullable GiteaPullRequest getPlatformMergeRequest(long id) throws ServiceCallException {
		return client.getPullRequest(repositoryIdentifier, id);
	}

	@Override
	protected List<GiteaPullRequest> getPlatformMergeRequests() throws ServiceCallException {
		// Only open pull requests are listed, so closed or merged ones are reached only through
		// getPlatformMergeRequest by id.
		return client.getOpenPullRequests(repositoryIdentifier);
	}

	@Override
	protected MergeRequestProvider.IMergeRequestAdapter createMergeRequestAdapter(GiteaPullRequest giteaPullRequest) {
		return new GiteaMergeRequestAdapter(giteaPullRequest);
	}

	@Override
	protected boolean isCrossRepositoryMergeRequest(@NonNull GiteaPullRequest giteaPullRequest) throws ServiceCallException {
		// A pull request is cross-repository when the source and target repositories have
		// different full names, for example a pull request from a fork.
		return !giteaPullRequest.sourceBranchInfo().repo().fullName().equals(giteaPullRequest.targetBranchInfo().repo().fullName());
	}

	@Override
	public String getRepositoryName() {
		return repositoryIdentifier.asRepositoryName();
	}

	/**
	 * A non-static inner class, so that getIdentifier can use the provider's repository
	 * identifier.
	 */
	private class GiteaMergeRequestAdapter implements MergeRequestProvider.IMergeRequestAdapter {

		private final GiteaPullRequest giteaPullRequest;
		private static final String STATUS_OPEN = "open";

		private GiteaMergeRequestAdapter(GiteaPullRequest pullRequest) {
			giteaPullRequest = pullRequest;
		}

		@Override
		public MergeRequestIdentifier getIdentifier() {
			return new MergeRequestIdentifier(repositoryIdentifier.asRepositoryName(), giteaPullRequest.number());
		}

		@Override
		public EMergeRequestStatus getStatus() {
			// The "open" state is checked first, so the merged flag matters only for closed pull
			// requests. A closed pull request that is not merged maps to OTHER.
			if (giteaPullRequest.state().equals(STATUS_OPEN)) {
				return EMergeRequestStatus.OPEN;
			}
			if (giteaPullRequest.merged()) {
				return EMergeRequestStatus.MERGED;
			}

			return EMergeRequestStatus.OTHER;
		}

		@Override
		public String getTitle() {
			return giteaPullRequest.title();
		}

		@Override
		public String getSourceBranch() {
			return giteaPullRequest.sourceBranchInfo().ref();
		}

		@Override
		public String getCommit() {
			// The commit is the head SHA of the source branch.
			return giteaPullRequest.sourceBranchInfo().sha();
		}

		@Override
		public String getTargetBranch() {
			return giteaPullRequest.targetBranchInfo().ref();
		}

		@Override
		public String getUrl() {
			return giteaPullRequest.url();
		}

		@Override
		public Long getCreatedAt() {
			// Instant.parse requires an ISO-8601 instant with a zone or offset. Any other format
			// throws DateTimeParseException.
			return Instant.parse(giteaPullRequest.createdAt()).toEpochMilli();
		}

		@Override
		public Long getUpdatedAt() {
			return Instant.parse(giteaPullRequest.updatedAt()).toEpochMilli();
		}
	}
}
