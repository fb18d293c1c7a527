/*
 * Keeps the merge request index, the per-user recent merge request index, the postponed voting
 * index and the cross-repository source branch index in line with what the platform provider
 * reports. A full sync fetches the provider's supported merge requests, converts them, and runs
 * each through the private three-argument processMergeRequest, which either re-associates the
 * request in the indices or deletes it from all of them. It then prunes cross-repository branches
 * that no longer back an open request, and finally re-fetches, one by one, stored requests of this
 * repository missing from the fetched list. Single requests can also be processed by identifier or
 * by platform object, and outcomes are reported through the small records at the end.
 */
package com.melnevo.index.merge_request;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.index.merge_request.voting.PostponedVotingIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;
import com.melnevo.index.user.UserRecentMergeRequestsIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Synchronizes platform merge requests with the merge request related indices.
 */
public class MergeRequestProcessor<PROVIDER extends MergeRequestProvider<PLATFORM_SPECIFIC_MERGE_REQUEST, ?>, PLATFORM_SPECIFIC_MERGE_REQUEST> {

	private static final Logger LOGGER = LogManager.getLogger();

	private final PROVIDER provider;

	private final MergeRequestIndex mergeRequestIndex;

	private final CrossRepositoryMergeRequestSourceBranchesIndex crossRepositoryMergeRequestSourceBranchesIndex;

	private final PostponedVotingIndex postponedVotingIndex;

	private final UserRecentMergeRequestsIndex userRecentMergeRequestsIndex;

	/** Constructor. */
	public MergeRequestProcessor(PROVIDER provider, MergeRequestIndex mergeRequestIndex,
								 CrossRepositoryMergeRequestSourceBranchesIndex crossRepositoryMergeRequestSourceBranchesIndex,
								 PostponedVotingIndex postponedVotingIndex, UserRecentMergeRequestsIndex userRecentMergeRequestsIndex) {
		this.provider = provider;
		this.mergeRequestIndex = mergeRequestIndex;
		this.crossRepositoryMergeRequestSourceBranchesIndex = crossRepositoryMergeRequestSourceBranchesIndex;
		this.postponedVotingIndex = postponedVotingIndex;
		this.userRecentMergeRequestsIndex = userRecentMergeRequestsIndex;
	}

	/**
	 * Retrieves Merge Requests associated with the project from the platform, compares them with the cache and updates
	 * the cache of all tracked merge requests.
	 */
	public MergeRequestSyncResult synchronizeMergeRequests(RepositoryRevisionIndex repositoryRevisionIndex,
														   BranchAnalysisStateIndex branchAnalysisStateIndex) throws StorageException, ServiceCallException {
		// Shared output list: processOpenMergeRequests appends the live head commit of every merge
		// request whose comparison asks for a new vote, and the list is returned in the sync
		// result.
		List<CommitDescriptor> reschedulePostRevisionTriggerCommits = new ArrayList<>();

		// Unsupported requests are dropped before conversion, so the platform list and the
		// converted list can be paired by position later on.
		List<PLATFORM_SPECIFIC_MERGE_REQUEST> openPlatformMergeRequests = CollectionUtils.filterWithException(
				this.provider.getPlatformMergeRequests(), this.provider::isMergeRequestSupported);
		// Later steps pair this list with openPlatformMergeRequests by index, so the conversion
		// must keep both the order and the length of its input.
		List<MergeRequest> openMergeRequests = this.provider.convertToMergeRequests(openPlatformMergeRequests);

		// Despite its name, this holds both the cross-repository flag and the any-update flag.
		OpenMergeRequestsProcessingResult hadCrossRepositoryMergeRequestUpdates = processOpenMergeRequests(
				openMergeRequests, openPlatformMergeRequests, reschedulePostRevisionTriggerCommits,
				repositoryRevisionIndex, branchAnalysisStateIndex);

		// Runs after the open requests were processed, so branches added or updated there are
		// already in the index when the stale ones are computed.
		updateCrossRepositoryMergeRequestSourceBranchesIndexForInactiveMergeRequests(openPlatformMergeRequests,
				openMergeRequests);
		// Each stored request not in the fetched list costs one extra provider call in
		// processMergeRequest.
		updateMergeRequestIndexForInactiveMergeRequests(provider, openMergeRequests);

		return new MergeRequestSyncResult(hadCrossRepositoryMergeRequestUpdates,
				reschedulePostRevisionTriggerCommits);
	}

