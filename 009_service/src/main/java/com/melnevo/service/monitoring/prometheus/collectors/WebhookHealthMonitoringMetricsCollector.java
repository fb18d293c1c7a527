/*
 * Registers a Prometheus gauge whose callback, on each scrape, runs doForAllConnectors with two
 * functions: one computes a per-event-type problem flag for a project connector, and the other
 * emits those flags as gauge samples. Only connectors whose repository type maps to a monitored
 * webhook connector produce samples. Each flag is read from the project's webhook health index.
 */
package com.melnevo.service.monitoring.prometheus.collectors;

import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.webhook_health.ECcpWebhookEventType;
import com.melnevo.index.merge_request.webhook_health.EWebhookMonitoredConnector;
import com.melnevo.index.merge_request.webhook_health.WebhookHealthMonitoringIndex;
import com.melnevo.index.merge_request.webhook_health.WebhookHealthMonitoringUtils;

import io.prometheus.metrics.core.metrics.GaugeWithCallback;

import java.util.Optional;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.jspecify.annotations.Nullable;

/**
 * Collects webhook health monitoring metrics.
 * Reports per project connector and event type whether there is a webhook problem (push webhook / merge request webhook).
 */
public class WebhookHealthMonitoringMetricsCollector extends IndexCallbackMetricsProviderBase {

	/**
	 * The callback only runs when the gauge is scraped, not here; the label order given to
	 * labelNames must match the argument order used in cb.call.
	 */
	public WebhookHealthMonitoringMetricsCollector() {
		GaugeWithCallback.builder().name(
				"connector_webhook_problems").help(
				"Indicates whether there is a problem with webhooks for a project connector per event type (0 = no problems, 1 = problem detected)").labelNames(
				"project", "connector", "event_type").callback(this::collectWebhookProblemsForProject).register();
	}

	private void collectWebhookProblemsForProject(GaugeWithCallback.Callback cb) {
		// The first function computes the counts for a connector, and the second receives each
		// project/connector pair with that result and forwards it to the scrape callback cb.
		doForAllConnectors(WebhookHealthMonitoringMetricsCollector::collectWebhookProblemsForConnector,
				(projectAndConnector, problemsPerEventType) -> consumeWebhookProblems(projectAndConnector.getFirst(),
						projectAndConnector.getSecond(), problemsPerEventType, cb));
	}

	private static void consumeWebhookProblems(PublicProjectId projectId, String connectorIdentifier,
			@Nullable CounterSet<ECcpWebhookEventType> problemsPerEventType, GaugeWithCallback.Callback cb) {
		// A null result marks a connector that has no repository type or an unmonitored one, so it
		// contributes no samples.
		if (problemsPerEventType == null) {
			return;
		}

		for (var eventType : problemsPerEventType.getKeys()) {
			long problemCount = problemsPerEventType.getValue(eventType);
			// Label values follow the labelNames order; the event type name is lowercased, so
			// PUSH_EVENT is reported as "push_event".
			cb.call(problemCount, projectId.projectId, connectorIdentifier, eventType.name().toLowerCase());
		}
	}


	private static @Nullable CounterSet<ECcpWebhookEventType> collectWebhookProblemsForConnector(
			ProjectConnectorCallbackInfo callbackInfo) throws StorageException {
		Optional<ERepositoryConnector> connectorType = callbackInfo.connector().getRepositoryType();
		if (connectorType.isEmpty()) {
			// Connector type is not specified.
			return null;
		}

		Optional<EWebhookMonitoredConnector> monitoredConnector = EWebhookMonitoredConnector.fromConnectorType(
				connectorType.get());
		if (monitoredConnector.isEmpty()) {
			// Problems are not detected for all connector types.
			return null;
		}

		// The repository path read here is the key used to look up this connector's webhook state
		// in the index.
		String repositoryPath = callbackInfo.connector().getOptionValue("Repository Path");
		var index = callbackInfo.projectStorageSystem().openProjectIndex(WebhookHealthMonitoringIndex.class, null);

		CounterSet<ECcpWebhookEventType> problemsPerEventType = new CounterSet<>();
		for (var eventType : monitoredConnector.get().getExpectedEventTypes()) {
			boolean hasProblem = detectProblemForEventType(index, repositoryPath, eventType);
			// The counter is incremented by 1 on a problem and by 0 otherwise, which matches the
			// gauge's 0/1 help text.
			problemsPerEventType.inc(eventType, hasProblem ? 1 : 0);
		}
		return problemsPerEventType;
	}

	private static boolean detectProblemForEventType(WebhookHealthMonitoringIndex index, String repositoryPath,
			ECcpWebhookEventType eventType) throws StorageException {
		return switch (eventType) {
			case PUSH_EVENT -> WebhookHealthMonitoringUtils.hasPushWebhookProblem(index, repositoryPath);
			case MERGE_REQUEST_EVENT -> WebhookHealthMonitoringUtils.hasMergeRequestWebhookProblem(index,
					repositoryPath);
			// Unsupported event types never count as a problem.
			case UNSUPPORTED_EVENT -> false;
		};
	}

}
