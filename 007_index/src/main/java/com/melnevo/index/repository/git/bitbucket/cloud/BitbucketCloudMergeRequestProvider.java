/*
 * Supplies Bitbucket Cloud pull requests to the generic merge request handling: it lists or
 * fetches them through the client helper and wraps each in an adapter that maps its fields to the
 * common model. The adapter reads from the wrapped pull request on each call, while getIdentifier,
 * getCommit and getUrl also go through the helper. Fork detection compares the configured
 * repository name, part by part, with the pull request's source repository.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClientHelper;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudWorkspace;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;

import java.time.Instant;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Reads merge requests from Bitbucket and converts them into Melnevo-internal format (=
 * {@link IMergeRequestAdapter}). The client helper is used to retrieve the merge requests from the repository.
 */
public class BitbucketCloudMergeRequestProvider extends MergeRequestProvider<BitbucketCloudPullRequest, MergeRequestBuildJob> {
	/**
	 * Shared with the creator; every remote read and each repository-name lookup goes through it.
	 */
	private final BitbucketCloudClientHelper clientHelper;

	public BitbucketCloudMergeRequestProvider(BitbucketCloudClientHelper clientHelper) {
		super(null, null);
		this.clientHelper = clientHelper;
	}

	@Override
	public List<BitbucketCloudPullRequest> getPlatformMergeRequests() throws ServiceCallException {
		try {
			return clientHelper.getAllPullRequests();
		} catch (JsonSerializationException | StorageException e) {
			throw new ServiceCallException(e);
		}
	}

	@Override
	public @Nullable BitbucketCloudPullRequest getPlatformMergeRequest(long id) throws ServiceCallException {
		// A single fetch by id; the result may be null, as the return annotation allows.
		return clientHelper.getPullRequest(id);
	}

	@Override
	protected IMergeRequestAdapter createMergeRequestAdapter(BitbucketCloudPullRequest pullRequest) {
		return new IMergeRequestAdapter() {
			@Override
			public MergeRequestIdentifier getIdentifier() {
				// Pairs the configured repository name with the pull request id, e.g. "team/app"
				// and 42.
				return new MergeRequestIdentifier(clientHelper.getRepositoryName(), pullRequest.getId());
			}

			@Override
			public EMergeRequestStatus getStatus() {
				EMergeRequestStatus status;
				// Only OPEN and MERGED have counterparts; every other state maps to OTHER.
				switch (pullRequest.getState()) {
				case OPEN -> status = EMergeRequestStatus.OPEN;
				case MERGED -> status = EMergeRequestStatus.MERGED;
				default -> status = EMergeRequestStatus.OTHER;
				}
				return status;
			}

			@Override
			public String getTitle() {
				return pullRequest.getTitle();
			}

			@Override
			public String getSourceBranch() {
				return pullRequest.getSourceBranchName();
			}

			@Override
			public String getCommit() throws ServiceCallException {
				// Asks the client for the full hash of the source commit hash on every call, so
				// each call is a remote lookup.
				return clientHelper.getFullCommitHash(pullRequest.getSourceCommitHash());
			}

			@Override
			public String getTargetBranch() {
				return pullRequest.getDestinationBranchName();
			}

			@Override
			public String getUrl() {
				return clientHelper.getPullRequestUrl(pullRequest.getId());
			}

			@Override
			public Long getCreatedAt() {
				// Instant.parse accepts only an ISO-8601 instant; any other format throws
				// DateTimeParseException.
				return Instant.parse(pullRequest.getCreatedOn()).toEpochMilli();
			}

			@Override
			public Long getUpdatedAt() {
				return Instant.parse(pullRequest.getUpdatedOn()).toEpochMilli();
			}
		};
	}

	@Override
	protected boolean isCrossRepositoryMergeRequest(@NonNull BitbucketCloudPullRequest pullRequest) throws ServiceCallException {
		// Splits at the first slash only, so "team/app" gives ["team", "app"] and a braced "{...}"
		// part stays whole.
		String[] parts = clientHelper.getRepositoryName().split("/", 2);
		// we check whether the source repository is the same as the target repository
		// if at least one of them is different then it's a fork

		// this is a bit complicated since the repository name can either be the names of the workspace and repo
		// or identifiers using {} notation
		if (parts[0].startsWith("{")) {
			// Workspace given in braces: compare with the source repository's workspace UUID,
			// fetching the workspace if the repository object lacks it.
			BitbucketCloudWorkspace workspace = getOrFetchWorkspace(pullRequest.getSource().getRepository());
			if (!workspace.getUuid().equals(parts[0])) {
				return true;
			}
		} else {
			// Plain names: compare the first segment of the source full name, e.g. source
			// "alice/app" against configured "team/app" returns true.
			String[] pullRequestRepoParts = pullRequest.getSource().getRepository().getFullName().split("/", 2);
			if (!pullRequestRepoParts[0].equals(parts[0])) {
				return true;
			}
		}

		// Workspaces match, so the repository part decides, by UUID if braced, else by the second
		// full-name segment.
		if (parts[1].startsWith("{")) {
			BitbucketCloudRepository repository = pullRequest.getSource().getRepository();
			return !repository.getUuid().equals(parts[1]);
		}
		String[] pullRequestRepoParts = pullRequest.getSource().getRepository().getFullName().split("/", 2);
		return !pullRequestRepoParts[1].equals(parts[1]);
	}

	/**
	 * Returns the workspace of the given repository, fetching it separately if it is not included in the repository
	 * object.
	 */
	private BitbucketCloudWorkspace getOrFetchWorkspace(BitbucketCloudRepository repository) throws ServiceCallException {
		// Uses the embedded workspace when present, avoiding a request.
		if (repository.getWorkspace() != null) {
			return repository.getWorkspace();
		}

		return clientHelper.getWorkspace(repository);
	}

	@Override
	public String getRepositoryName() {
		return clientHelper.getRepositoryName();
	}
}
