/*
 * Receives Bitbucket Server webhook POSTs and dispatches on the X-Event-Key header to a push
 * handler, a pull-request handler or a pull-request deletion handler. Each handler parses the JSON
 * body into one of the private payload classes below and builds a repository identifier from
 * project key and slug. It records the event in the webhook event index of every project using
 * that repository. It then schedules merge-request update triggers, or for deletions removes the
 * merge request from the index. The resulting identifier goes to an optional consumer, and the
 * response is 200 OK whenever nothing throws, including for unrecognised events.
 */
package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerChangeRetriever;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerCodeInsightReportInProgressReporter;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerRepositoryIdentifier;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerWebhookEventIndex;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides an endpoint for the Bitbucket On-Premise Server to send webhook POST requests to.
 */
@Path("api/bitbucket-server/web-hook")
public class BitbucketServerWebHookService extends GitManagementPlatformWebhookServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Used both for the JAX-RS header binding and in the error message for a missing header.
	 */
	public static final String BITBUCKET_EVENT_HEADER_NAME = "X-Event-Key";

	public BitbucketServerWebHookService() {
		// Hands the base class the change-retriever type for this platform.
		super(BitbucketServerChangeRetriever.class);
	}

	/**
	 * Endpoint for webhook posts of repository-related events sent by Bitbucket On-Premise Server.
	 */
	@POST
	@Operation(
			summary = "Handles the incoming requests from the Bitbucket on-premise server.",
			description = "Handles the incoming requests from the Bitbucket on-premise server and processes the request body depending on the event. "
					+ "The events which are handled by the service are 'repo:refs_changed', 'pr:opened', 'pr:modified', 'pr:merged', "
					+ "'pr:declined' and 'pr:deleted'.",
			tags = "Voting Connectors")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processWebHooks(
			@HeaderParam(BITBUCKET_EVENT_HEADER_NAME)
			String event,
			@RequestBody
			byte[] requestBody
	) throws StorageException, ServiceCallException, ProjectConfigurationException {
		// The REST entry point passes no consumer, so the extracted identifier is discarded here.
		return processWebHooks(event, requestBody, null);
	}

	/**
	 * @param repositoryIdentifierConsumer     Consumer for the {@link PlatformRepositoryIdentifier} extracted from the request body
	 *                                         of the assembled provider.
	 * @see #processWebHooks(String, byte[])
	 */
	public Response processWebHooks(
			String event,
			byte[] body,
			@Nullable Consumer<PlatformRepositoryIdentifier> repositoryIdentifierConsumer
	) throws StorageException, ServiceCallException, ProjectConfigurationException {
		// Decoded before the header check so that the debug log shows the payload even for
		// requests rejected below.
		String queryContent = StringUtils.bytesToString(body);
		LOGGER.debug("Received a web hook request from Bitbucket Server with event \"{}\" and payload: {}", event, queryContent);
		// Without the event header there is no way to choose a handler, so the request is rejected
		// with 400.
		if (event == null) {
			throw new BadRequestException("Missing " + BITBUCKET_EVENT_HEADER_NAME + " header!");
		}
		// Event keys are matched exactly. Any other key falls to the default branch, which does no
		// work and leaves the identifier null.
		BitbucketServerRepositoryIdentifier identifier = switch (event) {
			case "repo:refs_changed" -> handleRepoPushEvent(queryContent, event);
			case "pr:opened", "pr:modified", "pr:merged", "pr:from_ref_updated", "pr:declined" ->
					handlePullRequestEvent(event, queryContent);
			case "pr:deleted" -> handleDeletePullRequestEvent(queryContent, event);
			default -> null;
		};
		// For unrecognised events the consumer receives null.
		if (repositoryIdentifierConsumer != null) {
			repositoryIdentifierConsumer.accept(identifier);
		}
		return Response.ok().build();
	}

	/**
	 * Handles Bitbucket On-Premise Server pull-request events
	 */
	private BitbucketServerRepositoryIdentifier handlePullRequestEvent(String event, String queryContent)
			throws BadRequestException, StorageException {
		// Malformed JSON surfaces as a 400 BadRequestException from parsePullRequestPayload.
		BitbucketPullRequestEvent payload = parsePullRequestPayload(queryContent);
		// The actor is optional in the payload, so the name stays null when it is absent and is
		// passed on as such.
		String actorName = null;
		if (payload.actor != null) {
			actorName = payload.actor.name;
		}
		// The repository is taken from the pull request's target branch, so the event is
		// attributed to the repository the pull request merges into.
		BitbucketInstallationRepositories.InstallationRepository targetRepository = payload.pullRequest.targetBranch()
				.repository();
		BitbucketServerRepositoryIdentifier repositoryIdentifier = new BitbucketServerRepositoryIdentifier(
				targetRepository.getProjectKey(), targetRepository.getSlug());
		// The event is recorded in the webhook index before any report or trigger work starts.
		updateBitbucketServerWebhookIndex(repositoryIdentifier, event);

		// The clone URL may be absent. The report path then passes null, and the trigger path
		// falls back to the repository name.
		Optional<String> cloneUrl = payload.pullRequest.targetBranch().repository().getHttpCloneUrl();

		// Only a source-branch update (new commits on the pull request) posts a pending report;
		// open, modify, merge and decline events only schedule triggers.
		if (event.equalsIgnoreCase("pr:from_ref_updated")) {
			// post "in progress" report on push to PR
			postAnalysisInProgressReport(cloneUrl.orElse(null), payload.pullRequest, repositoryIdentifier);
		}

		// Schedules an update trigger for this single pull request id, tagged with the actor name
		// if one was sent.
		scheduleMergeRequestUpdateTriggers(
				cloneUrl.orElse(repositoryIdentifier.asRepositoryName()), repositoryIdentifier.asRepositoryName(),
				payload.pullRequest.id(), BitbucketServerMergeRequestUpdateTrigger.class, actorName
		);
		return repositoryIdentifier;
	}

	private void postAnalysisInProgressReport(
			String cloneUrl, BitbucketServerPullRequest pullRequest, BitbucketServerRepositoryIdentifier repositoryIdentifier
	) throws StorageException {
		// A null reporter means creation failed and was already logged, so posting is skipped
		// rather than failing the webhook.
		BitbucketServerCodeInsightReportInProgressReporter inProgressReporter =
				createInProgressReporter(cloneUrl, repositoryIdentifier);
		if (inProgressReporter != null) {
			postAnalysisInProgress(inProgressReporter, pullRequest, repositoryIdentifier);
		}
	}

	private @Nullable BitbucketServerCodeInsightReportInProgressReporter createInProgressReporter(
			@Nullable String cloneUrl, BitbucketServerRepositoryIdentifier repositoryIdentifier
	) throws StorageException {
		try {
			// The clone URL is not passed to the reporter; it is only used in the error log below.
			return new BitbucketServerCodeInsightReportInProgressReporter(getIndexLayer(), repositoryIdentifier);
		} catch (ProjectConfigurationException | ServiceCallException e) {
			// Configuration or service-call failures are logged, not rethrown, so the webhook
			// still goes on to schedule update triggers.
			LOGGER.atError().withThrowable(e).log(
					"Failed to create \"In Progress\" reporter for repository {} with clone URL '{}'. Pull requests "
							+ "will not have a pending report signalling that Melnevo analysis is in progress. Concluded "
							+ "reports will still be sent later regardless of this error.", repositoryIdentifier, cloneUrl);
			return null;
		}
	}

	private static void postAnalysisInProgress(
			BitbucketServerCodeInsightReportInProgressReporter reporter, BitbucketServerPullRequest pullRequest,
			PlatformRepositoryIdentifier repositoryIdentifier
	) {
		try {
			// The merge request is keyed by repository name plus pull request id, the same pair
			// used when deleting it from the index.
			MergeRequestIdentifier mergeRequestIdentifier = new MergeRequestIdentifier(repositoryIdentifier.asRepositoryName(), pullRequest.id());
			String headRevision = pullRequest.sourceBranch().latestCommit();
			// The report is attached to the latest commit of the source branch; without it there
			// is no revision to report on.
			if (headRevision == null) {
				LOGGER.warn(
						"No head revision provided for pull request {} of repository '{}'. \"In Progress\" report will not be posted.",
						pullRequest.id(), repositoryIdentifier.asRepositoryName()
				);
				return;
			}
			reporter.reportAnalysisInProgress(headRevision, mergeRequestIdentifier);
		} catch (StorageException | ServiceCallException | ProjectConfigurationException e) {
			// Any failure in posting is logged and swallowed, keeping the in-progress report
			// best-effort.
			LOGGER.atError().withThrowable(e).log(
					"Failed to post \"In Progress\" report to pull request {} of repository '{}': {}",
					pullRequest.id(), repositoryIdentifier.asRepositoryName(), e.getMessage()
			);
		}
	}

	/**
	 * Handles pull-request deletion. After the index update it removes the merge request from the
	 * index and schedules no triggers.
	 */
	private BitbucketServerRepositoryIdentifier handleDeletePullRequestEvent(
			String queryContent, String event
	) throws BadRequestException, StorageException {
		BitbucketPullRequestEvent payload = parsePullRequestPayload(queryContent);
		BitbucketServerRepositoryIdentifier repositoryIdentifier = new BitbucketServerRepositoryIdentifier(
				payload.pullRequest.targetBranch().repository().getProjectKey(),
				payload.pullRequest.targetBranch().repository().getSlug());
		updateBitbucketServerWebhookIndex(repositoryIdentifier, event);
		MergeRequestIdentifier identifier = new MergeRequestIdentifier(repositoryIdentifier.asRepositoryName(), payload.pullRequest.id());
		deleteMergeRequestsFromIndex(identifier);
		return repositoryIdentifier;
	}

	/**
	 * Shared by the pull-request and deletion handlers. Deserialization errors become a 400
	 * response carrying the parser's message.
	 */
	private static BitbucketPullRequestEvent parsePullRequestPayload(String queryContent) {
		BitbucketPullRequestEvent payload;
		try {
			payload = JsonUtils.deserializeFromJson(queryContent, BitbucketPullRequestEvent.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}
		return payload;
	}

	/**
	 * Handles Bitbucket Server repository refs changed events
	 */
	private BitbucketServerRepositoryIdentifier handleRepoPushEvent(
			String queryContent, String event
	) throws BadRequestException, StorageException {
		// Push payloads carry the repository at top level, unlike pull-request payloads where it
		// sits under the target branch.
		BitbucketPushEvent payload;
		try {
			payload = JsonUtils.deserializeFromJson(queryContent, BitbucketPushEvent.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}
		BitbucketServerRepositoryIdentifier repositoryIdentifier = new BitbucketServerRepositoryIdentifier(payload.repository.getProjectKey(),
				payload.repository.getSlug());
		updateBitbucketServerWebhookIndex(repositoryIdentifier, event);
		String actorName = null;
		if (payload.actor != null) {
			actorName = payload.actor.name;
		}
		Optional<String> cloneUrl = payload.repository.getHttpCloneUrl();

		// Schedules one set of triggers per changed ref, passing the ref id as the extra job
		// parameter. Two changed refs therefore schedule twice.
		for (PushChangeDetails change : payload.changes) {
			scheduleMergeRequestUpdateTriggersForAllPullRequests(cloneUrl.orElse(repositoryIdentifier.asRepositoryName()), repositoryIdentifier,
					change.refId, actorName);
		}

		// After the per-ref triggers, asks RepositoryUpdateUtils to schedule the triggers affected
		// by this repository update, keyed by clone URL or repository name.
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(cloneUrl.orElse(repositoryIdentifier.asRepositoryName()), getIndexLayer(), null);

		return repositoryIdentifier;
	}

	private void scheduleMergeRequestUpdateTriggersForAllPullRequests(
			@Nullable String repositoryHttpUrl, BitbucketServerRepositoryIdentifier repositoryIdentifier,
			String extraJobParameter, @Nullable String webhookActor
	) throws StorageException {
		// Long.MIN_VALUE is passed in place of one pull request id, with the ref id as extra
		// parameter. A null URL falls back to the repository name here too.
		scheduleMergeRequestUpdateTriggers(
				Objects.requireNonNullElseGet(repositoryHttpUrl, repositoryIdentifier::asRepositoryName),
				repositoryIdentifier.asRepositoryName(), Long.MIN_VALUE, extraJobParameter,
				BitbucketServerMergeRequestUpdateTrigger.class, webhookActor
		);
	}

	/**
	 * Records the event in the webhook index of every project that uses the given repository.
	 */
	private void updateBitbucketServerWebhookIndex(
			BitbucketServerRepositoryIdentifier repositoryIdentifier, String event
	) throws StorageException {
		// Returns false when no project uses the repository. A StorageException for one project is
		// caught inside the callback, so it does not escape this method.
		boolean run = runForEachProjectWithRepository(
				repositoryIdentifier.asRepositoryName(),
				(projectInfo, projectStorageSystem) -> {
					try {
						// Each project has its own webhook event index; the event key is stored
						// against the repository name.
						BitbucketServerWebhookEventIndex index = projectStorageSystem.openProjectIndex(BitbucketServerWebhookEventIndex.class, null);
						index.addWebhookEvent(repositoryIdentifier.asRepositoryName(), event);
					} catch (StorageException e) {
						LOGGER.error("Failed to store webhook event '{}' for repository '{}'", () -> event, () -> repositoryIdentifier);
					}
				},
				null

		);
		// An event for a repository no project uses is not an error; it is only logged at debug
		// level.
		if (!run) {
			LOGGER.debug("Could not find any projects matching the received webhook event: {} for repository {}", () -> event,
					() -> repositoryIdentifier);
		}
	}

	/**
	 * Tells the base class which repository connector type this service serves.
	 */
	@Override
	protected ERepositoryConnector getRepositoryConnectorType() {
		return ERepositoryConnector.BITBUCKET_SERVER;
	}

	/**
	 * Jackson binding for a refs_changed payload; only the mapped keys are read.
	 */
	private static class BitbucketPushEvent {
		@JsonProperty(value = "repository")
		private BitbucketInstallationRepositories.InstallationRepository repository;
		@JsonProperty(value = "changes")
		private PushChangeDetails[] changes;
		@JsonProperty(value = "actor")
		private BitBucketActor actor;
	}

	/**
	 * One entry of the push payload's changes array; only the ref id is used.
	 */
	private static class PushChangeDetails {
		@JsonProperty(value = "refId")
		private String refId;
	}

	/**
	 * Jackson binding for pull-request payloads, used by both the update and deletion handlers.
	 */
	private static class BitbucketPullRequestEvent {
		@JsonProperty(value = "pullRequest")
		private BitbucketServerPullRequest pullRequest;
		@JsonProperty(value = "actor")
		private BitBucketActor actor;
	}

	/**
	 * Actor of the event. This class reads only the name, which is forwarded to the scheduled
	 * triggers.
	 */
	private static class BitBucketActor {
		@JsonProperty(value = "name")
		private String name;
		@JsonProperty(value = "emailAddress")
		private String emailAddress;
		@JsonProperty(value = "displayName")
		private String displayName;
		@JsonProperty(value = "slug")
		private String slug;
	}

}
