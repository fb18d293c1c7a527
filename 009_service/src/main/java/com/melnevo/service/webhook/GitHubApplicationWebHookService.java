/*
 * Receives the GitHub app's webhook POSTs and turns them into index updates and scheduled analysis
 * triggers. Each request is read once as text. A ping is answered at once. Any other event first
 * has its app description loaded, keyed by the installation target id header and a server URL
 * scraped from the payload, and its signature checked against that app's secret. The event header
 * then selects one handler. Handlers edit the installation or OAuth token indexes, or schedule
 * merge request and repository update triggers, using the description's server URL. The nested
 * private classes are Jackson targets that read only the few payload fields the handlers need.
 */
package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.index.OAuthTokenIndex;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.GitHubChangeRetriever;
import com.melnevo.index.repository.git.github.GitHubCheckRunCleanupOption;
import com.melnevo.index.repository.git.github.GitHubCrossRepositoryMergeRequestHandler;
import com.melnevo.index.repository.git.github.GitHubMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.github.GitHubPendingCheckRunReporter;
import com.melnevo.core.authenticate.github.index.LongKey;
import com.melnevo.core.authenticate.github.index.OrgOrUserInstallationsKey;
import com.melnevo.index.repository.git.in_progress_reporting.AnalysisInProgressReporter;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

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

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.egit.github.core.PullRequest;
import org.eclipse.egit.github.core.User;

/**
 * Accepts web hooks that are set by the MelneVo app at GitHub.
 */
