package com.melnevo.service.findings;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BlacklistingOption;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.EFindingBlacklistUpdateType;
import com.melnevo.index.blacklisting.FindingBlacklistChangeRetriever;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.blacklisting.UserResolvedFindingBlacklistInfo;
import com.melnevo.index.merge_request.MergeBaseCacheIndex;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for all finding blacklisting (also referred to as "flagging") services. Provides methods for adding/removing
 * findings to/from the blacklist, getting existing blacklist entries, etc.
 */
public class FindingsBlacklistServiceBase extends ApiBase {

	public static final String OPERATION_PARAMETER_NAME = "operation";
	protected static final String UNKNOWN_BRANCH_ERROR_DESCRIPTION = "Operation is performed on unknown branch.";
	protected static final String FINDING_PARAMETER_DESCRIPTION = "Id of the finding the information is requested for.";
	protected static final String OPERATION_PARAMETER_DESCRIPTION =
			"Request operation to perform (e.g. add or remove flagging information).";
	protected static final String BLACKLIST_TYPE_PARAMETER_DESCRIPTION =
			"The type of flagging (optional for an unflag operation, findings of both types will be unflagged)";
	protected static final String BLACKLIST_TYPE_PARAMETER_NAME = "type";
	protected static final String MERGE_BASE_KEY_PARAMETER_DESCRIPTION =
			"Key of a precomputed (using the \"merge-requests/parent-info\" endpoint) merge-base info. Should be "
					+ "provided in case the finding delta is requested for a (possible) merge request. ";
	protected static final String MERGE_BASE_KEY_PARAMETER_NAME = "merge-base-cache-key";
	protected static final String FROM_PARAMETER_NAME = "from";
	protected static final String FROM_PARAMETER_DESCRIPTION =
			"Commit denoting the start of the flagged finding interval, or the source commit in case of a (possible) "
					+ "merge. Must be present when \"" + MERGE_BASE_KEY_PARAMETER_NAME + "\" is provided.";
	protected static final String TO_PARAMETER_NAME = "to";
	protected static final String TO_PARAMETER_DESCRIPTION =
			"Commit denoting the end of the flagged finding interval, or the target commit in case of a (possible) "
					+ "merge.";

	private final static Logger LOGGER = LogManager.getLogger();

	private static void validateFromAndMergeBaseKeyParameterCombination(
			String mergeBaseKey, UnresolvedCommitDescriptor from
	) throws BadRequestException {
		if (mergeBaseKey != null && from == null) {
			throw new BadRequestException(
					String.format("\"%s\" must be provided when \"%s\" is present.", FROM_PARAMETER_NAME,
							MERGE_BASE_KEY_PARAMETER_NAME)
			);
		}
	}

	/**
	 * Returns the blacklisted findings at commit {@code to}. When {@code mergeBaseKey == null} and {@code from != null}
	 * only findings flagged since {@code from} that are not already flagged at {@code from} are returned. If
	 * {@code mergeBaseKey != null}, returns findings flagged at {@code from} since the merge base that are not flagged
	 * at {@code to}.
	 */
	protected @NonNull List<FindingBlacklistInfo> getBlacklistedFindings(
			@Nullable String mergeBaseKey, @Nullable UnresolvedCommitDescriptor from,
			@NonNull UnresolvedCommitDescriptor to, @Nullable EFindingBlacklistType blacklistType
	) throws StorageException {
		CCSMAssert.isNotNull(to, () -> String.format("Expected \"%s\" to be not null", TO_PARAMETER_NAME));

		// A from commit at default head is treated as absent. No start timestamp is derived from
		// it, and no difference against it is computed.
		if (from != null && from.isDefaultAtHead()) {
			from = null;
		}

		// Runs after the head normalization, so a merge-base key combined with a from at default
		// head is also rejected.
		validateFromAndMergeBaseKeyParameterCombination(mergeBaseKey, from);

		// With merge base info the findings flagged on the "from" commit are compared against the "to" commit
		UnresolvedCommitDescriptor source = from;
		UnresolvedCommitDescriptor target = to;
		// In the merge case the roles swap. Entries flagged on from since the merge base are
		// reported, minus those already flagged on to.
		if (mergeBaseKey != null) {
			source = to;
			target = from;
		}

		var startTimestamp = getStartTimestamp(mergeBaseKey, source);

		var flaggedFindings = getFilteredFindingBlacklistInfos(target, startTimestamp, blacklistType);

		// With no source commit, every entry at the target that passes the type and timestamp
		// filters is returned unchanged.
		if (source == null) {
			return flaggedFindings;
		}
		// Compares entries by finding id only. An entry at the target is dropped if the source
		// holds the same id, even when the types or timestamps differ.
		return new ArrayList<>(CollectionUtils.difference(FindingBlacklistInfo::getFindingId,
				flaggedFindings, getFilteredFindingBlacklistInfos(source, startTimestamp, blacklistType)));
	}

