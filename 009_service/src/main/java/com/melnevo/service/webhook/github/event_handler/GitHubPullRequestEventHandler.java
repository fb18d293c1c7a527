/*
 * Handles GitHub pull_request webhooks: it parses the JSON payload, records the pull request for
 * the merge request update triggers and, for a fixed set of actions, schedules those triggers and
 * posts an in-progress check run. handle drives the flow in order. Cross-repository pull requests
 * first get their source branch index refreshed and their repository's change retrievers
 * scheduled. Then the pull request is stored in the payload index, and scheduling and check-run
 * posting are each filtered by action.
 */
package com.melnevo.service.webhook.github.event_handler;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.GitHubCheckRunCleanupOption;
import com.melnevo.index.repository.git.github.GitHubCrossRepositoryMergeRequestHandler;
import com.melnevo.index.repository.git.github.GitHubPendingCheckRunReporter;
import com.melnevo.index.repository.git.in_progress_reporting.AnalysisInProgressReporter;
import com.melnevo.service.webhook.github.data.PullRequestEventPayload;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Handles the <code>pull_request</code> event. The event gets valid after opening a merge request on github. The event
 * is then handled according to the action. Merge request updates are scheduled for the following scenarios:
 * <ul>
 *     <li>There is a new commit pushed to the merge request</li>
 *     <li>The merge request is reopened</li>
 *     <li>The title/description of the merge request is edited</li>
 * </ul>
 * Docs: <a href="https://docs.github.com/en/webhooks/webhook-events-and-payloads?actionType=opened#pull_request">...</a>
 */