	/**
	 * Takes a merge request ID, resolves it to a platform specific merge request object, calls
	 * {@link #processMergeRequest(MergeRequestIdentifier, Object)} with it so that the merge request gets cached and
	 * re-associated or removed from the indices.
	 */
	public ProcessMergeRequestResult processMergeRequest(MergeRequestIdentifier mergeRequestIdentifier)
			throws ServiceCallException, StorageException {
		// The provider may return null here, which the overload below treats as an inactive
		// request and deletes.
		PLATFORM_SPECIFIC_MERGE_REQUEST platformMergeRequest = provider.getPlatformMergeRequest(mergeRequestIdentifier.id());

		return processMergeRequest(mergeRequestIdentifier, platformMergeRequest);
	}

	/**
	 * Takes a platform-specific, possibly null opened merge request and calls
	 * {@link #processMergeRequest(MergeRequestIdentifier, Object, MergeRequest)} with it.
	 */
	public ProcessMergeRequestResult processMergeRequest(MergeRequestIdentifier mergeRequestIdentifier,
														 @Nullable PLATFORM_SPECIFIC_MERGE_REQUEST platformMergeRequest)
			throws ServiceCallException, StorageException {
		// A request that exists but is unsupported returns an all-false result and leaves the
		// stored data untouched; a null request skips this check and reaches the delete path
		// below.
		if (platformMergeRequest != null && !provider.isMergeRequestSupported(platformMergeRequest)) {
			return new ProcessMergeRequestResult(new MergeRequestComparisonResult(false, false), null, false,
					null);
		}
		// Called even when platformMergeRequest is null, so the converted value may also be null.
		MergeRequest convertedMergeRequest = provider.convertToMergeRequest(platformMergeRequest);

		return processMergeRequest(mergeRequestIdentifier, platformMergeRequest, convertedMergeRequest);
	}

	private ProcessMergeRequestResult processMergeRequest(@NonNull MergeRequestIdentifier mergeRequestIdentifier,
														  @Nullable PLATFORM_SPECIFIC_MERGE_REQUEST platformSpecificMergeRequest,
														  @Nullable MergeRequest convertedMergeRequest)
			throws StorageException, ServiceCallException {
		// A request is kept only if both objects exist, it is supported and the model does not ask
		// to be removed; any other case falls through to deletion. The support check repeats here
		// because the sync loop calls this overload directly.
		if (platformSpecificMergeRequest != null && convertedMergeRequest != null
				&& provider.isMergeRequestSupported(platformSpecificMergeRequest)
				&& !convertedMergeRequest.shouldBeRemovedFromIndex()) {
			LOGGER.debug("Converted platform merge request payload to MergeRequest object: {}",
					JsonUtils.serializeToJSON(convertedMergeRequest));

			ProcessMergeRequestResult processMergeRequestResult = updateMergeRequestIndices(convertedMergeRequest,
					platformSpecificMergeRequest);

			LOGGER.debug("Processed merge request {} with result {}", mergeRequestIdentifier,
					processMergeRequestResult);
			return processMergeRequestResult;
		}
		LOGGER.debug("Platform merge request {} is inactive", mergeRequestIdentifier);
		// The platform object may be null here, and deleteMergeRequest handles that through the
		// Optional it gets back from the provider.
		deleteMergeRequest(mergeRequestIdentifier, platformSpecificMergeRequest);
		// Deletion is reported as an update without a new vote, so the sync loop never reschedules
		// a commit for a removed request.
		return new ProcessMergeRequestResult(new MergeRequestComparisonResult(true, false),
				convertedMergeRequest, false, null);
	}

