/*
 * Serves two plain-text GET endpoints over a global index of webhook events that matched no
 * project, both requiring the administrative-services global permission. The listing endpoint
 * picks a repository-filtered or full query depending on whether the query parameter was sent. It
 * then renders either a one-line empty message or a header, count, hint text and one summary per
 * event. The by-id endpoint returns one event's full details or a not-found message. Each method
 * opens the index itself, so no state is shared between them.
 */
package com.melnevo.service.webhook.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.merge_request.webhook_health.UnmappedWebhookEventIndex;
import com.melnevo.index.merge_request.webhook_health.WebhookEvent;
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
 * Debug service for viewing webhook events that could not be mapped to any Melnevo project.
 * <p>
 * These events may indicate that a repository is not configured in any Melnevo project.
 */
@Path("api/webhook/debug/unmapped-events")
public class DebugUnmappedWebhookEventsService extends ApiBase {

	@GET
	@Operation(summary = "Lists all unmapped webhook events", description = "Returns a text dump of all webhook events that could not be mapped to any Melnevo project, "
			+ "sorted by timestamp (newest first). Events are shown without their JSON payloads. "
			+ "Use the by-id endpoint to view full event details including payload.", tags = { "Debugging",
					"Voting Connectors" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getAllUnmappedWebhookEvents(
			@Parameter(description = "Optional remote repository ID to filter events (e.g., 'projectKey/slug')") @QueryParam("remoteRepository") @Nullable String remoteRepositoryId)
			throws StorageException {
		UnmappedWebhookEventIndex index = getIndexLayer().openGlobalIndex(UnmappedWebhookEventIndex.class);

		List<WebhookEvent> events;
		// An absent query parameter arrives as null and selects the unfiltered query; any other
		// value is passed unchanged to the index as the remote repository ID.
		if (remoteRepositoryId != null) {
			events = index.getAllUnmappedWebhookEventsForRepository(remoteRepositoryId);
		} else {
			events = index.getAllUnmappedWebhookEvents();
		}

		// Returning early means the header and count are never printed for zero events; with a
		// filter the message names it, e.g. "No unmapped webhook events found for remote
		// repository 'a/b'."
		if (events.isEmpty()) {
			return "No unmapped webhook events found" +
					(remoteRepositoryId != null ? " for remote repository '" + remoteRepositoryId + "'" : "") + ".";
		}

		StringBuilder builder = new StringBuilder();
		builder.append("Unmapped Webhook Events");
		if (remoteRepositoryId != null) {
			builder.append(" for remote repository '").append(remoteRepositoryId).append("'");
		}
		builder.append("\n");
		// An 80-character line of '=' underlines the title.
		builder.append("=".repeat(80)).append("\n\n");
		// The count is the size of the list chosen above, so with a filter it counts only that
		// repository's events.
		builder.append(String.format("Total unmapped events: %d\n\n", events.size()));
		builder.append("These events could not be matched to any Melnevo project.\n");
		builder.append("Check if the repository is configured in a Melnevo project.\n\n");

		// Events are already sorted by the index (newest first)
		for (WebhookEvent event : events) {
			// Each summary is appended as returned, with no separator added here, so any line
			// break between events must come from printSummary itself.
			builder.append(event.printSummary());
		}

		return builder.toString();
	}

	@GET
	@Path("{uuid}")
	@Operation(summary = "Gets full details of a specific unmapped webhook event", description = "Returns the complete webhook event record including the full JSON payload for the given UUID.", tags = {
			"Debugging", "Voting Connectors" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getUnmappedWebhookEventById(
			@Parameter(description = "Webhook event UUID") @PathParam("uuid") String uuid)
			throws StorageException {
		UnmappedWebhookEventIndex index = getIndexLayer().openGlobalIndex(UnmappedWebhookEventIndex.class);

		// Only the unmapped index is searched, so a UUID belonging to a project-mapped event is
		// reported as not found here.
		WebhookEvent event = index.getUnmappedWebhookEvent(uuid);
		if (event == null) {
			// A missing event yields a normal text body rather than an error status, and that body
			// echoes the requested UUID.
			return String.format("Unmapped webhook event with UUID '%s' not found.", uuid);
		}

		return event.printDetails();
	}
}
