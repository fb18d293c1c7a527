/*
 * Receives Gitea webhook calls without login, picks a handler from the event header and turns push
 * and pull request payloads into index work. Push events schedule the triggers affected by the
 * repository's full name. A closed pull request is removed from the index; any other pull request
 * action schedules its merge request update triggers. Payloads are parsed into the private records
 * at the end, and parse errors are reported as HTTP 400. The base class, given the change
 * retriever type in the constructor, supplies the index layer and the merge request helpers.
 */
package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.gitea.GiteaChangeRetriever;
import com.melnevo.index.repository.git.gitea.GiteaMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequest;
import com.melnevo.index.repository.git.gitea.data.GiteaRepository;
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
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Webhook implementation of Gitea.
 */
@Path("api/gitea/web-hook")
public class GiteaWebhookService extends GitManagementPlatformWebhookServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The event HTTP header.
	 */
	public static final String GITEA_EVENT_HEADER_NAME = "X-Gitea-Event";

	/**
	 * Creates the service for the Gitea change retriever.
	 */
	public GiteaWebhookService() {
		// Binds this service to the Gitea change retriever type held by the base class.
		super(GiteaChangeRetriever.class);
	}

	/**
	 * This method is automatically called on new events on the Gitea server.
	 */
	@POST
	@Operation(summary = "Handles incoming requests from Gitea.", description = "Handles the incoming requests from "
			+ "Gitea and processes the request body depending on the event. The events which are handled by the service "
			+ "are 'push' and 'pull_request'.", tags = "Voting Connectors")
	@Consumes(MediaType.APPLICATION_JSON)
	// The request will be publicly executed in general. Therefore, no login
	// is required here.
	@RequiresNoLogin
	public Response processWebhook(@HeaderParam(GITEA_EVENT_HEADER_NAME) String event,
			@RequestBody byte[] requestBody)
			throws StorageException {

		// The body is taken as raw bytes and converted once, so the same text can be logged and
		// then parsed by whichever handler the event selects.
		String content = StringUtils.bytesToString(requestBody);
		LOGGER.debug("Received a web hook request from Gitea with event \"{}\" and payload: {}", event, content);

		// Checked before the switch because switching on a null String throws a
		// NullPointerException; a missing or empty header yields HTTP 400 instead.
		if (StringUtils.isEmpty(event)) {
			throw new BadRequestException("Missing " + GITEA_EVENT_HEADER_NAME + " header!");
		}

		switch (event) {
			case "push" -> handlePushEvent(content);
			case "pull_request" -> handlePullRequestEvent(content);
			default -> {
				// We ignore all other events
			}
		}
		// Ignored event types also reach this line, so the sender gets 200 for handled and
		// unhandled events alike.
		return Response.ok().build();
	}

	private void handlePushEvent(String content) throws StorageException, BadRequestException {
		GiteaPushEvent pushEvent;

		try {
			// A payload that cannot be read as a push event becomes HTTP 400 carrying the parser's
			// message.
			pushEvent = JsonUtils.deserializeFromJsonWithNullCheck(content, GiteaPushEvent.class);
		} catch (JsonSerializationException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}

		// Only the repository's full name from the payload is used to find affected triggers; the
		// last argument is passed as null.
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(pushEvent.repository.fullName(), getIndexLayer(),
				null);
	}

	private void handlePullRequestEvent(String content) throws StorageException, BadRequestException {
		GiteaPullRequestEvent pullRequestEvent;

		try {
			pullRequestEvent = JsonUtils.deserializeFromJsonWithNullCheck(content, GiteaPullRequestEvent.class);
		} catch (JsonSerializationException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}

		// Only a change that carries a body diff is skipped; events with no changes object, or
		// with changes but no body entry, still reach the close or update branch.
		if (pullRequestEvent.changes != null && pullRequestEvent.changes.bodyDiff() != null) {
			// a metadata change was detected which is unrelated to our use case
			return;
		}

		// The merge request is identified by the repository full name plus the pull request
		// number, both for removal on "closed" and for scheduling on every other action.
		if (pullRequestEvent.action.equals("closed")) {
			deleteMergeRequestsFromIndex(
					new MergeRequestIdentifier(pullRequestEvent.repository.fullName(), pullRequestEvent.pullRequest.number()));
		} else {
			scheduleMergeRequestUpdateTriggers(pullRequestEvent.repository.fullName(),
					pullRequestEvent.pullRequest().number(), GiteaMergeRequestUpdateTrigger.class, null);
		}

	}

	/**
	 * Maps only the repository object of the push payload; nothing else of the event is read.
	 */
	private record GiteaPushEvent(@JsonProperty("repository") GiteaRepository repository) {
	}
	
	/**
	 * The handler reads action, pull_request and repository; changes is nullable and only checked
	 * for a body diff.
	 */
	private record GiteaPullRequestEvent(@JsonProperty("action") String action,
			@JsonProperty("changes") @Nullable GiteaPullRequestChanges changes,
			@JsonProperty("pull_request") GiteaPullRequest pullRequest,
			@JsonProperty("repository") GiteaRepository repository) {
	}

	/**
	 * Holds the "body" entry of changes; its presence alone marks the event as one to ignore.
	 */
	private record GiteaPullRequestChanges(@JsonProperty("body") @Nullable GiteaPullRequestChangesDiff bodyDiff) {
	}
	
	/**
	 * The "from" value is mapped but never read here.
	 */
	private record GiteaPullRequestChangesDiff(@JsonProperty("from") String from) {
	}
}