	private OpenMergeRequestsProcessingResult processOpenMergeRequests(List<MergeRequest> mergeRequests,
																	   List<PLATFORM_SPECIFIC_MERGE_REQUEST> platformMergeRequests,
																	   List<CommitDescriptor> reschedulePostRevisionTriggerCommits,
																	   RepositoryRevisionIndex repositoryRevisionIndex,
																	   BranchAnalysisStateIndex branchAnalysisStateIndex) throws StorageException, ServiceCallException {
		boolean hadCrossRepoMergeRequestUpdates = false;
		boolean anyMergeRequestWasUpdated = false;
		// Pairs the two lists by index; for example entry 2 of mergeRequests must be the
		// conversion of entry 2 of platformMergeRequests.
		for (int i = 0; i < mergeRequests.size(); i++) {
			MergeRequest mergeRequest = mergeRequests.get(i);
			PLATFORM_SPECIFIC_MERGE_REQUEST platformMergeRequest = platformMergeRequests.get(i);
			ProcessMergeRequestResult result = processMergeRequest(mergeRequest.identifier, platformMergeRequest,
					mergeRequest);
			// Flags are OR-ed so that a single changed request is enough to set each one for the
			// whole sync.
			hadCrossRepoMergeRequestUpdates |= result.crossRepositorySourceBranchWasUpdated();
			anyMergeRequestWasUpdated |= result.mergeRequestComparisonResult().mergeRequestWasUpdated();
			// With updateMergeRequestIndices this is true exactly when the index reported a
			// change, so only changed live requests yield a commit.
			if (result.mergeRequestComparisonResult().mergeRequestNeedsNewVote()) {
				Optional<CommitDescriptor> commit = MergeRequestUtils.retrieveMergeRequestHeadCommitIfLive(
						mergeRequest, repositoryRevisionIndex, branchAnalysisStateIndex,
						(CrossRepositoryMergeRequestSourceBranch) provider.getCrossRepositorySourceBranch(platformMergeRequest).orElse(null));
				commit.ifPresent(reschedulePostRevisionTriggerCommits::add);
			}
		}
		return new OpenMergeRequestsProcessingResult(hadCrossRepoMergeRequestUpdates, anyMergeRequestWasUpdated);
	}

	/**
	 * Removes inactive branches from the {@link CrossRepositoryMergeRequestSourceBranchesIndex}.
	 *
	 * @param platformMergeRequests platform specific merge requests that were received from the provider
	 * @param convertedMergeRequests the platform-specific merge requests converted to Melnevo models
	 */
	private void updateCrossRepositoryMergeRequestSourceBranchesIndexForInactiveMergeRequests(
			@NonNull List<PLATFORM_SPECIFIC_MERGE_REQUEST> platformMergeRequests,
			List<MergeRequest> convertedMergeRequests) throws StorageException, ServiceCallException {
		// The whole read, compare and remove sequence runs under the index lock so the snapshot
		// and the removal see the same contents.
		crossRepositoryMergeRequestSourceBranchesIndex.runWithLock(crossRepositoryIndexAccess ->
				updateCrossRepositoryMergeRequestSourceBranchesIndexForInactiveMergeRequests(crossRepositoryIndexAccess,
						platformMergeRequests, convertedMergeRequests));

	}

	@NullMarked
	private void updateCrossRepositoryMergeRequestSourceBranchesIndexForInactiveMergeRequests(CrossRepositoryMergeRequestSourceBranchesIndex.LockedIndexAccess crossRepositoryIndexAccess, List<PLATFORM_SPECIFIC_MERGE_REQUEST> platformMergeRequests, List<MergeRequest> convertedMergeRequests) throws StorageException, ServiceCallException {

		List<CrossRepositoryMergeRequestSourceBranch> oldActiveBranches =
				crossRepositoryIndexAccess.readAllBranches();

		// Zips by position, relying on the same alignment as the sync loop.
		PairList<PLATFORM_SPECIFIC_MERGE_REQUEST, MergeRequest> mergeRequests = PairList.zip(platformMergeRequests,
				convertedMergeRequests);
		// Only requests whose converted status is OPEN keep their branches; requests that are
		// listed but not open lose them.
		List<PLATFORM_SPECIFIC_MERGE_REQUEST> openPlatformMergeRequests = IStreamWithException.wrap(
						mergeRequests.stream())
				.withException(ServiceCallException.class)
				.filter(mergeRequestPair -> mergeRequestPair.getSecond().status == EMergeRequestStatus.OPEN)
				.map(ImmutablePair::getFirst).collect(Collectors.toList());

		// Requests that are not cross-repository yield an empty Optional and drop out here.
		List<CrossRepositoryMergeRequestSourceBranch> newActiveBranches =
				CollectionUtils.mapWithException(openPlatformMergeRequests,
								provider::getCrossRepositorySourceBranch).stream()
						.flatMap(Optional::stream).toList();

		// Set difference of stored minus still-needed branches; for example stored {A, B} and
		// needed {B, C} removes only A, since C was added during processing.
		List<CrossRepositoryMergeRequestSourceBranch> inactiveBranches = CollectionUtils.differenceSet(oldActiveBranches,
				newActiveBranches).stream().toList();

		crossRepositoryIndexAccess.removeBranch(inactiveBranches);
	}


