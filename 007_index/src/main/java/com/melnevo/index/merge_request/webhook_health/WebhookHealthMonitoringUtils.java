package com.melnevo.index.merge_request.webhook_health;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.ShadowModeOption;

import java.time.Duration;
import java.util.Optional;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Common functionality used in the web hook related analysis step and the service to assess web hook usage health for
 * a repository.
 */
public final class WebhookHealthMonitoringUtils {

	/**
	 * The threshold we use when comparing latest timestamps to check if we are sure that any problem exists. We only
	 * assume that there is a problem if the latest run has a timestamp more than 2 hours later than the latest web hook
	 * event.
	 */
	private static final long WEBHOOK_PROBLEM_THRESHOLD_MS = Duration.ofHours(2).toMillis();

	/**
	 * Checks if in the current environment, we should actually check / record data related to webhook health
	 * monitoring. This will be false if we are in shadow mode and the respective feature toggle is not enabled.
	 */
	public static boolean shouldRecordWebhookHealthData(ServerOptionIndex serverOptionIndex) throws StorageException {
		// Outside shadow mode data is always recorded; in shadow mode only when the feature toggle
		// is on. The index itself relies on callers checking this.
		return !ShadowModeOption.isShadowModeEnabled(serverOptionIndex) || EFeatureToggle.ENABLE_WEBHOOK_HEALTH_MONITORING_IN_SHADOW_MODE.isEnabled();
	}

	/**
	 * Checks whether for an existing repository, the latest change retriever run stored commits after a certain
	 * threshold of its latest push web hook. We do not check, whether there is a push webhook configured for the
	 * repository.
	 */
	public static boolean hasPushWebhookProblem(WebhookHealthMonitoringIndex index, String repositoryPath)
			throws StorageException {
		Optional<Long> lastChangeRetrieverRun = index.getLatestRecordedChangeRetrieverRunWithCommits(repositoryPath);
		Optional<Long> lastPushWebhook = index.getLatestPushWebhookEventTimestamp(repositoryPath);

		// No problem is reported without any recorded run. A run with no push webhook at all
		// counts as a problem. Otherwise the gap must exceed two hours: run at 10:00 and webhook
		// at 08:30 is a 90 minute gap, so no problem.
		return lastChangeRetrieverRun.isPresent() && (lastPushWebhook.isEmpty() || lastChangeRetrieverRun.get() -
				lastPushWebhook.get() > WEBHOOK_PROBLEM_THRESHOLD_MS);
	}

	/**
	 * Checks whether for an existing repository, the latest synchronizer run stored changes after a certain threshold
	 * of its latest merge request web hook. This should be evaluated only if a merge request project exists for the
	 * repository.
	 */
	public static boolean hasMergeRequestWebhookProblem(WebhookHealthMonitoringIndex index, String repositoryPath)
			throws StorageException {
		Optional<Long> lastSynchronizerRun = index.getLatestRecordedSynchronizerRunWithCommits(repositoryPath);
		Optional<Long> lastMergeRequestWebhook = index.getLatestMergeRequestWebhookEventTimestamp(repositoryPath);

		// Same rule as for push webhooks, applied to synchronizer runs and merge request webhooks
		// with the same two hour threshold.
		return lastSynchronizerRun.isPresent() && (lastMergeRequestWebhook.isEmpty() || lastSynchronizerRun.get() -
				lastMergeRequestWebhook.get() > WEBHOOK_PROBLEM_THRESHOLD_MS);
	}

	private WebhookHealthMonitoringUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