	/**
	 * If {@code mergeBaseKey} is not {@code null} start timestamp is the timestamp of the merge base. If {@code from
	 * != null} and {@code mergeBaseKey == null} the start timestamp is the timestamp of the {@code from} commit.
	 * Otherwise, the start timestamp is -1 (i.e. filtering is not performed using the start timestamp).
	 */
	private long getStartTimestamp(@Nullable String mergeBaseKey, @Nullable UnresolvedCommitDescriptor from)
			throws StorageException {
		if (mergeBaseKey != null) {
			return getTimestampOfMergeBase(mergeBaseKey);
		}
		if (from != null) {
			return from.getTimestamp();
		}
		// -1 never filters anything out, because every stored timestamp is at least -1.
		return -1;
	}

	/**
	 * Retrieves the merge base info for the {@code mergeBaseCacheIndexKey} cache key and returns the merge base's
	 * timestamp.
	 */
	private long getTimestampOfMergeBase(@NonNull String mergeBaseCacheIndexKey) throws StorageException {
		// An expired or unknown cache key is reported as 410 Gone rather than 404.
		MergeBaseInfo mergeBaseInfo = openProjectIndex(MergeBaseCacheIndex.class, null)
				.getValue(mergeBaseCacheIndexKey).orElseThrow(
						() -> new WebApplicationException(String
								.format("No merge base info entry found for key \"%s\". Maybe the entry expired?",
										mergeBaseCacheIndexKey), Response.Status.GONE));
		// A branch point, if present, takes precedence over the plain merge base as the start of
		// the interval.
		return mergeBaseInfo.getBranchPoint().orElseGet(mergeBaseInfo::getMergeBase).getTimestamp();
	}

	/**
	 * Returns (unfiltered) list of blacklisted findings ids for a given commit.
	 */
	protected List<String> getBlacklistedFindingIds(UnresolvedCommitDescriptor commit) throws StorageException {
		var blacklistInfos = getAllFindingBlacklistInfos(commit);

		return CollectionUtils.map(blacklistInfos, FindingBlacklistInfo::getFindingId);
	}