@Path("api/github/web-hook")
public class GitHubApplicationWebHookService extends GitManagementPlatformWebhookServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	// Regex expression is used to get the url of the service from what is sent
	// from GitHub
	// from example
	// "https://api.github.something.blabeldibla/repos/Melnevo/repository":
	private static final Pattern URL_PATTERN = Pattern.compile(
			"\"html_url\":\"(https://[-a-zA-Z0-9+.]*\\.[-a-zA-Z]*/)");

	private static final String EDITED_PULL_REQUEST_ACTION = "edited";
	private static final String SYNCHRONIZE_PULL_REQUEST_ACTION = "synchronize";
	private static final String CLOSED_PULL_REQUEST_ACTION = "closed";
	private static final String OPENED_PULL_REQUEST_ACTION = "opened";
	private static final String REOPENED_PULL_REQUEST_ACTION = "reopened";

	/**
	 * Pull request actions that schedule merge request update triggers; any other action is
	 * answered with 200 and causes no work.
	 */
	private static final Set<String> RELEVANT_PULL_REQUEST_ACTIONS = CollectionUtils.asHashSet(
			SYNCHRONIZE_PULL_REQUEST_ACTION, EDITED_PULL_REQUEST_ACTION, OPENED_PULL_REQUEST_ACTION,
			REOPENED_PULL_REQUEST_ACTION, CLOSED_PULL_REQUEST_ACTION);

	/**
	 * Check run actions that may reschedule the merge requests a foreign check run belongs to;
	 * other check run actions are ignored.
	 */
	private static final Set<String> RELEVANT_CHECK_RUN_ACTIONS = Set.of("completed", "created", "rerequested");

	public GitHubApplicationWebHookService() {
		super(GitHubChangeRetriever.class);
	}

	/**
	 * Order matters: the event header is validated, ping is answered, the signature is checked,
	 * and only then is the payload parsed and dispatched. Any SolmeRioException raised during
	 * dispatch becomes a 400 whose text carries the exception message.
	 */
	@POST
	@Operation(summary = "Handles the incoming requests from the GitHub app.", description = "Handles the incoming requests from the GitHub app and processes the request body depending on the event. The events which are handled by the service are: 'ping', 'installation', 'installation_repositories', 'pull_request', 'push', 'github_app_authorization', 'check_run' and 'status'.", tags = {
			"Voting Connectors" })
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processWebHook(
			@HeaderParam("X-GitHub-Event") String event,
			@HeaderParam("X-Hub-Signature") String signature,
			@HeaderParam("X-GitHub-Hook-Installation-Target-ID") String appId,
			@RequestBody byte[] requestBody) throws StorageException {
		// The body arrives as raw bytes and is converted once, so the same text feeds the regex,
		// the HMAC and the JSON parsing.
		String queryContent = StringUtils.bytesToString(requestBody);
		LOGGER.debug("Received a web hook request from GitHub with event \"{}\" and payload: {}", event, queryContent);

		// A missing or empty X-GitHub-Event header is rejected with 400 before any index is
		// opened.
		if (StringUtils.isEmpty(event)) {
			throw new BadRequestException("Event header missing!");
		}

		// Ping returns before checkSignature runs, so it succeeds even when no app description
		// matches the request.
		if (event.equals("ping")) {
			return Response.ok().build();
		}

		// Handlers receive the server URL stored in the loaded description, not the URL scraped
		// from the payload.
		GitHubApplicationDescription applicationDescription = checkSignature(queryContent, event, signature, appId);

		try {
			return processEvent(event, queryContent, applicationDescription.serverUrl);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid request: " + e.getMessage(), e);
		}
	}

	/**
	 * Finds the app description for appId and the payload's server URL, rejects the request when
	 * none is found, and otherwise compares the X-Hub-Signature header with "sha1=" plus the
	 * HMAC-SHA1 hex digest of the payload.
	 */
	private GitHubApplicationDescription checkSignature(String queryContent, String event, String signature,
			String appId) throws StorageException {

		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);

		Matcher urlMatcher = URL_PATTERN.matcher(queryContent);
		String gitHubServerUrl;

		if (urlMatcher.find()) {
			gitHubServerUrl = urlMatcher.group(1);
		} else {
			// With no match the URL is an empty string rather than null.
			gitHubServerUrl = "";
		}

		// InternalServerErrorException::new is handed to the loader as its exception factory.
		GitHubApplicationDescription description = GitHubUtils.loadConfiguredApplication(appId, gitHubServerUrl,
				optionIndex,
				InternalServerErrorException::new);

		// Both lookup keys go into the error log, while the client only sees a generic 400.
		if (description == null) {
			LOGGER.error("Could not load app description for app id: " + appId + " and GitHub Server URL "
					+ gitHubServerUrl + ".");
			throw new BadRequestException("Missing app description!");
		}

		if (StringUtils.isEmpty(description.webhookSecret)) {
			return description;
		}

		if (StringUtils.isEmpty(signature)) {
			LOGGER.error("Received GitHub request without signature: " + event);
			throw new BadRequestException("Missing signature!");
		}

		// The digest covers the trimmed text. hmacHex yields lowercase hex, matching the
		// "sha1=<hex>" form of GitHub's X-Hub-Signature header.
		String digestedQueryContent = new org.apache.commons.codec.digest.HmacUtils(HmacAlgorithms.HMAC_SHA_1,
				description.webhookSecret).hmacHex(queryContent.trim());

		String sha1 = "sha1=" + digestedQueryContent;

		// Any difference in prefix, case or digest rejects the request with 400 before a handler
		// runs.
		if (!sha1.equals(signature)) {
			LOGGER.error("Received GitHub request with invalid signature: " + event);
			throw new BadRequestException("Invalid signature!");
		}

		return description;
	}

	/**
	 * Maps the X-GitHub-Event value to its handler; event names not listed are answered with 200
	 * and change nothing.
	 */
	private Response processEvent(String event, String payload, String appGitHubServerUrl) throws SolmeRioException {
		Response response;
		switch (event) {
		case "installation":
			response = handleInstallationEvent(payload, appGitHubServerUrl);
			break;
		case "installation_repositories":
			response = handleInstallationRepositoriesEvent(payload);
			break;
		case "pull_request":
			response = handlePullRequestEvent(payload, appGitHubServerUrl);
			break;
		case "push":
			response = handlePushEvent(payload);
			break;
		case "github_app_authorization":
			response = handleGitHubAppAuthorizationEvent(payload);
			break;
		case "check_run":
			response = handleCheckRunEvent(payload, appGitHubServerUrl);
			break;
		case "status":
			response = handleCommitStatusEvent(payload, appGitHubServerUrl);
			break;
		default:
			response = Response.ok().build();
			break;
		}
		return response;
	}

	/**
	 * Installations are keyed by server URL plus account name. "created" stores the installation
	 * id, app id and the full names of its repositories. "deleted" removes it by id. Every other
	 * action leaves the index unchanged.
	 */
	private Response handleInstallationEvent(String payload, String appGitHubServerUrl) throws SolmeRioException {
		// Unlike the other handlers, this one parses without the null check.
		InstallationEventPayload installationPayload = JsonUtils.deserializeFromJson(payload,
				InstallationEventPayload.class);

		String action = installationPayload.action;
		if ("new_permissions_accepted".equals(action)) {
			// Accepted permission changes leave the stored installations as they are.
			return Response.ok().build();
		}

		GitHubInstallationIndex installationIndex = openGlobalIndex(GitHubInstallationIndex.class);

		Installation installation = installationPayload.installation;
		OrgOrUserInstallationsKey orgOrUserInstallationsKey = new OrgOrUserInstallationsKey(
				appGitHubServerUrl,
				installation.getAccountName());
		List<String> availableRepositories = CollectionUtils.map(installationPayload.repositories,
				InstallationRepository::getFullName);
		// The switch reads the same action field tested above, so "new_permissions_accepted" never
		// reaches it.
		switch (installationPayload.action) {
		case "created":
			installationIndex.addInstallation(orgOrUserInstallationsKey, new LongKey(installation.getId()),
					installation.getAppId(),
					availableRepositories);
			break;
		case "deleted":
			installationIndex.removeInstallation(orgOrUserInstallationsKey, installation.getId());
			break;
		default:// do nothing
		}
		return Response.ok().build();
	}

	/**
	 * Adds or removes repository full names on an existing installation, addressed only by
	 * installation id, with no server URL involved. Other actions are ignored.
	 */
	private Response handleInstallationRepositoriesEvent(String payload)
			throws JsonSerializationException, StorageException {
		InstallationRepositoryEventPayload installationRepositoryPayload = JsonUtils
				.deserializeFromJsonWithNullCheck(payload, InstallationRepositoryEventPayload.class);
		GitHubInstallationIndex installationIndex = openGlobalIndex(GitHubInstallationIndex.class);
		Installation installation = installationRepositoryPayload.installation;
		switch (installationRepositoryPayload.action) {
		case "added":
			installationIndex.addRepositoriesToInstallation(installation.getId(),
					installationRepositoryPayload.getAddedRepositoriesFullNames());
			break;
		case "removed":
			installationIndex.removeRepositoriesFromInstallation(installation.getId(),
					installationRepositoryPayload.getRemovedRepositoriesFullNames());
			break;
		default:
			// do nothing
		}
		return Response.ok().build();
	}

	/**
	 * Runs two independent steps. A synchronize on a cross-repository pull request first schedules
	 * the repository-wide triggers for the clone URL. Any relevant action then schedules merge
	 * request triggers. Only "opened" and "synchronize" also post an in-progress check run for the
	 * head commit, so "reopened" and "edited" do not.
	 */
	private Response handlePullRequestEvent(String payload, String appGitHubServerUrl) throws SolmeRioException {
		PullRequestEventPayload pullRequestPayload = JsonUtils.deserializeFromJsonWithNullCheck(payload,
				PullRequestEventPayload.class);
		String action = pullRequestPayload.action;
		String cloneUrl = pullRequestPayload.repository.cloneUrl;

		// This mirrors what handlePushEvent does for the same clone URL.
		if (action.equals(SYNCHRONIZE_PULL_REQUEST_ACTION) && GitHubCrossRepositoryMergeRequestHandler
				.isCrossRepoMergeRequest(pullRequestPayload.pullRequest)) {
			RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(cloneUrl, getIndexLayer(), null);
		}
		if (RELEVANT_PULL_REQUEST_ACTIONS.contains(action)) {
			String repositoryName = pullRequestPayload.repository.fullName;
			scheduleMergeRequestUpdateTriggers(cloneUrl, repositoryName, pullRequestPayload.number, appGitHubServerUrl,
					GitHubMergeRequestUpdateTrigger.class, null);
			if (action.equals(OPENED_PULL_REQUEST_ACTION) || action.equals(SYNCHRONIZE_PULL_REQUEST_ACTION)) {
				// The head SHA comes from the egit PullRequest model, so the in-progress report is
				// attached to the pull request's newest commit.
				postCheckRunInProgress(pullRequestPayload.number, pullRequestPayload.pullRequest.getHead().getSha(),
						PlatformRepositoryIdentifier.fromRepositoryName(repositoryName));
			}
		}

		return Response.ok().build();
	}

	/**
	 * Never lets a failure escape. A missing connector is logged at debug level, any other error
	 * at error level, and the webhook still answers 200.
	 */
	private void postCheckRunInProgress(long pullRequestNumber, String headRevision,
			PlatformRepositoryIdentifier repositoryIdentifier) {
		try {
			try {
				new GitHubPendingCheckRunReporter(getIndexLayer(), repositoryIdentifier).reportAnalysisInProgress(
						headRevision, new MergeRequestIdentifier(repositoryIdentifier.asRepositoryName(),
								pullRequestNumber));
			} catch (AnalysisInProgressReporter.ConnectorNotAvailableException e) {
				LOGGER.atDebug().withThrowable(e).log(
						"Skipping \"In Progress\" check run for merge request {} in repository {}, because no matching connector is configured.",
						pullRequestNumber, repositoryIdentifier.asRepositoryName());
			} catch (Exception e) {
				LOGGER.atError().withThrowable(e).log(
						"Failed to post \"In Progress\" check run for merge request {} in repository {}.",
						pullRequestNumber, repositoryIdentifier.asRepositoryName());
			}
		} finally {
			// The finally block enables the check run cleanup option whether or not the report
			// succeeded. Its own failure is only logged as a warning.
			try {
				GitHubCheckRunCleanupOption.enable(getIndexLayer());
			} catch (Exception e) {
				LOGGER.atWarn().withThrowable(e).log("Failed to enable GitHub check run cleanup option.");
			}
		}
	}

	/**
	 * Schedules merge request triggers once for each pull request listed on the check run. A check
	 * run listing no pull requests schedules nothing.
	 */
	private Response handleCheckRunEvent(String payload, String appGitHubServerUrl)
			throws JsonSerializationException, StorageException {
		CheckRunEventPayload checkRunPayload = JsonUtils.deserializeFromJsonWithNullCheck(payload,
				CheckRunEventPayload.class);
		String action = checkRunPayload.action;
		// Ignore Melnevo's own check runs
		if (RELEVANT_CHECK_RUN_ACTIONS.contains(action) && !isMelnevoCheckRun(checkRunPayload)) {
			PullRequestPayLoad[] affectedPullRequests = checkRunPayload.checkRun.pullRequests;
			for (PullRequestPayLoad pullRequest : affectedPullRequests) {
				scheduleMergeRequestUpdateTriggers(checkRunPayload.repository.cloneUrl,
						checkRunPayload.repository.fullName, pullRequest.number, appGitHubServerUrl,
						GitHubMergeRequestUpdateTrigger.class, null);
			}
		}
		return Response.ok().build();
	}

	/**
	 * Checks if a check run was created by Melnevo based on its name, i.e.
	 * whether the name starts with "Melnevo" (ignoring case).
	 * 
	 * @param checkRunPayload
	 *                        the check run event payload
	 * @return true if this is a Melnevo check run, false otherwise
	 */
	private static boolean isMelnevoCheckRun(CheckRunEventPayload checkRunPayload) {
		String checkRunName = checkRunPayload.checkRun.name;
		// A null or empty name counts as foreign, so such check runs still schedule updates.
		if (StringUtils.isEmpty(checkRunName)) {
			return false;
		}
		return StringUtils.startsWithIgnoreCase(checkRunName, "Melnevo");
	}

	/**
	 * Schedules merge request triggers for the repository of the status event, passing the commit
	 * SHA as the merge request reference.
	 */
	private Response handleCommitStatusEvent(String payload, String appGitHubServerUrl)
			throws JsonSerializationException, StorageException {
		CommitStatusPayload commitStatusPayload = JsonUtils.deserializeFromJsonWithNullCheck(payload,
				CommitStatusPayload.class);
		scheduleMergeRequestUpdateTriggers(commitStatusPayload.repository.cloneUrl,
				commitStatusPayload.repository.fullName,
				commitStatusPayload.sha, appGitHubServerUrl, GitHubMergeRequestUpdateTrigger.class, null);
		return Response.ok().build();
	}

	/**
	 * Schedules every trigger affected by the pushed repository's clone URL; the branch and
	 * commits in the payload are not read.
	 */
	private Response handlePushEvent(String payload) throws JsonSerializationException, StorageException {
		PushEventPayload pushEventPayload = JsonUtils.deserializeFromJsonWithNullCheck(payload,
				PushEventPayload.class);
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(pushEventPayload.repository.cloneUrl,
				getIndexLayer(), null);
		return Response.ok().build();
	}

	/**
	 * Only a "revoked" action removes the sender's OAuth token. The token index is still opened
	 * for every other action, which changes nothing.
	 */
	private Response handleGitHubAppAuthorizationEvent(String payload) throws SolmeRioException {
		GitHubAppAuthorizationEventPayload authPayload = JsonUtils.deserializeFromJsonWithNullCheck(payload,
				GitHubAppAuthorizationEventPayload.class);
		String userName = authPayload.sender.getLogin();
		OAuthTokenIndex oAuthTokenIndex = openGlobalIndex(OAuthTokenIndex.class);
		if ("revoked".equals(authPayload.action)) {
			// The login is lowercased, so the token index is addressed by lowercase login names;
			// "OctoCat" removes the entry "octocat".
			oAuthTokenIndex.removeToken(userName.toLowerCase());
		}
		return Response.ok().build();
	}

	private static class InstallationEventPayload {
		@JsonProperty(value = "action")
		private String action;
		@JsonProperty(value = "installation")
		private Installation installation;
		@JsonProperty(value = "repositories")
		private InstallationRepository[] repositories;
	}

	/**
	 * Payload for added or removed repositories. The helpers reduce each listed entry to its full
	 * name, such as "owner/repo", for the installation index.
	 */
	private static class InstallationRepositoryEventPayload {
		@JsonProperty(value = "action")
		private String action;
		@JsonProperty(value = "installation")
		private Installation installation;
		@JsonProperty(value = "repositories_added")
		private UpdatedRepositoryPayload[] addedRepositories;
		@JsonProperty(value = "repositories_removed")
		private UpdatedRepositoryPayload[] removedRepositories;

		private List<String> getAddedRepositoriesFullNames() {
			return CollectionUtils.map(addedRepositories, r -> r.fullName);
		}

		private List<String> getRemovedRepositoriesFullNames() {
			return CollectionUtils.map(removedRepositories, r -> r.fullName);
		}

	}

	/**
	 * Keeps only full_name from each repository entry in the added and removed lists.
	 */
	private static class UpdatedRepositoryPayload {
		@JsonProperty(value = "full_name")
		private String fullName;
	}

	/**
	 * number is the pull request number. pullRequest uses the egit model so that the head SHA and
	 * the cross-repository test can be read from it.
	 */
	private static class PullRequestEventPayload {
		@JsonProperty(value = "action")
		private String action;
		@JsonProperty(value = "number")
		private long number;
		@JsonProperty(value = "repository")
		private RepositoryPayload repository;
		@JsonProperty(value = "pull_request")
		private PullRequest pullRequest;
	}

	/**
	 * A push is reduced to the repository's clone URL.
	 */
	private static class PushEventPayload {
		@JsonProperty(value = "repository")
		private RepositoryPayload repository;
	}

	/**
	 * Shared by pull request, push, check run and status payloads. fullName is "owner/repo" and
	 * cloneUrl identifies the repository for trigger scheduling.
	 */
	private static class RepositoryPayload {
		@JsonProperty(value = "full_name")
		private String fullName;
		@JsonProperty(value = "clone_url")
		private String cloneUrl;
	}

	/**
	 * sender is the egit User whose login keys the token removal.
	 */
	private static class GitHubAppAuthorizationEventPayload {
		@JsonProperty(value = "action")
		private String action;
		@JsonProperty(value = "sender")
		private User sender;
	}

	/**
	 * Carries the check run's name and the pull requests it belongs to, plus the repository whose
	 * clone URL and full name are used for scheduling.
	 */
	private static class CheckRunEventPayload {
		@JsonProperty(value = "action")
		private String action;
		@JsonProperty(value = "check_run")
		private CheckRunPayLoad checkRun;
		@JsonProperty(value = "repository")
		private RepositoryPayload repository;
	}

	private static class CheckRunPayLoad {
		@JsonProperty(value = "pull_requests")
		private PullRequestPayLoad[] pullRequests;
		@JsonProperty(value = "name")
		private String name;
	}

	/**
	 * The number is read as an int here but as a long in PullRequestEventPayload. It is widened
	 * when passed to the scheduler.
	 */
	private static class PullRequestPayLoad {
		@JsonProperty(value = "number")
		private int number;
	}

	/**
	 * Only the commit SHA and the repository are read from a status event; its state is not read.
	 */
	private static class CommitStatusPayload {
		@JsonProperty(value = "sha")
		private String sha;
		@JsonProperty(value = "repository")
		private RepositoryPayload repository;
	}

}