/* package */ class GitHubPullRequestEventHandler extends GitHubWebhookEventHandlerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String EDITED_PULL_REQUEST_ACTION = "edited";
	private static final String SYNCHRONIZE_PULL_REQUEST_ACTION = "synchronize";

	private static final String CLOSED_PULL_REQUEST_ACTION = "closed";

	private static final String OPENED_PULL_REQUEST_ACTION = "opened";

	private static final String REOPENED_PULL_REQUEST_ACTION = "reopened";

	/**
	 * Actions that may move a fork's source branch or bring it back; edited and closed are left
	 * out, so for them the source branch index and change retrievers are not touched even though
	 * update triggers are still scheduled.
	 */
	private static final Set<String> CROSS_REPO_INDEX_UPDATE_ACTIONS =
			CollectionUtils.asHashSet(SYNCHRONIZE_PULL_REQUEST_ACTION, OPENED_PULL_REQUEST_ACTION,
					REOPENED_PULL_REQUEST_ACTION);

	/**
	 * Actions that lead to scheduling update triggers; any other action, for example labeled,
	 * still reaches the payload index in handle but stops there.
	 */
	private static final Set<String> RELEVANT_PULL_REQUEST_ACTIONS =
			CollectionUtils.asHashSet(SYNCHRONIZE_PULL_REQUEST_ACTION, EDITED_PULL_REQUEST_ACTION,
					OPENED_PULL_REQUEST_ACTION, REOPENED_PULL_REQUEST_ACTION, CLOSED_PULL_REQUEST_ACTION);

	private final IMergeRequestUpdateTriggerSchedulingHelper schedulingHelper;
	/**
	 * Stays null until getPendingCheckRunReporter builds it, unless the test constructor supplies
	 * one.
	 */
	private @Nullable GitHubPendingCheckRunReporter pendingCheckRunReporter;

	/**
	 * Injects a ready reporter so getPendingCheckRunReporter returns it instead of building one
	 * from the index layer.
	 */
	@TestOnly
	GitHubPullRequestEventHandler(IndexLayer indexLayer,
								  IMergeRequestUpdateTriggerSchedulingHelper schedulingHelper,
								  @NonNull GitHubPendingCheckRunReporter pendingCheckRunReporter) {
		this(indexLayer, schedulingHelper);
		this.pendingCheckRunReporter = pendingCheckRunReporter;
	}

	/* package */	GitHubPullRequestEventHandler(IndexLayer indexLayer,
												  IMergeRequestUpdateTriggerSchedulingHelper schedulingHelper) {
		super(indexLayer);
		this.schedulingHelper = schedulingHelper;
	}

	@Override
	public void handle(@Language("JSON") String eventPayload) throws StorageException, JsonSerializationException {
		PullRequestEventPayload pullRequestPayload =
				JsonUtils.deserializeFromJsonWithNullCheck(eventPayload, PullRequestEventPayload.class);

		String action = pullRequestPayload.action();
		String cloneUrl = pullRequestPayload.repository().cloneUrl();
		// Runs before the payload index write and before the action filter, with its own action
		// filter; a StorageException from scheduling change retrievers propagates out of handle
		// and skips everything below.
		handleCrossRepositoryMergeRequest(pullRequestPayload, action, cloneUrl);
		String repositoryName = pullRequestPayload.repository().fullName();
		long pullRequestNumber = pullRequestPayload.number();
		// Used only in log messages, e.g. example-org/example-repo/42.
		String pullRequestWithRepo = repositoryName + "/" + pullRequestNumber;

		// Stored for every action, including those filtered out below.
		schedulingHelper.addPullRequestToWebhookPayloadIndex(cloneUrl, repositoryName, pullRequestNumber,
				pullRequestPayload.pullRequest());

		if (!RELEVANT_PULL_REQUEST_ACTIONS.contains(action)) {
			LOGGER.debug(
					"Not scheduling merge request update triggers for pull request '{}' because action '{}' is not " +
							"relevant.",
					pullRequestWithRepo, action);
			return;
		}

		schedulingHelper.scheduleMergeRequestUpdateTriggersForPullRequest(cloneUrl, repositoryName,
				pullRequestNumber);

		// Of the relevant actions, only opened and synchronize post a check run; edited, reopened
		// and closed schedule the triggers above and return here.
		if (!action.equals(OPENED_PULL_REQUEST_ACTION) && !action.equals(SYNCHRONIZE_PULL_REQUEST_ACTION)) {
			logMessageRegardingInProgressCheckRun(
					"Not sending in-progress check run for pull request '{}' because action '{}' indicates that the " +
							"pull request might not need new annotations.", pullRequestWithRepo, action);
			return;
		}

		logMessageRegardingInProgressCheckRun("Sending in-progress check run for pull request '{}' and action '{}'.",
				pullRequestWithRepo, action);
		// The check run is placed on the pull request's head commit SHA, and the repository
		// identifier is derived from the full name rather than the clone URL.
		postCheckRunInProgress(pullRequestPayload.number(), pullRequestPayload.pullRequest().head().sha(),
				PlatformRepositoryIdentifier.fromRepositoryName(repositoryName));
	}

	/**
	 * The feature toggle gates only these debug messages; whether a check run is posted is decided
	 * in handle.
	 */
	private static void logMessageRegardingInProgressCheckRun(String messageTemplate, String pullRequestWithRepo,
															  String action) {
		if (EFeatureToggle.ENABLE_MERGE_REQUEST_ANALYSIS_IN_PROGRESS_NOTIFICATION.isEnabled()) {
			LOGGER.debug(messageTemplate, pullRequestWithRepo, action);
		}
	}

	/**
	 * Never throws: a missing connector is logged at debug and any other failure at error, so a
	 * reporting problem does not fail the event after triggers were scheduled.
	 */
	private void postCheckRunInProgress(long pullRequestNumber, String headRevision,
										PlatformRepositoryIdentifier repositoryIdentifier) {
		try {
			getPendingCheckRunReporter(repositoryIdentifier).reportAnalysisInProgress(headRevision,
					new MergeRequestIdentifier(repositoryIdentifier.asRepositoryPath(),
							pullRequestNumber));
		} catch (AnalysisInProgressReporter.ConnectorNotAvailableException e) {
			LOGGER.atDebug()
					.withThrowable(e)
					.log("Skipping \"In Progress\" check run for merge request {} in repository {}, because no " +
									"matching connector is configured.", pullRequestNumber,
							repositoryIdentifier.asRepositoryPath());
		} catch (Exception e) {
			LOGGER.atError()
					.withThrowable(e)
					.log("Failed to post \"In Progress\" check run for merge request {} in repository {}.",
							pullRequestNumber, repositoryIdentifier.asRepositoryPath());
		} finally {
			// Enabled after every attempt, whether the report succeeded or not; its own failure is
			// only logged, so nothing escapes the finally block.
			try {
				GitHubCheckRunCleanupOption.enable(indexLayer);
			} catch (Exception e) {
				LOGGER.atWarn()
						.withThrowable(e)
						.log("Failed to enable GitHub check run cleanup option.");
			}
		}
	}

	/**
	 * Keeps the reporter built for the first repository this instance sees and returns it on every
	 * later call, whatever identifier is passed then.
	 */
	private GitHubPendingCheckRunReporter getPendingCheckRunReporter(
			PlatformRepositoryIdentifier repositoryIdentifier) throws StorageException,
			ProjectConfigurationException {
		if (pendingCheckRunReporter == null) {
			pendingCheckRunReporter = new GitHubPendingCheckRunReporter(indexLayer, repositoryIdentifier);
		}
		return pendingCheckRunReporter;
	}

	private void handleCrossRepositoryMergeRequest(PullRequestEventPayload pullRequestPayload, String action, String cloneUrl) throws StorageException {
		// Both checks must pass: the pull request must be cross-repository and the action one of
		// synchronize, opened or reopened.
		if (!GitHubCrossRepositoryMergeRequestHandler.isCrossRepoMergeRequest(pullRequestPayload.pullRequest())) {
			return;
		}

		if (!CROSS_REPO_INDEX_UPDATE_ACTIONS.contains(action)) {
			return;
		}

		updateCrossRepoSourceBranchIndex(pullRequestPayload);
		// Tagged as a pull_request webhook and keyed by the clone URL from the payload.
		schedulingHelper.scheduleChangeRetrieversForRepository(cloneUrl,
				SchedulingReason.forWebhook(GitHubWebhookEventHandlerFactory.GITHUB_PULL_REQUEST_EVENT, true));
	}

	/**
	 * Ensures the {@link com.melnevo.index.repository.git.github.GitHubOpenPullRequestSourceRepositoryIndex} has the
	 * correct value for the source branch. This mapping is used by the
	 * {@link com.melnevo.index.triggers.git.GitHubScmTriggerStrategy} to correctly monitor merge requests from forks.
	 * The following actions of the webhook event are relevant for this: <ul> <li> <code>synchronize</code>
	 * Any number of commits were pushed to the pull requests source branch.</li>
	 * <li> <code>opened</code> the pull_request was opened.</li>
	 * <li> <code>reopened</code> a previosuly closed pull_request was reopened.</li>
	 * </ul>
	 */
	private void updateCrossRepoSourceBranchIndex(PullRequestEventPayload payload) {
		// Only StorageException is caught, so the caller still schedules the change retrievers
		// after an index failure.
		try {
			schedulingHelper.handleCrossRepositorySourceBranchIndexUpdate(
					payload.repository().cloneUrl(), payload.repository().fullName(),
					payload.pullRequest());
		} catch (StorageException e) {
			LOGGER.atError()
					.withThrowable(e)
					.log("Failed to update cross-repository source branch index for PR {} in {}. The " +
									"MergeRequestUpdateTrigger will update it later.", payload.number(),
							payload.repository().fullName());
		}
	}
}