	private void updateMergeRequestIndexForInactiveMergeRequests(PROVIDER provider,
																 List<MergeRequest> openMergeRequests) throws StorageException, ServiceCallException {
		// Read after the open requests were re-associated, and removeAll matches entries through
		// MergeRequest.equals.
		List<MergeRequest> inactiveStoredMergeRequests = mergeRequestIndex.getAllMergeRequests();
		inactiveStoredMergeRequests.removeAll(openMergeRequests);
		LOGGER.info(
				"Found {} MRs, which are stored, but not listed as open on the code collaboration platform with ids {}",
				inactiveStoredMergeRequests.size(),
				inactiveStoredMergeRequests.stream().map(storedMergeRequest -> storedMergeRequest.identifier.toString())
						.collect(Collectors.joining(",")));

		for (MergeRequest inactiveStoredMergeRequest : inactiveStoredMergeRequests) {
			// The index can hold requests whose repository path differs from this provider's
			// repository name, and those are left alone.
			if (!provider.getRepositoryName().equals(inactiveStoredMergeRequest.getRepositoryPath())) {
				continue;
			}
			// Re-fetching by id lets a closed or merged request be stored with its final state or,
			// if the provider returns null or a removable model, deleted everywhere.
			processMergeRequest(inactiveStoredMergeRequest.identifier);
		}
	}

	private void deleteMergeRequest(@NonNull MergeRequestIdentifier mergeRequestIdentifier,
									@Nullable PLATFORM_SPECIFIC_MERGE_REQUEST platformMergeRequest)
			throws StorageException {
		// The three index removals run unconditionally, whether or not the request was present in
		// each index.
		mergeRequestIndex.removeMergeRequest(mergeRequestIdentifier);
		userRecentMergeRequestsIndex.removeMergeRequest(mergeRequestIdentifier);
		postponedVotingIndex.removePostponedVote(mergeRequestIdentifier);

		Optional<CrossRepositoryMergeRequestSourceBranch> crossRepositorySourceBranch =
				provider.getCrossRepositorySourceBranch(platformMergeRequest);
		// Only requests the provider maps to a cross-repository source branch take the lock for a
		// branch removal.
		if (crossRepositorySourceBranch.isPresent()) {
			crossRepositoryMergeRequestSourceBranchesIndex.runWithLock(crossRepositoryIndexAccess ->
					crossRepositoryIndexAccess.removeBranch(crossRepositorySourceBranch.get()));
		}
	}

	private @NonNull ProcessMergeRequestResult updateMergeRequestIndices(
			@NonNull MergeRequest mergeRequest,
			@Nullable PLATFORM_SPECIFIC_MERGE_REQUEST platformMergeRequest) throws StorageException {
		// The index reports a voting-relevant change (a new or changed merge request with a head commit).
		boolean mergeRequestChanged = mergeRequestIndex.reAssociateMergeRequest(mergeRequest);
		// Both flags take the same value, so a change always counts as needing a new vote.
		MergeRequestComparisonResult mergeRequestComparisonResult = new MergeRequestComparisonResult(
				mergeRequestChanged, mergeRequestChanged);
		// Users are registered only on change, so re-syncing an unchanged request leaves their
		// recent lists untouched.
		if (mergeRequestComparisonResult.mergeRequestWasUpdated()) {
			registerUserRecentMergeRequestInteraction(mergeRequest);
		}

		boolean crossRepositorySourceBranchWasUpdated = false;
		Optional<CrossRepositoryMergeRequestSourceBranch> sourceBranch =
				provider.getCrossRepositorySourceBranch(platformMergeRequest);
		if (sourceBranch.isPresent()) {
			// Open requests update their source branch and report whether it changed; other
			// statuses remove it and report false.
			crossRepositorySourceBranchWasUpdated = updateCrossRepoIndex(mergeRequest, sourceBranch.get());
		}

		// A request that stays indexed but is no longer open cannot be voted on later, so any
		// postponed vote for it is dropped.
		if (mergeRequest.status != EMergeRequestStatus.OPEN) {
			postponedVotingIndex.removePostponedVote(mergeRequest.identifier);
		}
		// The branch is returned even when nothing changed, so callers can see which branch backs
		// the request.
		return new ProcessMergeRequestResult(mergeRequestComparisonResult, mergeRequest,
				crossRepositorySourceBranchWasUpdated, sourceBranch.orElse(null));
	}

