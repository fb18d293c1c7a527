/*
 * Turns GitHub check run events into merge request update triggers. Events whose action is not
 * completed, created or rerequested, and runs whose name starts with Melnevo, are dropped.
 * Otherwise the check run is stored for its head sha in the webhook payload index through the
 * scheduling helper, and then one trigger is scheduled for each pull request listed on the run.
 */
package com.melnevo.service.webhook.github.event_handler;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.git.github.data.CheckRunPullRequest;
import com.melnevo.service.webhook.github.data.CheckRunEventPayload;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;

/**
 * Handles the GitHub Check Run event.
 */
class GitHubCheckRunEventHandler extends GitHubWebhookEventHandlerBase {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Set.of gives an immutable set and contains matches exact, case-sensitive strings; for
	 * example the action requested_action is not in it, so such an event only logs at debug.
	 */
	private static final Set<String> RELEVANT_CHECK_RUN_ACTIONS = Set.of("completed", "created", "rerequested");

	private final IMergeRequestUpdateTriggerSchedulingHelper schedulingHelper;

	GitHubCheckRunEventHandler(IndexLayer indexLayer, IMergeRequestUpdateTriggerSchedulingHelper schedulingHelper) {
		super(indexLayer);
		this.schedulingHelper = schedulingHelper;
	}

	@Override
	public void handle(@Language("JSON") String eventPayload) throws StorageException, JsonSerializationException {
		CheckRunEventPayload checkRunPayload = JsonUtils.deserializeFromJson(eventPayload, CheckRunEventPayload.class);
		String action = checkRunPayload.action();
		// The name is read before the action filter so the debug log can say which run was
		// skipped.
		String checkRunName = checkRunPayload.checkRun().name();
		if (!RELEVANT_CHECK_RUN_ACTIONS.contains(action)) {
			LOGGER.debug(
					"Not scheduling merge request update triggers for check run '{}' because action '{}' is not relevant.",
					checkRunName, action);
			return;
		}

		// Skips runs whose name starts with "Melnevo" in any case, so reporting our own checks
		// does not trigger another update.
		if (isMelnevoCheckRun(checkRunName)) {
			return;
		}

		String cloneUrl = checkRunPayload.repository().cloneUrl();
		String repositoryName = checkRunPayload.repository().fullName();
		// Stored before any trigger is scheduled, and even when the run lists no pull requests.
		schedulingHelper.addCheckRunToWebhookPayloadIndex(cloneUrl, repositoryName,
				checkRunPayload.checkRun().headSha(), checkRunPayload.checkRun());

		// List.of throws NullPointerException if the array or any element is null; an empty array
		// schedules nothing.
		List<CheckRunPullRequest> affectedPullRequests = List.of(checkRunPayload.checkRun().pullRequests());
		LOGGER.debug("Scheduling merge request update triggers for check run '{}' for the following pull requests: {}",
				checkRunName, affectedPullRequests.stream().map(checkRunPullRequest -> String.valueOf(checkRunPullRequest.number()))
						.collect(Collectors.joining(", ")));
		for (CheckRunPullRequest pullRequest : affectedPullRequests) {
			schedulingHelper.scheduleMergeRequestUpdateTriggersForPullRequest(cloneUrl, repositoryName,
					pullRequest.number());
		}
	}

	/**
	 * A null or empty name never counts as a Melnevo run.
	 */
	private static boolean isMelnevoCheckRun(String checkRunName) {
		if (StringUtils.isEmpty(checkRunName)) {
			return false;
		}
		// Matches names such as melnevo-scan or MELNEVO Check, but not My Melnevo run, since the
		// prefix must begin the name.
		return StringUtils.startsWithIgnoreCase(checkRunName, "Melnevo");
	}
}
