/*
 * Serves two plain-text GET endpoints under a project-scoped path that read that project's webhook
 * event index, both requiring the administrative-services global permission. The listing endpoint
 * uses the repository-path query parameter to choose between a filtered and a full query. It
 * renders either a one-line empty message or a title, count and one summary per event. The by-id
 * endpoint returns full details for one UUID or a not-found text. Each method opens the index
 * separately.
 */
package com.melnevo.service.webhook.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.merge_request.webhook_health.WebhookEvent;
import com.melnevo.index.merge_request.webhook_health.WebhookEventIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Debug service for listing all stored webhook events for a project.
 */
@Path("api/projects/{project}/webhook/debug/events")
public class DebugWebhookEventsService extends ApiBase {

	@GET
	@Operation(summary = "Lists all webhook events for the project", description = "Returns a text dump of all webhook events received for this project, "
			+ "sorted by timestamp (newest first). Events are shown without their JSON payloads for readability. "
			+ "Use the by-id endpoint to view full event details including payload.", tags = { "Debugging",
					"Voting Connectors" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getAllWebhookEvents(
			@Parameter(description = "Optional repository path to filter events") @QueryParam("repositoryPath") @Nullable String repositoryPath)
			throws StorageException {
		// Both endpoints open the index through the same call with the same arguments, so they
		// read the same data.
		WebhookEventIndex index = getProjectStorageSystem().openProjectIndex(WebhookEventIndex.class, null);

		List<WebhookEvent> events;
		// A null path means the parameter was not sent and the full event list is used; any other
		// value is passed to the index as a repository filter.
		if (repositoryPath != null) {
			events = index.getAllWebhookEventsForRepository(repositoryPath);
		} else {
			events = index.getAllWebhookEvents();
		}

		// The early return keeps the header out of an empty result; with a filter the message
		// names it, e.g. "No webhook events found for repository 'x'."
		if (events.isEmpty()) {
			return "No webhook events found" +
					(repositoryPath != null ? " for repository '" + repositoryPath + "'" : "") + ".";
		}

		StringBuilder builder = new StringBuilder();
		builder.append("Webhook Events");
		if (repositoryPath != null) {
			builder.append(" for repository '").append(repositoryPath).append("'");
		}
		builder.append("\n");
		builder.append("=".repeat(80)).append("\n\n");
		// Unlike the unmapped-events listing, no hint lines follow the count, because these events
		// already belong to the project.
		builder.append(String.format("Total events: %d\n\n", events.size()));

		// Events are already sorted by the index (newest first)
		for (WebhookEvent event : events) {
			builder.append(event.printSummary());
		}

		return builder.toString();
	}

	@GET
	@Path("{uuid}")
	@Operation(summary = "Gets full details of a specific webhook event", description = "Returns the complete webhook event record including the full JSON payload for the given UUID.", tags = {
			"Debugging", "Voting Connectors" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getWebhookEventById(
			@Parameter(description = "Webhook event UUID") @PathParam("uuid") String uuid)
			throws StorageException {
		WebhookEventIndex index = getProjectStorageSystem().openProjectIndex(WebhookEventIndex.class, null);

		// The lookup is limited to this project's index, so UUIDs of unmapped events or of other
		// projects' events are not found here.
		WebhookEvent event = index.getWebhookEvent(uuid);
		if (event == null) {
			// A miss produces a plain text message, not an error status.
			return String.format("Webhook event with UUID '%s' not found.", uuid);
		}

		return event.printDetails();
	}
}
