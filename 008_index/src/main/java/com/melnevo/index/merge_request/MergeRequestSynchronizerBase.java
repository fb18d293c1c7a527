package com.melnevo.index.merge_request;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.index.merge_request.voting.PostponedVotingIndex;
import com.melnevo.index.merge_request.webhook_health.WebhookHealthMonitoringIndex;
import com.melnevo.index.merge_request.webhook_health.WebhookHealthMonitoringUtils;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;
import com.melnevo.index.user.UserRecentMergeRequestsIndex;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Synchronizes a merge request platform and persists merge request information in Melnevo.
 */
@AnalysisStep
public abstract class MergeRequestSynchronizerBase<PROVIDER extends MergeRequestProvider<PLATFORM_SPECIFIC_MERGE_REQUEST, ?>, PLATFORM_SPECIFIC_MERGE_REQUEST> extends
        ChangeRetrieverAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	@StepParameter("Connector Identifier")
	private String connectorIdentifier;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	protected ServerOptionIndex serverOptionIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	@VisibleForTesting
	protected MergeRequestIndex mergeRequestIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAccountIndex externalAccountIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	@VisibleForTesting
	protected BranchAnalysisStateIndex branchAnalysisStateIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	@VisibleForTesting
	protected RepositoryRevisionIndex repositoryRevisionIndex;

	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	@VisibleForTesting
	protected CrossRepositoryMergeRequestSourceBranchesIndex crossRepositoryMergeRequestSourceBranchesIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	@VisibleForTesting
	protected PostponedVotingIndex postponedVotingIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	@VisibleForTesting
	protected WebhookHealthMonitoringIndex webhookHealthMonitoringIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected UserRecentMergeRequestsIndex userRecentMergeRequestsIndex;

	/**
	 * Interval for polling merge requests for build pipeline completion.
	 */
	@StepParameter(value = "build-job-polling-interval", optional = true)
	private Duration buildJobPollingInterval = Duration.ZERO;

	/**
	 * Interval for polling for merge request activity.
	 */
	@StepParameter("merge-request-polling-interval")
	private Duration mergeRequestPollingInterval = Duration.ZERO;

	private MergeRequestProcessor<PROVIDER, PLATFORM_SPECIFIC_MERGE_REQUEST> mergeRequestProcessor;

	/** A timestamp set at the beginning of the synchronizer run that is used for all computations. */
	private final Instant synchronizerStartInstant = Instant.now();

	/**
	 * Runs the merge request sync and then the build-job check, each gated by its own polling
	 * interval, and collects the post-trigger actions of both. A ServiceCallException from either
	 * step is logged and yields no actions, so actions gathered before the failure are dropped for
	 * this run.
	 */
	@Override
	protected final Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> executeChangeRetriever() throws Exception {
		try {
			PROVIDER provider = createMergeRequestProvider();
			// The processor is rebuilt on every run so it always wraps the provider created for
			// this run.
			mergeRequestProcessor = new MergeRequestProcessor<>(
					provider, mergeRequestIndex, crossRepositoryMergeRequestSourceBranchesIndex, postponedVotingIndex,
					userRecentMergeRequestsIndex
			);

			Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> scheduledPostTriggerActions =
					new ArrayList<>();
			if (lastMergeRequestPollTimeExceedsInterval(provider.getRepositoryPath())) {
				scheduledPostTriggerActions.addAll(synchronizeMergeRequests(provider));
			}

			if (shouldSynchronizeBuildJobs(provider)) {
				scheduledPostTriggerActions.addAll(synchronizeMergeRequestsAndCheckForBuildCompleteness(provider));
			}

			return scheduledPostTriggerActions;
		} catch (ServiceCallException e) {
			LOGGER.error(e.getMessage(), e);
			return Collections.emptyList();
		}
	}

	private boolean shouldSynchronizeBuildJobs(PROVIDER provider) throws StorageException {
		// A change in the configured build patterns forces a build-job check even when the
		// connector does not wait for build completeness and even when the interval has not
		// elapsed.
		if (configuredBuildPatternsChanged(provider)) {
			return true;
		}
		// Build jobs are only polled if the connector waits for build completeness before voting
		return provider.requiresBuildCompletenessBeforeVoting()
				&& lastBuildJobPollTimeExceedsInterval(provider.getRepositoryPath());
	}

	@VisibleForTesting
	protected boolean configuredBuildPatternsChanged(PROVIDER provider) throws StorageException {
		IncludeExcludeRegexSupport configuredBuildPatterns = provider.getConfiguredBuildJobIncludeExcludePatterns();
		IncludeExcludeRegexSupport storedBuildPatterns = mergeRequestIndex.getConfiguredBuildPatterns(provider.getRepositoryPath());
		// Objects.equals treats two null pattern sets as equal, so a connector that never had
		// patterns and still has none does not force a recheck.
		return !Objects.equals(configuredBuildPatterns, storedBuildPatterns);

	}

	/**
	 * Compares all of our saved merge requests to the newly loaded merge requests of the provider and figures out which
	 * new commits, if any, they should be analyzed. New commits are learned about via the
	 * {@link RepositoryRevisionIndex}. Each synchronized merge request needs to have triggers executed on its commits.
	 *
	 * @return A collection {@link IPostTriggerAction.IChangeRetrieverPostTriggerAction} containing
	 * 		{@link IPostTriggerAction.RunPostRevisionTriggers} for each of the commit to run triggers on and,
	 *        if the merge request synchronization discovered merge request images on other repos, a
	 *        {@link IPostTriggerAction.ScheduleChangeRetriever} for the
	 * 		respective change retriever class.
	 */
	private Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> synchronizeMergeRequests(PROVIDER provider)
			throws ServiceCallException, StorageException {
		String repositoryPath = provider.getRepositoryPath();
		// Read before the sync stores a new poll timestamp; reading it afterwards would never see
		// the first run.
		boolean isFirstSynchronizerRun = mergeRequestIndex.getLastMergeRequestPollTimestamp(repositoryPath).isEmpty();

		MergeRequestProcessor.MergeRequestSyncResult mergeRequestSyncResult =
				mergeRequestProcessor.synchronizeMergeRequests(repositoryRevisionIndex, branchAnalysisStateIndex);
		// The stored time is the run's start instant, not the finish time, so merge requests
		// updated while the sync ran are caught by the next interval check.
		mergeRequestIndex.setLastMergeRequestPollTimestamp(repositoryPath, synchronizerStartInstant);

		// The first run imports the existing backlog rather than reacting to pushes, so it is kept
		// out of webhook health data.
		if (!isFirstSynchronizerRun && shouldUpdateWebhookHealthMonitoringIndex(mergeRequestSyncResult)) {
			webhookHealthMonitoringIndex.recordSynchronizerRunWithCommits(
					repositoryPath, synchronizerStartInstant.toEpochMilli()
			);
		}

		List<CommitDescriptor> reschedulePostRevisionTriggerCommits = mergeRequestSyncResult.reschedulePostRevisionTriggerCommits();

		List<IPostTriggerAction.IChangeRetrieverPostTriggerAction> changeRetrieverPostTriggerActions = new ArrayList<>();
		for (CommitDescriptor postRevisionTriggerCommit : reschedulePostRevisionTriggerCommits) {
			changeRetrieverPostTriggerActions.add(new IPostTriggerAction.RunPostRevisionTriggers(postRevisionTriggerCommit));
		}
		// Cross-repository updates are handled by that repository's change retriever, so it is
		// scheduled once for this connector, not once per merge request.
		if (mergeRequestSyncResult.hadCrossRepositoryMergeRequestUpdates()) {
			changeRetrieverPostTriggerActions.add(
					new IPostTriggerAction.ScheduleChangeRetriever(getChangeRetrieverClass(), connectorIdentifier)
			);
		}
		return changeRetrieverPostTriggerActions;
	}

	private boolean shouldUpdateWebhookHealthMonitoringIndex(MergeRequestProcessor.MergeRequestSyncResult syncResult) throws StorageException {
		return syncResult.hadAnyMergeRequestUpdates() &&
				WebhookHealthMonitoringUtils.shouldRecordWebhookHealthData(serverOptionIndex);
	}

	/**
	 * Compare all merge requests that have received an update less than (or equal to)
	 * {@link GitRepositoryManagementConnectorDescriptorBase#MERGE_REQUEST_LAST_UPDATE_PERIOD} ago against the
	 * current build status of the merge request to detect whether any build pipelines have changed, in which case the
	 * merge request is voted on again.
	 * <p>
	 * This method also checks the configured build exclude patterns and forces a re-check if they have changed.
	 */
	@VisibleForTesting
	protected Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> synchronizeMergeRequestsAndCheckForBuildCompleteness(PROVIDER provider)
			throws ServiceCallException, StorageException {
		List<CommitDescriptor> reschedulePostRevisionTriggerCommits = new ArrayList<>();
		List<MergeRequest> mergeRequestsToCheckForBuildCompleteness =
				determineMergeRequestsToCheckForBuildCompleteness(mergeRequestIndex.getAllMergeRequests(), provider);

		boolean shouldRunPostBuildCompletenessTriggers = false;
		for (MergeRequest mergeRequest : mergeRequestsToCheckForBuildCompleteness) {
			MergeRequestProcessor.ProcessMergeRequestResult processMergeRequestResult =
					mergeRequestProcessor.processMergeRequest(mergeRequest.identifier);
			MergeRequest updatedMergeRequest = processMergeRequestResult.updatedMergeRequest();
			// A null updated merge request means there is nothing to compare against, so it
			// neither reschedules nor counts towards the build-completeness flag.
			if (updatedMergeRequest == null) {
				continue;
			}

			if (processMergeRequestResult.mergeRequestComparisonResult().mergeRequestNeedsNewVote()) {
				// Only reschedule if the head commit is still live
				Optional<CommitDescriptor> commit =
						MergeRequestUtils.retrieveMergeRequestHeadCommitIfLive(updatedMergeRequest, repositoryRevisionIndex,
								branchAnalysisStateIndex,
								processMergeRequestResult.crossRepositorySourceBranch()
						);
				commit.ifPresent(reschedulePostRevisionTriggerCommits::add);
			}

			// The flag only flips from incomplete to complete: a build that was already complete,
			// or a merge request about to be removed, does not set it. One such transition is
			// enough to schedule a single RunPostBuildCompletenessTriggers for the whole run.
			shouldRunPostBuildCompletenessTriggers |=
                    !updatedMergeRequest.shouldBeRemovedFromIndex()
                            && !mergeRequest.buildPipelineInfo.isBuildComplete()
							&& updatedMergeRequest.buildPipelineInfo.isBuildComplete();
		}
		// Stored even when no merge request matched, so an empty result still resets the build-job
		// interval.
		mergeRequestIndex.setLastBuildJobPollTimestamp(provider.getRepositoryPath(), synchronizerStartInstant);
		List<IPostTriggerAction.IChangeRetrieverPostTriggerAction> scheduledPostTriggerActions = new ArrayList<>();
		// The build-completeness action comes before the per-commit revision triggers in the
		// returned list.
		if (shouldRunPostBuildCompletenessTriggers) {
			scheduledPostTriggerActions.add(new IPostTriggerAction.RunPostBuildCompletenessTriggers());
		}
		for (CommitDescriptor reschedulePostRevisionTriggerCommit : reschedulePostRevisionTriggerCommits) {
			scheduledPostTriggerActions.add(new IPostTriggerAction.RunPostRevisionTriggers(reschedulePostRevisionTriggerCommit));
		}
		return scheduledPostTriggerActions;
	}

	/**
	 * @return {@code true} if a response from the given {@link MergeRequestProvider} is <i>necessary</i> according to
	 * 		the {@link #mergeRequestPollingInterval} or {@code false} if we should not yet try to fetch merge requests
	 * 		again.
	 */
	@VisibleForTesting
	protected boolean lastMergeRequestPollTimeExceedsInterval(String repositoryName) throws StorageException {
		Optional<Instant> lastPollTimestamp = mergeRequestIndex.getLastMergeRequestPollTimestamp(repositoryName);
		// Compared in whole seconds, so sub-second parts are ignored. For example, last poll at
		// 100 s with a 60 s interval fires at start 160 s or later. A zero interval fires on every
		// run, and a missing timestamp always fires.
		return lastPollTimestamp
				.map(timestamp -> timestamp.plus(mergeRequestPollingInterval).getEpochSecond() <= synchronizerStartInstant.getEpochSecond())
				.orElse(true);
	}

	/**
	 * @return {@code true} if the given {@link #buildJobPollingInterval} is positive and
	 * 		the time elapsed (of the system clock) since the last pull is greater than
	 * 		the configured interval, or
	 * 		{@code false} otherwise.
	 */
	@VisibleForTesting
	protected boolean lastBuildJobPollTimeExceedsInterval(String repositoryPath) throws StorageException {
		// A zero or negative interval turns periodic build polling off. Build polling can then
		// only be forced by a pattern change in shouldSynchronizeBuildJobs.
		if (!buildJobPollingInterval.isPositive()) {
			return false;
		}
		Optional<Instant> lastPollTimestamp = mergeRequestIndex.getLastBuildJobPollTimestamp(repositoryPath);
		return lastPollTimestamp
				.map(timestamp -> timestamp.plus(buildJobPollingInterval).getEpochSecond() <= synchronizerStartInstant.getEpochSecond())
				.orElse(true);
	}

	/**
	 * Determines which merge requests we should check for build completeness. If the build index configuration has
	 * changed, this includes all merge requests that we have stored, as they were built with the old pattern and need
	 * to be re-checked. Otherwise, we only need to consider merge requests that had updates within the merge request
	 * update interval.
	 * <p>
	 * Also stores the new build pattern configuration in {@link #mergeRequestIndex} if it has changed.
     */
    @VisibleForTesting
    protected List<MergeRequest> determineMergeRequestsToCheckForBuildCompleteness(List<MergeRequest> mergeRequests,
                                                                                   PROVIDER provider) throws StorageException {
        List<MergeRequest> relevantMergeRequests =
                CollectionUtils.filter(
                        mergeRequests,
                        mergeRequest -> mergeRequest.getRepositoryPath().equalsIgnoreCase(provider.getRepositoryPath())
                );

        if (configuredBuildPatternsChanged(provider)) {
            // Storing the new patterns here makes configuredBuildPatternsChanged false from the
            // next call on. That is why this check comes after the one in
            // shouldSynchronizeBuildJobs in the same run.
            mergeRequestIndex.setConfiguredBuildPatterns(
					provider.getRepositoryPath(), provider.getConfiguredBuildJobIncludeExcludePatterns()
			);
			// After a pattern change every stored merge request of this repository is rechecked,
			// however old its last update is.
			return relevantMergeRequests;
		} else {
			return CollectionUtils.filter(relevantMergeRequests,
			mergeRequest -> mergeRequest.updatedAt != null &&
							Instant.ofEpochMilli(mergeRequest.updatedAt)
									.plus(GitRepositoryManagementConnectorDescriptorBase.MERGE_REQUEST_LAST_UPDATE_PERIOD)
									.getEpochSecond() >= synchronizerStartInstant.getEpochSecond()
			);
		}
	}

	protected abstract PROVIDER createMergeRequestProvider() throws StorageException, ServiceCallException;

	/**
	 * Looks up the account by identifier and turns a missing account into a StorageException, so
	 * callers never receive null.
	 */
	protected ExternalAccount getExternalAccount(String accountIdentifier) throws StorageException {
		ExternalAccount credentials = externalAccountIndex.getExternalAccount(accountIdentifier);
		if (credentials == null) {
			throw new StorageException("Account doesn't exist: " + accountIdentifier);
		}
		return credentials;
	}

	protected abstract String getRepositoryPath();

	protected abstract Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass();
}
