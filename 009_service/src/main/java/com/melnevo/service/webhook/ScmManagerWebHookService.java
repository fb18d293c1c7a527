package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.scm_manager.ScmManagerChangeRetriever;
import com.melnevo.index.repository.git.scm_manager.ScmManagerMergeRequestUpdateTrigger;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Webhook integration of SCM-Manager: receives events from an SCM-Manager server, like pushed commits or created and
 * updated pull requests, and schedules the corresponding update triggers.
 */
@Path("api/scm-manager/web-hook")
public class ScmManagerWebHookService extends GitManagementPlatformWebhookServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Passes the change retriever class to the super constructor so that the corresponding update triggers can be
	 * scheduled later.
	 */
	public ScmManagerWebHookService() {
		super(ScmManagerChangeRetriever.class);
	}

	/**
	 * This method is supposed to be called by SCM-Manager on new events.
	 * <p>
	 * Processes JSON payload and schedules update triggers accordingly.
	 */
	@POST
	@Operation(summary = "Handles the incoming requests from the SCM-Manager server.", description = "Handles the "
			+ "incoming requests from the SCM-Manager server and processes the request body depending on the event. "
			+ "The events which are handled by the service are 'SCM-Push-Event'", tags = "Voting Connectors")
	@Consumes(MediaType.APPLICATION_JSON)
	// The request will be publicly executed in general. Therefore, no login
	// is required here.
	@RequiresNoLogin
	public Response processWebHook(@HeaderParam("X-SCM-Event") String event,
			@RequestBody byte[] requestBody) throws StorageException {
		String queryContent = StringUtils.bytesToString(requestBody);
		LOGGER.debug("Received a web hook request from SCM-Manager with event \"{}\" and payload: {}", event,
				queryContent);

		if (StringUtils.isEmpty(event)) {
			throw new BadRequestException("Event header missing!");
		}

		switch (event) {
			case "SCM-Push-Event" -> handleCommitPush(queryContent);
			case "SCM-Pull-Request-Created-Event", "SCM-Pull-Request-Updated-Event" -> handlePullRequestUpdate(queryContent);
			default -> {
				// We ignore all other events
			}
		}
		return Response.ok().build();
	}

	/**
	 * After receiving the pull request event payload, we schedule the merge request update triggers for the pull
	 * request via this method.
	 */
	private void handlePullRequestUpdate(String payload) throws StorageException {
		ScmPullRequestEvent pullRequestEventPayload;
		try {
			pullRequestEventPayload = JsonUtils.deserializeFromJson(payload, ScmPullRequestEvent.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}
		String repositoryUrl = pullRequestEventPayload.repositoryUrl;
		String repositoryId = pullRequestEventPayload.repositoryId;
		scheduleMergeRequestUpdateTriggers(repositoryUrl, repositoryId, pullRequestEventPayload.getPullRequestId(),
				ScmManagerMergeRequestUpdateTrigger.class, null);
	}

	/**
	 * After receiving the push event payload, we schedule the affected triggers with the repository URL via this
	 * method.
	 */
	private void handleCommitPush(String payload) throws BadRequestException, StorageException {
		ScmPushEvent pushPayload;
		try {
			pushPayload = JsonUtils.deserializeFromJson(payload, ScmPushEvent.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}
		String repositoryId = pushPayload.repositoryUrl;

		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repositoryId, getIndexLayer(), null);
	}

	/**
	 * This class reflects the JSON structure of a push event sent to {@link ScmManagerWebHookService#processWebHook}:
	 * repositoryId, repositoryUrl and branchName.
	 */
	private static class ScmPushEvent {
		@JsonProperty("repositoryId")
		private String repositoryId;

		@JsonProperty("repositoryUrl")
		private String repositoryUrl;

		@JsonProperty("branchName")
		private String branchName;
	}

	private static class ScmPullRequestEvent {
		@JsonProperty("repositoryId")
		private String repositoryId;

		@JsonProperty("repositoryUrl")
		private String repositoryUrl;

		@JsonProperty("pullRequestId")
		private String pullRequestId;

		private long getPullRequestId() {
			return Long.parseLong(pullRequestId);
		}
	}
}