	private void registerUserRecentMergeRequestInteraction(@NonNull MergeRequest mergeRequest)
			throws StorageException {
		// Falls back to the current time when the model carries no update timestamp.
		long timestamp = mergeRequest.updatedAt != null ? mergeRequest.updatedAt : System.currentTimeMillis();
		// Each distinct user is registered once with the same timestamp.
		for (MergeRequestUser user : getMergeRequestUsers(mergeRequest)) {
			userRecentMergeRequestsIndex.registerMergeRequest(user, mergeRequest.identifier, timestamp);
		}
	}

	private static @NonNull Set<MergeRequestUser> getMergeRequestUsers(@NonNull MergeRequest mergeRequest) {
		// Union of assignees and reviewers, copied into a HashSet so the author can be added; an
		// author who is also a reviewer still appears only once.
		Set<MergeRequestUser> users = new HashSet<>(
				CollectionUtils.unionSet(mergeRequest.getAssignees(), mergeRequest.getReviewers()));
		users.add(mergeRequest.getAuthor());
		return users;
	}

	/**
	 * Updates the cross-repository index and returns whether the source branch was updated.
	 */
	private boolean updateCrossRepoIndex(@NonNull MergeRequest mergeRequest,
										 CrossRepositoryMergeRequestSourceBranch sourceBranch) throws StorageException {
		// Runs under the index lock; the returned boolean comes from updateBranch, while a removal
		// always yields false.
		return crossRepositoryMergeRequestSourceBranchesIndex.computeWithLock(
				crossRepositoryIndexAccess -> {
					if (mergeRequest.status == EMergeRequestStatus.OPEN) {
						return crossRepositoryIndexAccess.updateBranch(sourceBranch);
					} else {
						crossRepositoryIndexAccess.removeBranch(sourceBranch);
						return false;
					}
				});
	}

	/**
	 * Combines the two flags from the open-request loop with the commits that need a fresh
	 * post-revision trigger.
	 */
	public record MergeRequestSyncResult(
			MergeRequestProcessor.OpenMergeRequestsProcessingResult openMergeRequestsProcessingResult,
			List<CommitDescriptor> reschedulePostRevisionTriggerCommits) {

		public boolean hadAnyMergeRequestUpdates() {
			return openMergeRequestsProcessingResult.hadAnyMergeRequestUpdates;
		}

		public boolean hadCrossRepositoryMergeRequestUpdates() {
			return openMergeRequestsProcessingResult.hadCrossRepositoryMergeRequestUpdates;
		}

	}

	/**
	 * The first flag says the stored data changed, the second that the request should be voted on
	 * again.
	 */
	public record MergeRequestComparisonResult(boolean mergeRequestWasUpdated, boolean mergeRequestNeedsNewVote) {
	}

	/**
	 * The merge request and branch are null when the request was skipped as unsupported, and the
	 * merge request is also null when deletion followed a failed or null conversion.
	 */
	public record ProcessMergeRequestResult(
			MergeRequestComparisonResult mergeRequestComparisonResult,
			@Nullable MergeRequest updatedMergeRequest,
			boolean crossRepositorySourceBranchWasUpdated,
			@Nullable CrossRepositoryMergeRequestSourceBranch crossRepositorySourceBranch) {
	}

	/**
	 * Aggregated over all open requests by OR-ing the per-request flags.
	 */
	private record OpenMergeRequestsProcessingResult(boolean hadCrossRepositoryMergeRequestUpdates,
													 boolean hadAnyMergeRequestUpdates) {
	}

}
