/*
 * Keeps the merge request index for one repository in step with a code collaboration platform,
 * through a Provider that subclasses create. Each run makes a new provider and can do two passes.
 * A full sync of open merge requests runs once the merge request polling interval has passed. A
 * build completeness pass over stored merge requests runs when the configured build patterns
 * changed, or when the provider requires build completeness and the build job interval has passed.
 * Both passes stamp their poll time with this object's creation instant, and their results are
 * merged into one descriptor.
 */
package com.melnevo.index.merge_request;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.PostRevisionCommitDescriptor;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.base.AccountBasedRepositoryConnectorBase;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * The base class for fetching, caching and updating merge requests.
 */
@AnalysisStep
public abstract class MergeRequestSynchronizerBase<Provider extends MergeRequestProvider<PlatformSpecificMergeRequest, ?>, PlatformSpecificMergeRequest>
		extends ChangeRetrieverAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Used only to build the change retriever trigger name.
	 */
	@StepParameter("Repository identifier")
	private String repositoryIdentifier;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	protected ServerOptionIndex serverOptionIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	@VisibleForTesting
	protected MergeRequestIndex mergeRequestIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex externalCredentialsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	@VisibleForTesting
	protected BranchAnalysisStateIndex branchAnalysisStateIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	@VisibleForTesting
	protected RepositoryRevisionIndex repositoryRevisionIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "cross-repo-merge-request-source-branches")
	@VisibleForTesting
	protected CrossRepositoryMergeRequestSourceBranchesIndex crossRepositoryMergeRequestSourceBranchesIndex;

	/**
	 * Read as seconds by plusSeconds; with zero, every run passes the build job interval check.
	 */
	@StepParameter(value = "build-job-polling-interval")
	private int buildJobPollingInterval;

	/**
	 * Fixed when the step object is created, so all interval checks and stored poll timestamps of
	 * a run use the same instant. The next interval is therefore counted from the start of this
	 * run, not from its end.
	 */
	private final Instant synchronizerStartInstant = Instant.now();

	@Override
	public CommitDescriptor executeAndReturnCommitResult() throws StorageException {
		try {
			Provider provider = createMergeRequestProvider();

			PostRevisionCommitDescriptor mergeRequestSyncResult = new PostRevisionCommitDescriptor();
			// Even when this is skipped, the build pass below may still run.
			if (lastMergeRequestPollTimeExceedsInterval(provider.getRepositoryName())) {
				mergeRequestSyncResult = synchronizeMergeRequests(provider);
			}

			PostRevisionCommitDescriptor mergeRequestBuildSyncResult = new PostRevisionCommitDescriptor();
			if (shouldSynchronizeBuildJobs(provider)) {
				mergeRequestBuildSyncResult = synchronizeMergeRequestsAndCheckForBuildCompleteness(provider);
			}

			// Combines the rescheduled commits, trigger name and post-build flag of both passes; a
			// skipped pass contributes an empty descriptor.
			return PostRevisionCommitDescriptor.mergePostRevisionCommitDescriptors(mergeRequestSyncResult,
					mergeRequestBuildSyncResult);
		} catch (ServiceCallException e) {
			LOGGER.error(e.getMessage(), e);
			return new PostRevisionCommitDescriptor();
		}
	}

	private boolean shouldSynchronizeBuildJobs(Provider provider) throws StorageException {
		// A pattern change forces the build pass even if the provider does not require build
		// completeness and the interval has not passed.
		if (configuredBuildPatternsChanged(provider)) {
			return true;
		}

		return provider.requiresBuildCompletenessBeforeVoting()
				&& lastBuildJobPollTimeExceedsInterval(provider.getRepositoryName());
	}

	@VisibleForTesting
	protected boolean configuredBuildPatternsChanged(Provider provider) throws StorageException {
		IncludeExcludeRegexSupport configuredBuildPatterns = provider.getConfiguredBuildJobIncludeExcludePatterns();
		IncludeExcludeRegexSupport storedBuildPatterns = mergeRequestIndex
				.getConfiguredBuildPatterns(provider.getRepositoryName());
		// With Objects.equals, two nulls count as unchanged, while a stored null against
		// configured patterns counts as a change.
		return !Objects.equals(configuredBuildPatterns, storedBuildPatterns);
	}

	private PostRevisionCommitDescriptor synchronizeMergeRequests(Provider provider)
			throws ServiceCallException, StorageException {
		List<CommitDescriptor> reschedulePostRevisionTriggerCommits = new ArrayList<>();

		List<PlatformSpecificMergeRequest> platformMergeRequests = provider.getPlatformMergeRequests();
		// The converted list must match the platform list in length and order, because
		// updateCrossRepositoryMergeRequests pairs the two by index.
		List<MergeRequest> mergeRequests = provider.convertToMergeRequests(platformMergeRequests);
		boolean hadCrossRepositoryMergeRequestUpdates = updateCrossRepositoryMergeRequests(mergeRequests,
				platformMergeRequests, provider, reschedulePostRevisionTriggerCommits);

		MergeRequestUtils.updateCrossRepositorySourceBranchesForInactiveMergeRequests(
				crossRepositoryMergeRequestSourceBranchesIndex, provider, platformMergeRequests);
		updateInactiveMergeRequests(provider, mergeRequests);

		// Written only after all updates succeed; if a call above throws, the old timestamp stays
		// and the next run retries the sync.
		mergeRequestIndex.setLastMergeRequestPollTimestamp(provider.getRepositoryName(), synchronizerStartInstant);

		// The change retriever trigger name is passed only when a cross-repository source branch
		// changed; otherwise it is null.
		if (hadCrossRepositoryMergeRequestUpdates) {
			return new PostRevisionCommitDescriptor(reschedulePostRevisionTriggerCommits,
					buildChangeRetrieverTriggerName(), false);
		}

		return new PostRevisionCommitDescriptor(reschedulePostRevisionTriggerCommits, null, false);
	}

	private String buildChangeRetrieverTriggerName() {
		// For a retriever class named a.b.FooRetriever, the last part after '.' is FooRetriever,
		// combined with the repository identifier.
		return TriggerBuilder.buildTriggerName(repositoryIdentifier,
				StringUtils.getLastPart(getChangeRetrieverClass().getName(), '.'));
	}


	/// @return true if there were changes to {@link CrossRepositoryMergeRequestSourceBranchesIndex}
	private boolean updateCrossRepositoryMergeRequests(List<MergeRequest> mergeRequests,
			List<PlatformSpecificMergeRequest> platformMergeRequests, Provider provider,
			List<CommitDescriptor> reschedulePostRevisionTriggerCommits) throws StorageException {
		boolean hadCrossRepoMergeRequestUpdates = false;
		// Walks both lists by the same index i, so entry i of each must describe the same merge
		// request.
		for (int i = 0; i < mergeRequests.size(); i++) {
			MergeRequest mergeRequest = mergeRequests.get(i);
			PlatformSpecificMergeRequest platformMergeRequest = platformMergeRequests.get(i);

			if (mergeRequest.shouldBeRemovedFromIndex()) {
				MergeRequestUtils.deleteMergeRequest(mergeRequest.identifier, platformMergeRequest, provider,
						mergeRequestIndex, crossRepositoryMergeRequestSourceBranchesIndex);
			} else {
				MergeRequestUtils.UpdateMergeRequestResult result = MergeRequestUtils.updateMergeRequest(mergeRequest,
						platformMergeRequest,
						provider, mergeRequestIndex, crossRepositoryMergeRequestSourceBranchesIndex);

				// With |=, a single changed source branch in any merge request makes the whole
				// result true.
				hadCrossRepoMergeRequestUpdates |= result.crossRepositorySourceBranchWasUpdated();

				if (result.mergeRequestNeedsUpdate()) {
					// The head commit is collected only when the update needs it and
					// retrieveMergeRequestHeadCommitIfLive yields one; otherwise nothing is
					// rescheduled.
					Optional<CommitDescriptor> commit = MergeRequestUtils.retrieveMergeRequestHeadCommitIfLive(mergeRequest,
							repositoryRevisionIndex, branchAnalysisStateIndex, (CrossRepositoryMergeRequestSourceBranch) provider.getCrossRepositorySourceBranch(platformMergeRequest).orElse(null));
					commit.ifPresent(reschedulePostRevisionTriggerCommits::add);
				}
			}
		}
		return hadCrossRepoMergeRequestUpdates;
	}

	/**
	 * In addition to synchronizing the merge requests index, this function also ensures that already synchronized merge requests come with an up-to-date build completeness status.
	 *
	 * @return the commits to reschedule and whether a merge request's build became complete.
	 */
	@VisibleForTesting
	protected PostRevisionCommitDescriptor synchronizeMergeRequestsAndCheckForBuildCompleteness(
			Provider provider) throws ServiceCallException, StorageException {
		List<CommitDescriptor> reschedulePostRevisionTriggerCommits = new ArrayList<>();

		// Starts from every stored merge request; the filter keeps those for this repository and,
		// unless patterns changed, those updated recently.
		List<MergeRequest> mergeRequestsToCheckForBuildCompleteness = determineMergeRequestsToCheckForBuildCompleteness(
				mergeRequestIndex.getAllMergeRequests(), provider);
		boolean shouldRunPostBuildCompletenessTriggers = false;

		for (MergeRequest mergeRequest : mergeRequestsToCheckForBuildCompleteness) {
			PlatformSpecificMergeRequest platformMergeRequest = provider
					.getPlatformMergeRequest(mergeRequest.getId());

			// A merge request that the platform no longer returns is dropped from the index.
			if (platformMergeRequest == null) {
				mergeRequestIndex.removeMergeRequest(mergeRequest.identifier);
				continue;
			}

			MergeRequest updatedMergeRequest = provider.convertToMergeRequest(platformMergeRequest);

			if (updatedMergeRequest.shouldBeRemovedFromIndex()) {
				mergeRequestIndex.removeMergeRequest(mergeRequest.identifier);
				continue;
			}

			// Only when reAssociateMergeRequest reports true is the live head commit rescheduled.
			if (mergeRequestIndex.reAssociateMergeRequest(updatedMergeRequest)) {
				Optional<CommitDescriptor> commit = MergeRequestUtils.retrieveMergeRequestHeadCommitIfLive(updatedMergeRequest,
						repositoryRevisionIndex, branchAnalysisStateIndex, (CrossRepositoryMergeRequestSourceBranch) provider.getCrossRepositorySourceBranch(platformMergeRequest).orElse(null));
				commit.ifPresent(reschedulePostRevisionTriggerCommits::add);
			}

			// Only a change from incomplete to complete sets the flag, so merge requests that were
			// already complete do not run the post-build triggers again.
			if (!mergeRequest.buildPipelineInfo.isBuildComplete() && updatedMergeRequest.buildPipelineInfo.isBuildComplete()) {
				shouldRunPostBuildCompletenessTriggers = true;
			}
		}

		// Stamped with the run's start instant even if no merge request was checked.
		mergeRequestIndex.setLastBuildJobPollTimestamp(provider.getRepositoryName(), synchronizerStartInstant);

		return new PostRevisionCommitDescriptor(reschedulePostRevisionTriggerCommits,
				null, shouldRunPostBuildCompletenessTriggers);
	}

	@VisibleForTesting
	protected boolean lastMergeRequestPollTimeExceedsInterval(String repositoryName) throws StorageException {
		Instant lastPollTimestamp = mergeRequestIndex.getLastMergeRequestPollTimestamp(repositoryName);
		int mergeRequestPollingIntervalSeconds = GitRepositoryManagementConnectorDescriptorBase.MERGE_REQUEST_POLLING_INTERVAL_SECONDS;
		// Compared in whole epoch seconds, with <= on the boundary: last poll at 1000 s with
		// interval 60 gives 1060, so a run starting at 1060 s or later polls, and one at 1059 s
		// does not.
		return lastPollTimestamp.plusSeconds(mergeRequestPollingIntervalSeconds)
				.getEpochSecond() <= synchronizerStartInstant.getEpochSecond();
	}

	@VisibleForTesting
	protected boolean lastBuildJobPollTimeExceedsInterval(String repositoryName) throws StorageException {
		Instant lastPollTimestamp = mergeRequestIndex.getLastBuildJobPollTimestamp(repositoryName);
		// Same check as the merge request poll, but with the step's configured build job interval.
		return lastPollTimestamp.plusSeconds(buildJobPollingInterval)
				.getEpochSecond() <= synchronizerStartInstant.getEpochSecond();
	}

	@VisibleForTesting
	protected List<MergeRequest> determineMergeRequestsToCheckForBuildCompleteness(List<MergeRequest> mergeRequests,
			Provider provider) throws StorageException {
		// Repository names are matched here ignoring case.
		List<MergeRequest> relevantMergeRequests = CollectionUtils.filter(mergeRequests,
				mr -> mr.getRepositoryPath().equalsIgnoreCase(provider.getRepositoryName()));

		// Storing the new patterns means the next configuredBuildPatternsChanged call returns
		// false. So all merge requests of the repository are rechecked once per pattern change.
		if (configuredBuildPatternsChanged(provider)) {
			mergeRequestIndex.setConfiguredBuildPatterns(provider.getRepositoryName(),
					provider.getConfiguredBuildJobIncludeExcludePatterns());
			return relevantMergeRequests;
		}

		// updatedAt is epoch milliseconds; a merge request is kept when updatedAt plus
		// MERGE_REQUEST_LAST_UPDATE_PERIOD_SECONDS is at or after the run's start second. If the
		// period were P seconds, one updated exactly P seconds before the start is still kept.
		// Entries without updatedAt are skipped.
		return CollectionUtils.filter(relevantMergeRequests, mr -> mr.updatedAt != null && Instant
				.ofEpochMilli(mr.updatedAt)
				.plusSeconds(GitRepositoryManagementConnectorDescriptorBase.MERGE_REQUEST_LAST_UPDATE_PERIOD_SECONDS)
				.getEpochSecond() >= synchronizerStartInstant.getEpochSecond());
	}


	/**
	 * Called once per executeAndReturnCommitResult; the same provider serves both passes.
	 */
	protected abstract Provider createMergeRequestProvider() throws StorageException, ServiceCallException;

	/**
	 * A missing account surfaces as a StorageException, which executeAndReturnCommitResult does
	 * not catch.
	 */
	protected ExternalCredentials getExternalCredentials(String accountIdentifier) throws StorageException {
		return AccountBasedRepositoryConnectorBase
				.getExternalCredentials(accountIdentifier, externalCredentialsIndex)
				.orElseThrow(() -> new StorageException("Account doesn't exist: " + accountIdentifier));
	}

	private void updateInactiveMergeRequests(Provider provider, List<MergeRequest> openMergeRequests)
			throws StorageException, ServiceCallException {
		// Holds stored merge requests of every repository; the loop below skips the others.
		List<MergeRequest> inactiveStoredMergeRequests = mergeRequestIndex.getAllMergeRequests();
		// Relies on MergeRequest equality to subtract the open ones, leaving those stored but no
		// longer listed as open.
		inactiveStoredMergeRequests.removeAll(openMergeRequests);

		LOGGER.info(
				"Found {} MRs, which are stored, but not listed as open on the code collaboration platform with ids {}",
				inactiveStoredMergeRequests.size(),
				inactiveStoredMergeRequests.stream().map(storedMergeRequest -> storedMergeRequest.identifier.toString())
						.collect(Collectors.joining(",")));

		String repositoryName = getRepositoryName();
		for (MergeRequest nonOpenStoredMergeRequest : inactiveStoredMergeRequests) {
			// Here the name comes from getRepositoryName() and is compared with case.
			if (!repositoryName.equals(nonOpenStoredMergeRequest.getRepositoryPath())) {
				continue;
			}
			// Fetched one by one, since non-open merge requests are absent from the open list.
			MergeRequest updatedMergeRequest = provider.getMergeRequest(nonOpenStoredMergeRequest.getId());

			if (updatedMergeRequest == null) {
				mergeRequestIndex.removeMergeRequest(nonOpenStoredMergeRequest.identifier);
				continue;
			}

			if (updatedMergeRequest.shouldBeRemovedFromIndex()) {
				mergeRequestIndex.removeMergeRequest(updatedMergeRequest.identifier);
				continue;
			}

			// The return value is ignored, so changes to non-open merge requests never reschedule
			// commits.
			mergeRequestIndex.reAssociateMergeRequest(updatedMergeRequest);
		}
	}

	/**
	 * Compared with stored repository paths when handling inactive merge requests.
	 */
	protected abstract String getRepositoryName();

	/**
	 * Its simple class name forms part of the trigger name built in
	 * buildChangeRetrieverTriggerName.
	 */
	protected abstract Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass();
}