	/**
	 * Adds the findings of the request body to the blacklist or removes them from it, depending on provided {@code
	 * operation}.
	 */
	protected void performBlacklistingOperation(
			UnresolvedCommitDescriptor commit, EFindingBlacklistOperation operation,
			FindingBlacklistRequestBody findingBlacklistRequestBody, EFindingBlacklistType blacklistType
	) throws StorageException, BadRequestException, NotFoundException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		TrackedFindingsByIdIndex trackedFindingsByIdIndex =
				openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);

		List<TrackedFinding> findings =
				trackedFindingsByIdIndex.getFindings(findingBlacklistRequestBody.getFindingIds());
		PairList<String, TrackedFinding> findingIdsToFindings =
				PairList.zip(findingBlacklistRequestBody.getFindingIds(), findings);

		// Permission checks happen before any branching on the operation, so a denied user cannot
		// flag or unflag even a single finding of the request.
		checkEditBlacklistPermissions(findings);

		if (operation == EFindingBlacklistOperation.REMOVE) {
			FindingBlacklistIndex blacklistIndex = openProjectIndex(FindingBlacklistIndex.class, historyAccessOption);
			removeFindingsFromBlacklist(findingIdsToFindings, blacklistIndex, blacklistType, commit);
		} else {
			// Unflagging may omit the type and then matches both types; flagging always needs an
			// explicit type.
			if (blacklistType == null) {
				throw new BadRequestException(
						"Request to flag finding without the specification of the flagging type: TOLERATION or "
								+ "FALSE_POSITIVE");
			}
			checkAddRequestAgainstServerOption(findingBlacklistRequestBody, blacklistType);
			addFindingsToBlacklist(findingIdsToFindings, findingBlacklistRequestBody.getBlacklistInfo(), blacklistType,
					commit);
		}
	}

	/** Checks request compliance with the server blacklisting option. */
	private void checkAddRequestAgainstServerOption(
			FindingBlacklistRequestBody findingBlacklistRequestBody,
			EFindingBlacklistType blacklistType) throws StorageException {
		// The server option only limits adding entries. Removal is never checked against it.
		BlacklistingOption blacklistingOption = BlacklistingOption.getBlacklistingOption(openGlobalIndex(ServerOptionIndex.class));
		// requireNonNull makes a body without blacklist info fail with an exception instead of
		// passing this check.
		if (blacklistingOption.disableEmptyRationale && StringUtils
				.isEmpty(Objects.requireNonNull(findingBlacklistRequestBody.getBlacklistInfo()).getRationale())) {
			throw new BadRequestException("Non-empty rationale is required!");
		}

		if (blacklistingOption.disableFalsePositives && blacklistType == EFindingBlacklistType.FALSE_POSITIVE) {
			throw new BadRequestException("Reporting of false positives is disabled for this instance!");
		}

		if (blacklistingOption.disableTolerations && blacklistType == EFindingBlacklistType.TOLERATION) {
			throw new BadRequestException("Reporting of tolerated findings is disabled for this instance!");
		}
	}

	/**
	 * Provides information on whether a blacklist entry exists for the given commit. If the blacklist entry exists,
	 * {@link UserResolvedFindingBlacklistInfo#getInfo()} contains the entry info, otherwise {@code null} is returned.
	 */
	protected UserResolvedFindingBlacklistInfo getBlacklistedFindingInfo(
			String findingId, UnresolvedCommitDescriptor commit) throws StorageException {
		FindingBlacklistIndex blacklistIndex =
				openProjectIndex(FindingBlacklistIndex.class, determineHistoryOption(commit));
		FindingBlacklistInfo blacklistInfo = blacklistIndex.getBlacklistInfo(findingId);
		if (blacklistInfo == null) {
			return null;
		}
		return new UserResolvedFindingBlacklistInfo(blacklistInfo, EFindingBlacklistUpdateType.ADD,
				UserAliasLookup.createInstance(getGlobalStorageSystem()));
	}

	/**
	 * Returns non-{@code null} {@link FindingBlacklistInfo}s for available blacklisted findings from a list
	 * of findings ids, with an optional {@link EFindingBlacklistType} filter.
	 */
	protected List<@NonNull FindingBlacklistInfo> getFlaggedFindingsInfos(
			List<String> findingIds, UnresolvedCommitDescriptor commit, @Nullable EFindingBlacklistType blacklistType)
			throws StorageException {
		FindingBlacklistIndex blacklistIndex =
				openProjectIndex(FindingBlacklistIndex.class, determineHistoryOption(commit));
		var findingBlacklistInfos = CollectionUtils.filterNullEntries(blacklistIndex.getBlacklistInfos(findingIds));
		return findingBlacklistInfos.stream()
				.filter(blacklistInfo -> (blacklistType == null) || (blacklistInfo.getType() == blacklistType))
				.toList();
	}

	/**
	 * Returns all blacklist entries from {@code #getAllBlacklistInfos} with the timestamp greater or equal to the
	 * {@code startTimestamp}. If {@code blacklistType} is not {@code null} only returns blacklist entries with the
	 * assigned type.
	 */
	List<FindingBlacklistInfo> getFilteredFindingBlacklistInfos(
			UnresolvedCommitDescriptor endCommit, long startTimestamp, @Nullable EFindingBlacklistType blacklistType)
			throws StorageException {
		return CollectionUtils.filter(getAllFindingBlacklistInfos(endCommit),
				findingBlacklistInfo -> (blacklistType ==
						null || findingBlacklistInfo.getType() == blacklistType) && findingBlacklistInfo
						.getTimestamp() >= startTimestamp);
	}

	/**
	 * Returns all blacklist entries (as stored, so with type assigned, irrespective of what the current file paths are)
	 * at the given commit.
	 */
	protected Collection<FindingBlacklistInfo> getAllFindingBlacklistInfos(UnresolvedCommitDescriptor commit)
			throws StorageException {
		FindingBlacklistIndex blacklistIndex =
				openProjectIndex(FindingBlacklistIndex.class, determineHistoryOption(commit));
		return blacklistIndex.getAllBlacklistInfos().values();
	}

	/**
	 * Removes the provided findings from the blacklist. Prints a warning in case a finding is missing from
	 * the blacklist.
	 */
	protected void removeFindingsFromBlacklist(
			PairList<String, TrackedFinding> findingIdsToFindings, FindingBlacklistIndex blacklistIndex,
			EFindingBlacklistType blacklistType, UnresolvedCommitDescriptor commit
	) throws StorageException, BadRequestException, NotFoundException {
		List<FindingBlacklistEvent> blacklistEvents = new ArrayList<>();
		// Finding ids that are no longer flagged, or no longer tracked, are skipped, so a
		// partially stale request still commits the remaining removals.
		for (var pair : findingIdsToFindings) {
			String findingId = pair.getFirst();
			UserResolvedFindingBlacklistInfo blacklistInfo = getBlacklistedFindingInfo(findingId, commit);
			// Looks up each entry through a fresh index at the requested commit.
			if (blacklistInfo == null) {
				LOGGER.warn("Request to unflag finding {}, but the finding is no longer flagged. Skipping.",
						findingId);
				continue;
			}
			// A type mismatch aborts the whole request, and no events from earlier pairs are
			// committed.
			if (blacklistType != null && blacklistInfo.getInfo().getType() != blacklistType) {
				String requiredBlacklistTypeName = blacklistType.getReadableName();
				throw new BadRequestException(
						"Finding " + findingId + " is not of " + requiredBlacklistTypeName + " type. This endpoint "
								+ "can only remove findings of " + requiredBlacklistTypeName + " type.");
			}
			TrackedFinding trackedFinding = pair.getSecond();
			if (trackedFinding == null) {
				// Findings that no longer exist are skipped with a warning instead of failing the request
				LOGGER.warn("Could not unflag finding {} because it no longer exists. Skipping.", findingId);
				continue;
			}
			blacklistEvents.add(FindingBlacklistEvent.createRemovedEvent(findingId, trackedFinding.getMessage(),
					getUser().getUsername(), trackedFinding.getLocation().getUniformPath()
					, blacklistIndex.getBlacklistInfo(findingId)));
		}

		// Runs even when every pair was skipped, so an empty commit can be written and retrievers
		// scheduled.
		createBlackListCommitAndSchedule(commit, blacklistEvents);
	}

	/**
	 * Adds all the provided {@code findings} to the blacklist. Throws {@link NotFoundException} if at least one of the
	 * provided finding ids has no tracked finding assigned.
	 */
	private void addFindingsToBlacklist(
			PairList<String, TrackedFinding> findingIdsToFindings, FindingBlacklistInfo findingBlacklistInfo,
			EFindingBlacklistType blacklistType, UnresolvedCommitDescriptor commit
	) throws StorageException, BadRequestException, NotFoundException {
		// ensureBlacklistTypeSet fills in the type if the body lacks one. A body that already
		// carries a different type is rejected below.
		FindingBlacklistInfo blacklistInfo =
				FindingBlacklistInfo.ensureBlacklistTypeSet(Objects.requireNonNull(findingBlacklistInfo), blacklistType);
		if (blacklistInfo.getType() != blacklistType) {
			throw new BadRequestException(
					"Trying to add findings to " + Objects.requireNonNull(blacklistInfo.getType()).getReadableName()
							+ " flagging category. This endpoint provides flagging capabilities only for findings of "
							+ blacklistType
							.getReadableName() + " type.");
		}

		List<FindingBlacklistEvent> blacklistEvents = new ArrayList<>();
		List<String> nonExistentFindingIds = new ArrayList<>();
		for (var pair : findingIdsToFindings) {
			String findingId = pair.getFirst();
			TrackedFinding trackedFinding = pair.getSecond();
			if (trackedFinding == null) {
				nonExistentFindingIds.add(findingId);
				continue;
			}

			blacklistEvents.add(FindingBlacklistEvent.createAddedEvent(findingId, trackedFinding.getMessage(),
					blacklistInfo.cloneWithNewFindingId(findingId), getUser().getUsername(),
					trackedFinding.getLocation().getUniformPath()));
		}

		// All ids are checked before failing, so the error lists every missing finding. Nothing is
		// stored when any id is missing.
		if (!nonExistentFindingIds.isEmpty()) {
			throw new NotFoundException("Could not flag non-existent finding(s): " + nonExistentFindingIds);
		}

		createBlackListCommitAndSchedule(commit, blacklistEvents);
	}

	/**
	 * Creates a blacklist commit corresponding to current flagging operation(s), writes it to the staging blacklist
	 * branch and schedules a {@link FindingBlacklistChangeRetriever} for this branch.
	 */
	private void createBlackListCommitAndSchedule(
			UnresolvedCommitDescriptor commit, List<FindingBlacklistEvent> blacklistEvents)
			throws BadRequestException, StorageException {
		String branchName = commit.getBranchName();
		if (branchName == null) {
			branchName = getDefaultBranchName();
		}

		// We should validate the requested commit here instead of just using it as requested to avoid
		// creating staging blacklist branches for non-existing branches
		Optional<ParentedCommitDescriptor> latestCommit = openCommitDescriptorIndex().getLatestCommitForBranch(branchName);
		// Rejects unknown branches before anything is written, so no staging branch is created for
		// a name without commits.
		if (latestCommit.isEmpty()) {
			throw new BadRequestException("Performing flagging on unknown branch: " + branchName);
		}

		// The lock is named after this class, so all flagging requests share it. The search for a
		// free timestamp and the write must happen under it, or two requests could pick the same
		// timestamp.
		Lock lock = serviceInfo.getLockProvider().obtainLock(FindingsBlacklistServiceBase.class.getSimpleName());
		lock.lock();
		try {
			// Starts at the current time and moves forward one millisecond at a time until no
			// staging commit on the branch uses it. Example: if 1000 and 1001 are taken, 1002 is
			// used.
			long timestamp = findNextUnusedTimestamp(branchName, DateTimeUtils.millisNow());
			FindingBlacklistCommit findingBlacklistCommit =
					new FindingBlacklistCommit(new CommitDescriptor(branchName, timestamp), blacklistEvents);
			storeFindingBlacklistCommitAndScheduleChangeRetriever(findingBlacklistCommit);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Stores provided {@code findingBlacklistCommit} in FindingBlacklistStagingIndexManager and schedules a {@link
	 * FindingBlacklistChangeRetriever}.
	 */
	private void storeFindingBlacklistCommitAndScheduleChangeRetriever(
			FindingBlacklistCommit findingBlacklistCommit)
			throws StorageException {
		CommitDescriptor blackListCommit = findingBlacklistCommit.getCommit();
		// Writes at the chosen timestamp on the branch of the blacklist commit.
		FindingBlacklistStagingIndex blacklistStagingIndex = openProjectIndex(FindingBlacklistStagingIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(blackListCommit.getBranchName(),
						blackListCommit.getTimestamp()));
		blacklistStagingIndex.setCommitInfo(findingBlacklistCommit);

		// Scheduling follows the store, so a triggered retriever can already see the new staging
		// commit.
		scheduleChangeRetriever();
	}

	/**
	 * Schedules a {@link FindingBlacklistChangeRetriever} for all projects related to the current one.
	 */
	private void scheduleChangeRetriever() throws StorageException {
		InternalProjectId currentInternalId = serviceInfo.getInternalId();
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);

		// Every related project, not only the current one, gets a retriever trigger.
		for (InternalProjectId projectId : projectIndex.getRelatedInternalProjectIds(currentInternalId)) {
			ISchedulerCommunicator.getInstance().scheduleExternallyStartedTrigger(serviceInfo.getIndexLayer(), projectId,
					FindingBlacklistChangeRetriever.class);
		}
	}

	/**
	 * If blacklist with given timestamp and branch name already exists, it returns a new timestamp for the given branch
	 * that is not used yet. Otherwise, just returns the initial timestamp.
	 */
	private long findNextUnusedTimestamp(String branchName, long timestamp) throws StorageException {
		IBranchingLayer blacklistStagingBranchingLayer =
				openBranchingLayerInProject("finding-blacklist-staging",
						FindingBlacklistStagingIndex.class);
		while (blacklistStagingBranchingLayer.commitExists(branchName, timestamp)) {
			timestamp++;
		}
		return timestamp;
	}

	/**
	 * Checks whether the service user has necessary permissions to edit blacklist for the given findings.
	 */
	private void checkEditBlacklistPermissions(List<TrackedFinding> findings) throws StorageException {
		for (TrackedFinding finding : findings) {
			// Finding ids without a tracked finding yield null entries
			if (finding == null || finding.getAssessment() == null) {
				continue;
			}
			switch (finding.getAssessment()) {

				case RED:
					getPermissions().checkEditRedBlacklistFindings();
					break;
				case YELLOW:
					getPermissions().checkEditYellowBlacklistFindings();
					break;
				default:
			}
		}
	}
}
