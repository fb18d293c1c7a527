/*
 * Produces a text dump of webhook health for the project in three sections: the latest change
 * retriever run, the latest synchronizer run, and the latest recorded webhook events. The GET
 * endpoint returns getDebugDumpResults from DebugDumpServiceBase, and generateDump overrides the
 * base hook to write the sections into the given PrintWriter. Both run sections are written by one
 * shared helper, which prints each repository with its timestamp or N/A. The events helper groups
 * events under each repository and skips repositories that have none. All three sections are read
 * from a single WebhookHealthMonitoringIndex opened at the start of the dump.
 */
package com.melnevo.service.webhook.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.merge_request.webhook_health.WebhookEvent;
import com.melnevo.index.merge_request.webhook_health.WebhookHealthMonitoringIndex;
import com.melnevo.service.base.debug.DebugDumpServiceBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.PrintWriter;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Exposes useful information about the webhook health monitoring for debugging purposes.
 */
@Path("api/projects/{project}/webhook/debug/health-monitoring")
public class DebugWebhookHealthMonitoringService extends DebugDumpServiceBase {

	@GET()
	@Operation(summary = "Get webhook health monitoring debug information", description = "Returns a text dump showing the health of webhook integration for this project, "
			+ "including latest webhook events, change retriever runs, and synchronizer runs. "
			+ "Helps debug webhook integration issues by identifying missing or delayed webhooks.", tags = { "Debugging",
					"Voting Connectors" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getWebhookHealthMonitoringContent() throws StorageException {
		return getDebugDumpResults();
	}

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		WebhookHealthMonitoringIndex webhookHealthMonitoringIndex = openProjectIndex(
				WebhookHealthMonitoringIndex.class, null);

		// Each pair maps a repository to the timestamp of its latest recorded run, and an empty
		// Optional means no run is recorded for that repository.
		PairList<String, Optional<Long>> latestRecordedChangeRetrieverRun = webhookHealthMonitoringIndex
				.getLatestRecordedChangeRetrieverRunWithCommits();
		writer.println("Last recorded change retriever run:");
		writer.println("===================================");
		generateChangeRetrieverOrSynchronizerDump(writer, latestRecordedChangeRetrieverRun);

		PairList<String, Optional<Long>> latestRecordedSynchronizerRun = webhookHealthMonitoringIndex
				.getLatestRecordedSynchronizerRunWithCommits();
		writer.println("Last recorded synchronizer run:");
		writer.println("===============================");
		// The synchronizer section has the same shape as the retriever section, so the same helper
		// renders it.
		generateChangeRetrieverOrSynchronizerDump(writer, latestRecordedSynchronizerRun);

		PairList<String, Set<WebhookEvent>> latestRecordedWebhookEvents = webhookHealthMonitoringIndex
				.getLatestRecordedWebhookEvents();
		writer.println("Last recorded webhook events:");
		writer.println("==============================");
		// This last section is not followed by a blank line, unlike the two run sections, because
		// the helper ends without one.
		generateRecordedWebhookEventsDump(writer, latestRecordedWebhookEvents);
	}

	/**
	 * Writes one block per repository that has events: a "Repository {name}:" line followed by one
	 * summary per event.
	 */
	private static void generateRecordedWebhookEventsDump(PrintWriter writer,
			PairList<String, Set<WebhookEvent>> latestRecordedWebhookEvents) {
		for (Pair<String, Set<WebhookEvent>> repositoryToEvents : latestRecordedWebhookEvents) {
			// A repository with an empty event set is skipped completely, header included, so only
			// repositories with events appear.
			if (repositoryToEvents.getSecond().isEmpty()) {
				continue;
			}
			writer.println("Repository {" + repositoryToEvents.getFirst() + "}:");
			// Sorting by type with reversed() orders events by descending type, so the event types
			// appear in reverse of their natural order.
			List<WebhookEvent> sortedEvents = CollectionUtils.sort(repositoryToEvents.getSecond(),
					Comparator.comparing(WebhookEvent::type).reversed());
			// println ends each summary with a line separator, so every event takes at least one
			// line of its own.
			sortedEvents.forEach(recordedWebhookEvent -> writer.println(recordedWebhookEvent.printSummary()));
		}
	}

	/**
	 * Prints one line per repository from the pair list, in the list's order, then one blank line
	 * to separate this section from the next.
	 */
	private static void generateChangeRetrieverOrSynchronizerDump(PrintWriter writer,
			PairList<String, Optional<Long>> latestRecordedChangeRetrieverRun) {
		latestRecordedChangeRetrieverRun.forEach(repositoryToLatestTimestamp -> {
			// N/A remains only when the Optional is empty, e.g. "Repository 'r': N/A" for a
			// repository with no recorded run.
			String timestamp = "N/A";
			if (repositoryToLatestTimestamp.getSecond().isPresent()) {
				// The stored long is formatted as an ISO offset date-time, so the output includes
				// its zone offset.
				timestamp = DateTimeUtils.formatTimestamp(repositoryToLatestTimestamp.getSecond().get(),
						DateTimeFormatter.ISO_OFFSET_DATE_TIME);
			}
			writer.println("Repository '" + repositoryToLatestTimestamp.getFirst() + "': " + timestamp);
		});
		// This blank line after the last repository keeps the next section's title apart, even
		// when the list is empty.
		writer.println();
	}

}
