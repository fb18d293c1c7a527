/*
 * Adapts Bitbucket Server pull requests and their commit build statuses to the generic merge
 * request provider. Through one client it lists open pull requests and fetches single ones by id.
 * Each pull request and each status is then wrapped in an adapter that maps server states and
 * fields onto the shared enums and values. Cross-repository detection and build-status filtering
 * go to the two helpers built in the constructor. A lookup of a pull request that the server
 * reports as deleted yields null instead of an error.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.EMergeRequestBuildStatus;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.jetbrains.annotations.VisibleForTesting;

public class BitbucketServerMergeRequestProvider
		extends MergeRequestProvider<BitbucketServerPullRequest, CommitStatus> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * These are state strings exactly as the server reports them, used as switch labels in the
	 * status mapping.
	 */
	@VisibleForTesting
	static final String OPEN_STATE = "OPEN";

	@VisibleForTesting
	static final String MERGED_STATE = "MERGED";

	private final PlatformRepositoryIdentifier repositoryIdentifier;
	private final BitbucketServerClient client;

	public BitbucketServerMergeRequestProvider(PlatformRepositoryIdentifier repositoryIdentifier,
											   BitbucketServerClient client,
											   IncludeExcludeRegexSupport buildIncludeExcludeRegexSupport) {
		// The build job handler receives the same client, so status lookups and pull request
		// lookups go to one server with one login.
		super(new BitbucketServerCrossRepositoryMergeRequestHandler(),
				new BitbucketServerMergeRequestBuildJobHandler(client, buildIncludeExcludeRegexSupport));
		this.repositoryIdentifier = repositoryIdentifier;
		this.client = client;
	}

	@Override
	public List<BitbucketServerPullRequest> getPlatformMergeRequests() throws ServiceCallException {
		// Only open pull requests are returned by this listing.
		return client.getOpenPullRequests(repositoryIdentifier);
	}

	@Override
	public @Nullable BitbucketServerPullRequest getPlatformMergeRequest(long mergeRequestId)
        throws ServiceCallException {
		try {
			return client.getPullRequest(repositoryIdentifier, mergeRequestId);
		} catch (ServiceCallException e) {
			if (wasPullRequestDeleted(e)) {
				// It can happen that the next merge request is outdated already.
				// Calling getMergeRequest for it results in 404 from the API.
				return null;
			}
			// Any other failure, including a 404 that is not recognised as a deleted pull request,
			// propagates to the caller.
			throw e;
		}
	}

	/**
	 * Reports a deleted pull request only when the status is 404 and the JSON body has an "errors"
	 * array with at least one entry whose exceptionName matches the no-such-pull-request
	 * exception, ignoring case. A 404 with other errors, a non-array "errors" or an unparsable
	 * body gives false; in the unparsable case the body is logged first.
	 */
	private static boolean wasPullRequestDeleted(ServiceCallException e) {
		if (e.getStatusCode() != 404) {
			return false;
		}
		ObjectMapper mapper = new ObjectMapper();
		try {
			JsonNode errorsResponse = mapper.readTree(e.getResponseBody());
			if (!errorsResponse.hasNonNull("errors")) {
				return false;
			}

			JsonNode errors = errorsResponse.get("errors");
			if (!errors.isArray()) {
				return false;
			}

			for (JsonNode error : errors) {
				if (error.has("exceptionName") && error.get("exceptionName").asText()
						.equalsIgnoreCase("com.atlassian.bitbucket.pull.NoSuchPullRequestException")) {
					return true;
				}
			}
		} catch (JsonProcessingException jsonParseException) {
			LOGGER.error("Could not parse JSON response from BitBucket. Full response: {}", e.getResponseBody(),
					jsonParseException);
		}
		return false;
	}

	@Override
	protected IMergeRequestAdapter createMergeRequestAdapter(BitbucketServerPullRequest mergeRequest) {
		return new IMergeRequestAdapter() {
			@Override
			public MergeRequestIdentifier getIdentifier() {
				// The identifier pairs the repository's name form with the pull request id, so ids
				// from different repositories stay distinct.
				return new MergeRequestIdentifier(repositoryIdentifier.asRepositoryName(), mergeRequest.id());
			}

			@Override
			public EMergeRequestStatus getStatus() {
				// States are matched exactly, so any other value, including a lower-case "open",
				// maps to OTHER.
				return switch (mergeRequest.state()) {
					case OPEN_STATE -> EMergeRequestStatus.OPEN;
					case MERGED_STATE -> EMergeRequestStatus.MERGED;
					default -> EMergeRequestStatus.OTHER;
				};
			}

			@Override
			public String getTitle() {
				return mergeRequest.title();
			}

			@Override
			public String getSourceBranch() {
				return mergeRequest.sourceBranch().displayId();
			}

			@Override
			public String getCommit() {
				// The merge request's commit is the latest commit of the source branch as the
				// server reported it when the pull request was fetched.
				return mergeRequest.sourceBranch().latestCommit();
			}

			@Override
			public String getTargetBranch() {
				return mergeRequest.targetBranch().displayId();
			}

			@Override
			public String getUrl() {
				return client.getHtmlPullRequestUrl(repositoryIdentifier, mergeRequest.id());
			}

			@Override
			public @Nullable Long getCreatedAt() {
				return mergeRequest.createdDate();
			}

			@Override
			public @Nullable Long getUpdatedAt() {
				return mergeRequest.updatedDate();
			}
		};
	}

	@Override
	protected IMergeRequestBuildJobAdapter createMergeRequestBuildJobAdapter(CommitStatus check) {
		return new BitbucketServerMergeRequestBuildJobAdapter(check);
	}

	@Override
	protected boolean isCrossRepositoryMergeRequest(@NonNull BitbucketServerPullRequest mergeRequest) {
		// Applies the same rule as the cross-repository handler: the project keys or the slugs
		// differ, compared without regard to case.
		return !mergeRequest.sourceBranch().repository().getProjectKey()
				.equalsIgnoreCase(mergeRequest.targetBranch().repository().getProjectKey()) || !mergeRequest
				.sourceBranch().repository().getSlug()
				.equalsIgnoreCase(mergeRequest.targetBranch().repository().getSlug());
	}

	public BitbucketServerClient getClient() {
		return client;
	}

	@Override
	public String getRepositoryName() {
		return repositoryIdentifier.asRepositoryName();
	}

	private record BitbucketServerMergeRequestBuildJobAdapter(CommitStatus commitStatus)
			implements IMergeRequestBuildJobAdapter {

		@Override
		public EMergeRequestBuildStatus getStatus() {
			// Success and failure both map to COMPLETED and are not told apart. INPROGRESS maps to
			// IN_PROGRESS, and any other state, matched case-sensitively, maps to UNKNOWN.
			return switch (commitStatus.getState()) {
				case "SUCCESSFUL", "FAILED" -> EMergeRequestBuildStatus.COMPLETED;
				case "INPROGRESS" -> EMergeRequestBuildStatus.IN_PROGRESS;
				default -> EMergeRequestBuildStatus.UNKNOWN;
			};
		}

		@Override
		public @NonNull String getName() {
			// Falls back to the key when the status has no name, matching the filter in the build
			// job handler.
			return Objects.requireNonNullElseGet(commitStatus.getName(), commitStatus::getKey);
		}
	}
}
