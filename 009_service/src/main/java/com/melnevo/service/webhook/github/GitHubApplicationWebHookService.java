/*
 * Receives GitHub App webhook POSTs, authenticates them against a configured app, and passes the
 * payload to an event-specific handler. A request is decoded, then answered early for "ping".
 * Otherwise checkSignature finds the app by installation target ID and the server URL taken from
 * the payload, and verifies the HMAC when a secret is set. processEvent then builds a handler from
 * the event name and gives it a helper bound to that app's server URL. The handler uses the helper
 * to schedule update triggers and, when a feature toggle is on, to store pull requests, check runs
 * and commit statuses in each matching project's payload index.
 */
package com.melnevo.service.webhook.github;

import com.melnevo.core.authenticate.github.GitHubAppUtils;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.merge_request.webhook_health.ECcpWebhookEventType;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.github.GitHubChangeRetriever;
import com.melnevo.index.repository.git.github.GitHubCrossRepositoryMergeRequestHandler;
import com.melnevo.index.repository.git.github.GitHubMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;
import com.melnevo.index.repository.git.github.index.GitHubWebhookPayloadIndex;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.webhook.GitManagementPlatformWebhookServiceBase;
import com.melnevo.service.webhook.github.event_handler.GitHubWebhookEventHandlerFactory;
import com.melnevo.service.webhook.github.event_handler.IMergeRequestUpdateTriggerSchedulingHelper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/** Service to handle requests from the GitHub App. */
@Path("api/github/web-hook")
public class GitHubApplicationWebHookService extends GitManagementPlatformWebhookServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	public GitHubApplicationWebHookService() {
		// The base class receives the change retriever type for GitHub repositories.
		super(GitHubChangeRetriever.class);
	}

	private static final Pattern URL_PATTERN = Pattern.compile("\"html_url\":\"(https://[-a-zA-Z0-9+.]*\\.[-a-zA-Z]*/)");
	/**
	 * Header names that GitHub sends with each webhook delivery; they are bound to the parameters
	 * of processWebHook.
	 */
	public final static String GITHUB_EVENT_HEADER_NAME = "X-GitHub-Event";
	public final static String GITHUB_SHA256_SIGNATURE_HEADER_NAME = "X-Hub-Signature-256";
	public final static String GITHUB_INSTALLATION_TARGET_ID_HEADER_NAME = "X-GitHub-Hook-Installation-Target-ID";

	@POST
	@Operation(summary = "Handles the incoming requests from the GitHub app.", description = """
			Handles the incoming requests from the GitHub app and processes the request body depending on the event. \
			The events which are handled by the service are: 'ping', 'installation', 'installation_repositories', 'pull_request', \
			'push', 'github_app_authorization', 'check_run' and 'status'.""", tags = { "Voting Connectors" })
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processWebHook(
			@HeaderParam(GITHUB_EVENT_HEADER_NAME) String event,
			@HeaderParam(GITHUB_SHA256_SIGNATURE_HEADER_NAME) String signature,
			@HeaderParam(GITHUB_INSTALLATION_TARGET_ID_HEADER_NAME) String appId,
			@RequestBody byte[] requestBody
	) throws StorageException {
		// The raw bytes are decoded once; both signature check and handlers use this string.
		String queryContent = StringUtils.bytesToString(requestBody);
		LOGGER.debug("Received a web hook request from GitHub with event \"{}\" and payload: {}", event, queryContent);
		// A null or empty event header is rejected with 400 before any lookup or signature work.
		if (StringUtils.isEmpty(event)) {
			throw new BadRequestException("Event header missing!");
		}

		// The event is non-empty here, so equals cannot throw; the comparison is case-sensitive.
		if(event.equals("ping")) {
			// Ping events are answered with a plain OK without checking the signature
			return Response.ok().build();
		}

		GitHubApplicationDescription applicationDescription = checkSignature(queryContent, event, signature, appId);
		try {
			// The server URL of the verified app, not one taken from the request, is what handlers
			// and scheduling use.
			Response response = processEvent(event, queryContent, applicationDescription.serverUrl);
			return response;
		} catch (SolmeRioException e) {
			// Handler failures of this type become 400 responses; StorageException is not caught
			// and leaves the method.
			throw new BadRequestException("Invalid request: " + e.getMessage(), e);
		}
	}

	/**
	 * Resolves the app that sent the request and verifies the signature, returning the description
	 * on success or throwing BadRequestException (400) when the app is unknown, the signature is
	 * missing or it does not match.
	 */
	private GitHubApplicationDescription checkSignature(String queryContent, String event, String signature, String appId) throws StorageException {
		// Configured GitHub apps are looked up in the global server options.
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);

		Matcher urlMatcher = URL_PATTERN.matcher(queryContent);
		String gitHubServerUrl;
		if (urlMatcher.find()) {
			gitHubServerUrl = urlMatcher.group(1);
		} else {
			// With no html_url match, the lookup gets an empty server URL and relies on the app ID
			// alone to find a match.
			gitHubServerUrl = "";
		}

		// The constructor reference is the exception factory handed to the loader.
		GitHubApplicationDescription description = GitHubAppUtils.loadConfiguredApplication(
						appId,
						gitHubServerUrl,
						optionIndex,
						InternalServerErrorException::new);

		if (description == null) {
			LOGGER.error("Could not load app description for app ID: {} and GitHub Server URL {}.", appId, gitHubServerUrl);
			throw new BadRequestException("Missing app description!");
		}

		// An app with no webhook secret is accepted without any signature check.
		if (StringUtils.isEmpty(description.webhookSecret)) {
			return description;
		}

		if (StringUtils.isEmpty(signature)) {
			LOGGER.error("Received GitHub request without signature: {}", event);
			throw new BadRequestException("Missing signature!");
		}

		// The HMAC is computed over the trimmed decoded body, so leading or trailing whitespace in
		// the delivery does not change the result.
		String sha256 = generateWebhookSignature(queryContent.trim(), description.webhookSecret);
		if (!sha256.equals(signature)) {
			LOGGER.error("Received GitHub request with invalid signature: {}", event);
			throw new BadRequestException("Invalid signature!");
		}
		return description;
	}

	/** Generates the GitHub signature from the given {@code jsonPayload} using the given {@code webhookSecret}. */
	@VisibleForTesting
	public static String generateWebhookSignature(String jsonPayload, String webhookSecret) {
		// Example: payload "{}" with secret "s" yields "sha256=" followed by 64 lowercase hex
		// digits, the same form GitHub sends in X-Hub-Signature-256.
		String digestedQueryContent = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, webhookSecret).hmacHex(jsonPayload);
		return "sha256=" + digestedQueryContent;
	}

	@SuppressWarnings("SameReturnValue")
	private Response processEvent(String event, @Language("JSON") String payload, String appGitHubServerUrl) throws SolmeRioException {
		// The helper is built per request, so every callback it makes uses this app's server URL.
		IMergeRequestUpdateTriggerSchedulingHelper mergeRequestUpdateTriggerSchedulingHelper = createIMergeRequestUpdateTriggerSchedulingHelper(appGitHubServerUrl);
		// The factory picks the handler from the event name; the response is always 200 once
		// handle returns.
		GitHubWebhookEventHandlerFactory.create(event, getIndexLayer(), appGitHubServerUrl, mergeRequestUpdateTriggerSchedulingHelper).handle(payload);
		return Response.ok().build();
	}

	private @NonNull IMergeRequestUpdateTriggerSchedulingHelper createIMergeRequestUpdateTriggerSchedulingHelper(String appGitHubServerUrl) {
		// Callbacks that event handlers use to reach scheduling and storage methods of this
		// service.
		return new IMergeRequestUpdateTriggerSchedulingHelper() {
			@Override
			public void scheduleMergeRequestUpdateTriggersForPullRequest(String cloneUrl, String repositoryPath, long pullRequestNumber) throws StorageException {
				// Pull-request variant passes null as the final argument; the commit variant below
				// calls an overload without it.
				scheduleMergeRequestUpdateTriggers(
						cloneUrl,
						repositoryPath,
						pullRequestNumber,
						appGitHubServerUrl,
						GitHubMergeRequestUpdateTrigger.class,
						null);
			}

			@Override
			public void scheduleMergeRequestUpdateTriggersForCommit(String cloneUrl, String repositoryPath, String commitSha) throws StorageException {
				scheduleMergeRequestUpdateTriggers(
						cloneUrl,
						repositoryPath,
						commitSha,
						appGitHubServerUrl,
						GitHubMergeRequestUpdateTrigger.class
				);
			}

			@Override
			public void addPullRequestToWebhookPayloadIndex(String cloneUrl, String repositoryPath, long pullRequestNumber, GitHubPullRequest pullRequest) throws StorageException {
				// Payload storage is skipped entirely unless this feature toggle is enabled; the
				// same guard is used by the two methods below.
				if (!EFeatureToggle.ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS.isEnabled()) {
					return;
				}
				// Each project that contains the repository gets its own copy of the pull request
				// in its project index.
				runForEachProjectWithRepository(repositoryPath, (info, projectStorageSystem) ->
						addPullRequestToPayloadIndex(repositoryPath, pullRequestNumber, pullRequest, projectStorageSystem), null);
			}

			@Override
			public void addCheckRunToWebhookPayloadIndex(String cloneUrl, String repositoryPath, String commitSha, CheckRun checkRun) throws StorageException {
				if (!EFeatureToggle.ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS.isEnabled()) {
					return;
				}
				runForEachProjectWithRepository(repositoryPath, (info, projectStorageSystem) -> addCheckRunToPayloadIndex(repositoryPath, commitSha, checkRun, projectStorageSystem), null);
			}

			@Override
			public void addCommitStatusToWebhookPayLoadIndex(String cloneUrl, String repositoryPath, String commitSha, GitHubCommitStatus commitStatus) throws StorageException {
				if (!EFeatureToggle.ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS.isEnabled()) {
					return;
				}
				runForEachProjectWithRepository(repositoryPath, (info, projectStorageSystem) -> addCommitStatusToPayloadIndex(repositoryPath, commitSha, commitStatus, projectStorageSystem), null);
			}

			@Override
			public void handleCrossRepositorySourceBranchIndexUpdate(String cloneUrl, String repositoryName, GitHubPullRequest pullRequest) {
				// The source branch is derived from the pull request and recorded under the
				// repository name for cross-repository tracking.
				updateCrossRepositorySourceBranchIndex(repositoryName, new GitHubCrossRepositoryMergeRequestHandler().getSourceBranch(pullRequest));
			}

			@Override
			public void scheduleChangeRetrieversForRepository(String cloneUrl, SchedulingReason schedulingReason) throws StorageException {
				// Finds the triggers affected by a change to this clone URL and schedules them
				// with the given reason.
				RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(cloneUrl, getIndexLayer(), schedulingReason);
			}
		};
	}

	/**
	 * Stores one pull request in a project's payload index, keyed by repository path and pull
	 * request number; storage failures are logged and not thrown out of the lambda.
	 */
	private static void addPullRequestToPayloadIndex(String repositoryPath, long pullRequestNumber, GitHubPullRequest pullRequest, ProjectStorageSystem projectStorageSystem) {
		try {
			GitHubWebhookPayloadIndex index = projectStorageSystem.openProjectIndex(GitHubWebhookPayloadIndex.class, null);
			MergeRequestIdentifier mergeRequestIdentifier = new MergeRequestIdentifier(repositoryPath, pullRequestNumber);
			index.addPullRequestFromPayload(mergeRequestIdentifier, pullRequest);
		} catch (StorageException e) {
			LOGGER.error("Failed to store pull request '{}' for repository '{}'", () -> pullRequestNumber, () -> repositoryPath);
		}
	}

	/**
	 * Stores a check run keyed by commit SHA; storage errors are logged with their stack trace and
	 * not rethrown.
	 */
	private static void addCheckRunToPayloadIndex(String repositoryPath, String commitSha, CheckRun checkRun, ProjectStorageSystem projectStorageSystem) {
		try {
			GitHubWebhookPayloadIndex index = projectStorageSystem.openProjectIndex(GitHubWebhookPayloadIndex.class, null);
			index.addCheckRunFromPayload(commitSha, checkRun);
		} catch (StorageException e) {
			LOGGER.atError().withThrowable(e)
					.log("Failed to store check run '{}' for repository '{}'", () -> checkRun, () -> repositoryPath);
		}
	}

	/**
	 * Stores a commit status keyed by commit SHA; storage errors are logged and not rethrown.
	 */
	private static void addCommitStatusToPayloadIndex(String repositoryPath, String commitSha, GitHubCommitStatus commitStatus, ProjectStorageSystem projectStorageSystem) {
		try {
			GitHubWebhookPayloadIndex index = projectStorageSystem.openProjectIndex(GitHubWebhookPayloadIndex.class, null);
			index.addCommitStatusFromPayload(commitSha, commitStatus);
		} catch (StorageException e) {
			LOGGER.error("Failed to store commit status '{}' for repository '{}'", () -> commitStatus, () -> repositoryPath);
		}
	}

	@Override
	protected ECcpWebhookEventType getWebhookEventType(String webhookName) {
		return switch (webhookName) {
			case "push" -> ECcpWebhookEventType.PUSH_EVENT;
			case "pull_request" -> ECcpWebhookEventType.MERGE_REQUEST_EVENT;
			default -> ECcpWebhookEventType.UNSUPPORTED_EVENT;
		};
	}
}
