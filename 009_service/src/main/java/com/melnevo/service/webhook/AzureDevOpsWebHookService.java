package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitChangeRetriever;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitRepositoryDto;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Resource to handle incoming webhook push-requests from the Azure DevOps
 * Services and Server.
 */
@Path("api/azure-devops-git/web-hook")
public class AzureDevOpsWebHookService extends GitManagementPlatformWebhookServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final Pattern PULL_REQUEST_DESCRIPTION_UPDATED_MESSAGE_REGEX = Pattern.compile("^.+updated\\spull\\srequest.+", Pattern.DOTALL);

	public AzureDevOpsWebHookService() {
		super(AzureDevOpsGitChangeRetriever.class);
	}

	@POST
	@Operation(summary = "Handles the incoming requests from Azure DevOps Services and Server.", description = "Handles the incoming requests from the Bitbucket " +
			"on-premise server and processes the request body depending on the " +
			"event. The events which are handled by the service are 'git.push', " +
			"'git.pullrequest.created' and 'git.pullrequest.updated'.", tags = "Voting Connectors")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processWebHooks(@RequestBody AzureDevOpsWebHookService.WebHookPayload payload) {
		if (LOGGER.isDebugEnabled()) {
			String serializedPayload = JsonUtils.serializeToJSON(payload);
			LOGGER.debug("Received a web hook request from Azure Dev Ops with event \"{}\" and payload: {}", payload.eventType, serializedPayload);
		}
		try {
			switch (payload.eventType) {
				case "git.push":
					handlePushEvent(payload);
					break;
				case "git.pullrequest.created":
				case "git.pullrequest.updated":
					handlePullRequestEvent(payload);
					break;
				default:
					break;
			}
		} catch (StorageException e) {
			throw new BadRequestException(e.getMessage(), e);
		} catch (NotFoundException e) {
			return Response.noContent().build();
		}

		return Response.ok().build();
	}

	private void handlePushEvent(AzureDevOpsWebHookService.WebHookPayload payload)
			throws StorageException {
		String repositoryFullName = payload.resource.repository.getProjectName() + "/" + payload.resource.repository.getName();

		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repositoryFullName, serviceInfo.getIndexLayer(),
				null);
	}

	private void handlePullRequestEvent(AzureDevOpsWebHookService.WebHookPayload content) throws StorageException {
		if (PULL_REQUEST_DESCRIPTION_UPDATED_MESSAGE_REGEX.matcher(content.message.text).matches()) {
			return;
		}

		String repositoryFullName = content.resource.repository.getProjectName() + "/" + content.resource.repository.getName();

		if ("abandoned".equals(content.resource.status)) {
			deleteMergeRequestsFromIndex(new MergeRequestIdentifier(repositoryFullName,
					content.resource.pullRequestId));
			return;
		}

		scheduleMergeRequestUpdateTriggers(repositoryFullName, content.resource.pullRequestId,
				AzureDevOpsGitMergeRequestUpdateTrigger.class, null);
	}

	/** A class encapsulating the payload of an incoming Azure DevOps Service web hook request. */
	@SuppressWarnings("unused")
	public static class WebHookPayload {

		/**
		 * The type of event (e.g git.push, git.pullrequest.created or
		 * git.pullrequest.updated) that triggered the webhook.
		 */
		@JsonProperty("eventType")
		private String eventType;

		/** The message object of the pull request or the push operation. */
		@JsonProperty("message")
		private AzureDevOpsWebHookService.Message message;

		/**
		 * The information about the repository and the pull request id which is needed
		 * to reload the changed and added content. (see
		 * AzureDevOpsGitMergeRequestUpdateTrigger)
		 */
		@JsonProperty("resource")
		private AzureDevOpsWebHookService.Resource resource;
	}

	private static class Message {

		/** The message of the push or the pull request. */
		@JsonProperty("text")
		private String text;
	}

	private static class Resource {

		/**
		 * The data transfer object holding the information of the repository.
		 */
		@JsonProperty("repository")
		private AzureDevOpsGitRepositoryDto repository;

		/** The id of the pull request which is assigned from Azure DevOps. */
		@JsonProperty("pullRequestId")
		private int pullRequestId;

		/**
		 * The status of the pull request (e.g active, completed or abandoned). Is only
		 * set for pull requests.
		 */
		@JsonProperty("status")
		private @Nullable String status;
	}

}
