/*
 * Builds a time series of test gap state counts for one branch: one entry at the baseline, one per
 * commit after it, and a closing entry at the end time when no commit falls on or after it.
 * processTgaTrendRequest opens the indexes and builds the root request; for architecture paths it
 * also installs an adjuster and clears the path prefix. gatherAllRelevantCommitsAndBuildTrend
 * fixes the end time and collects the first-parent history with its log entries. buildTrend seeds
 * a TgaTrendDataCache from one full baseline assessment, then replays the commits oldest first,
 * changing only the methods and files each commit's type says may have changed. Every trend entry
 * is a snapshot of that shared cache's counters at its point in the replay.
 */
package com.melnevo.index.testgap.trend;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.TgaFileListRequest;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Computes the TGA history/trend. Given a certain requested config this algorithm gathers the commit history
 * since the baseline and builds the new TGA overview for each commit on this list.<p/>
 * This is done by doing two things:<p/>
 * - We cache the methods' coverage states and just update them when new coverage data is uploaded<p/>
 * - Exploit that not all files change in every commit making it unnecessary to recompute data for all files
 */
public class TgaTrendComputer {

	/**
	 * One trend point: a timestamp and the count of each state, inserted in the order of the
	 * assessment type's test gap states.
	 */
	public record TgaTrendEntry(long timestamp, Map<ETestGapState, Integer> counts) {
	}

	private static final Logger LOGGER = LogManager.getLogger();

	/** Storage system for the current project. */
	private final CommitResolvingStorageSystem projectStorageSystem;
	/**
	 * Index layer and project id are passed unchanged to every request this class creates.
	 */
	private final IndexLayer indexLayer;
	private final IProjectId projectId;

	public TgaTrendComputer(IndexLayer indexLayer, IProjectId projectId,
							CommitResolvingStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
		this.indexLayer = indexLayer;
		this.projectId = projectId;
	}

	/** Computes the TGA trend for the given request parameters. */
	public List<TgaTrendEntry> processTgaTrendRequest(TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
													  TgaRequestQueryOptions tgaRequestParameters,
													  CoverageSourceParameterBase coverageSourceParameters,
													  ETgaAssessmentType assessmentType) throws StorageException {
		// These two indexes are opened with a null history access option, unlike the partition
		// index that the lambda below opens per commit.
		RepositoryLogFileIndex logFileIndex =
				(RepositoryLogFileIndex) projectStorageSystem.openProjectIndex(RepositoryLogFileIndex.class, null);
		NewlyCoveredMethodsIndex newlyCoveredMethodsIndex =
				(NewlyCoveredMethodsIndex) projectStorageSystem.openProjectIndex(NewlyCoveredMethodsIndex.class, null);

		TgaPathRequest request = TgaPathRequest
				.createRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters, assessmentType,
						indexLayer, projectId);

		String sourcePathPrefix = request.getPathPrefix();
		TgaTrendDataCache trendDataCache = new TgaTrendDataCache();
		// The no-op adjuster is the default, so the per-commit update calls the adjuster the same
		// way whether or not the request is for an architecture path.
		IArchitectureTgaTrendAdjuster architectureAdjuster = new NoOpArchitectureTgaTrendAdjuster();
		if (request.isArchitecturePathRequest()) {
			architectureAdjuster = handleArchitectureRequest(sourcePathPrefix, trendDataCache, request);
			// The adjuster keeps the original prefix, and the empty prefix handed to the
			// calculator below lets it report touched files on every path, which the adjuster then
			// narrows.
			sourcePathPrefix = "";
		}

		// The lambda opens the partition last-update index as read at whatever commit the
		// calculator passes in, so each commit sees that index's state at that commit.
		TouchedFilesCalculator touchedFilesCalculator = new TouchedFilesCalculator(newlyCoveredMethodsIndex,
				logFileIndex, request.getPartitions(), sourcePathPrefix,
				commit -> (ExternalResultsPartitionLastUpdateIndex) projectStorageSystem
						.openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class,
								HistoryAccessOption.readCommit(commit)));

		return gatherAllRelevantCommitsAndBuildTrend(coverageSourceParameters, timeIntervalParameters,
				tgaRequestParameters, assessmentType, trendDataCache, touchedFilesCalculator, architectureAdjuster,
				request);
	}

	private IArchitectureTgaTrendAdjuster handleArchitectureRequest(String sourcePathPrefix,
																	TgaTrendDataCache trendDataCache,
																	TgaPathRequest rootRequest) throws StorageException {
		// The architecture mapping is read once, at the root request's access commit, and reused
		// for every commit in the trend.
		HistoryAccessOption readAccess = HistoryAccessOption.readCommit(rootRequest.getIndexAccessCommit());
		MetricsToArchitectureMetricsMappingIndex architectureMappingIndex =
				(MetricsToArchitectureMetricsMappingIndex) projectStorageSystem
						.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, readAccess);
		return new ArchitectureTgaTrendAdjuster(sourcePathPrefix, architectureMappingIndex, trendDataCache);
	}

	private List<TgaTrendEntry> gatherAllRelevantCommitsAndBuildTrend(CoverageSourceParameterBase coverageParameters,
																	  TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
																	  TgaRequestQueryOptions tgaRequestParameters,
																	  ETgaAssessmentType assessmentType,
																	  TgaTrendDataCache trendDataCache,
																	  TouchedFilesCalculator touchedFilesCalculator,
																	  IArchitectureTgaTrendAdjuster architectureAdjuster,
																	  TgaPathRequest rootRequest) throws StorageException {
		long endTimestamp = rootRequest.getIndexAccessCommit().getTimestamp();
		String branchName = rootRequest.getIndexAccessCommit().getBranchName();
		// For a head commit the end is the current time instead of the commit's timestamp, so the
		// trend reaches up to now.
		if (rootRequest.getIndexAccessCommit().isHeadCommit()) {
			endTimestamp = DateTimeUtils.millisNow();
		}

		PairList<ParentedCommitDescriptor, RepositoryLogEntryAggregate> commitsWithLogEntries =
				getCommitsWithLogEntries(rootRequest.getBaselineTimestamp(), endTimestamp, branchName);

		return buildTrend(commitsWithLogEntries, endTimestamp, coverageParameters, timeIntervalParameters,
				tgaRequestParameters, assessmentType, trendDataCache, touchedFilesCalculator, architectureAdjuster,
				rootRequest);
	}

	private PairList<ParentedCommitDescriptor, RepositoryLogEntryAggregate> getCommitsWithLogEntries(
			long baselineTimestamp, long endTimestamp, String branchName) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex =
				(CommitDescriptorIndex) projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);

		// Finds the latest actual commit on the branch at or before the end time; that commit is
		// where the history walk starts.
		Optional<CommitDescriptor> firstCommitResult = commitDescriptorIndex
				.getFirstActualCommitBeforeOrAt(new CommitDescriptor(branchName, endTimestamp), 0L);
		if (firstCommitResult.isEmpty()) {
			// With no such commit the list is empty, and buildTrend then yields only the baseline
			// entry and the end entry.
			return PairList.emptyPairList();
		}

		// Get the commit history. We reverse it so the oldest commits are at the front
		List<ParentedCommitDescriptor> history = commitDescriptorIndex
				.getCommitHistoryWithFirstParentCommits(firstCommitResult.get(), baselineTimestamp);
		// the commit at the baseline itself is excluded, its state is loaded separately as the starting state
		history.removeIf(commit -> commit.getTimestamp() == baselineTimestamp);
		history = CollectionUtils.reverse(history);

		RepositoryLogIndex logIndex =
				(RepositoryLogIndex) projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		// All log entries are fetched in one call for the whole history, and the loop below relies
		// on them lining up by position with the history.
		List<RepositoryLogEntryAggregate> logEntries = logIndex.getEntries(history);

		PairList<ParentedCommitDescriptor, RepositoryLogEntryAggregate> commitsWithLogEntries = new PairList<>();
		// The log entries list corresponds to the commit history list, so the same index is used to iterate over both
		for (int i = 0; i < logEntries.size(); i++) {
			RepositoryLogEntryAggregate logEntry = logEntries.get(i);
			// A commit without a log entry is logged and skipped, so the trend gets no point for
			// it and its changes are never applied to the cache.
			if (logEntry == null || logEntry.getCommit() == null) {
				LOGGER.error("Did not find log entry for commit: " + history.get(i));
				continue;
			}

			CommitDescriptor commit = logEntry.getCommit();
			// The paired descriptor is looked up again from the log entry's own commit, not taken
			// from the history list.
			commitsWithLogEntries.add(commitDescriptorIndex.getCommit(commit), logEntry);
		}
		return commitsWithLogEntries;
	}

	private List<TgaTrendEntry> buildTrend(
			PairList<ParentedCommitDescriptor, RepositoryLogEntryAggregate> commitsWithLogEntries, long endTimestamp,
			CoverageSourceParameterBase coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, TgaRequestQueryOptions tgaRequestParameters,
			ETgaAssessmentType assessmentType, TgaTrendDataCache trendDataCache,
			TouchedFilesCalculator touchedFilesCalculator, IArchitectureTgaTrendAdjuster architectureAdjuster,
			TgaPathRequest rootRequest) throws StorageException {
		String branchName = rootRequest.getIndexAccessCommit().getBranchName();
		// The baseline is placed on the branch of the oldest collected commit when there is one,
		// otherwise on the root request's branch.
		if (!commitsWithLogEntries.isEmpty()) {
			branchName = commitsWithLogEntries.getFirst(0).getBranchName();
		}
		CommitDescriptor baselineCommit = new CommitDescriptor(branchName, rootRequest.getBaselineTimestamp());
		TgaPathRequest baselineRequest = TgaPathRequest
				.createRequest(baselineCommit, coverageParameters, timeIntervalParameters, tgaRequestParameters,
						assessmentType, indexLayer, projectId);

		// This full assessment is the only complete load; every later step changes the cache only
		// for the methods and files a commit touches.
		AssessedTgaData baselineData = baselineRequest.fetchAndAssessData();
		trendDataCache.addData(baselineData);
		List<TgaTrendEntry> trend = new ArrayList<>();

		addTrendEntry(trend, rootRequest.getBaselineTimestamp(), trendDataCache, assessmentType);

		// Preloading is done for the same commit selections the loop below uses, before that loop
		// starts; the newly covered preload also gets the execution-only flag.
		List<CommitDescriptor> codeCommits = getCodeCommits(commitsWithLogEntries);
		touchedFilesCalculator.preloadTouchedFiles(codeCommits);
		List<CommitDescriptor> coverageOrMergeCommits = getCoverageOrMergeCommits(commitsWithLogEntries);
		touchedFilesCalculator.preloadNewlyCoveredMethods(coverageOrMergeCommits,
				assessmentType == ETgaAssessmentType.EXECUTION_ONLY);

		// Commits are applied oldest first because each cache update builds on the state the
		// previous commits left.
		for (Pair<ParentedCommitDescriptor, RepositoryLogEntryAggregate> commitWithLogEntry : commitsWithLogEntries) {
			updateCacheWithCommitDelta(commitWithLogEntry, coverageParameters, timeIntervalParameters, assessmentType,
					tgaRequestParameters, trendDataCache, touchedFilesCalculator, architectureAdjuster);

			addTrendEntry(trend, commitWithLogEntry.getFirst().getTimestamp(), trendDataCache, assessmentType);
		}

		// Example: baseline 1000, commits at 2000 and 3000, end 5000 gives entries at 1000, 2000,
		// 3000 and 5000; if the last commit were at 5000 there would be no extra entry.
		if (commitsWithLogEntries.isEmpty() ||
				commitsWithLogEntries.getFirst(commitsWithLogEntries.size() - 1).getTimestamp() < endTimestamp) {
			addTrendEntry(trend, endTimestamp, trendDataCache, assessmentType);
		}

		return trend;
	}

	private static void addTrendEntry(List<TgaTrendEntry> trend, long timestamp, TgaTrendDataCache trendDataCache,
									  ETgaAssessmentType assessmentType) {
		// The counter set is the cache's live counter, so the counts are copied into a fresh map
		// here; later updates then leave earlier entries unchanged.
		CounterSet<ETestGapState> states = trendDataCache.countStates();
		Map<ETestGapState, Integer> values = new LinkedHashMap<>();
		for (ETestGapState state : assessmentType.getTestGapStates()) {
			values.put(state, states.getValue(state));
		}
		trend.add(new TgaTrendEntry(timestamp, values));
	}

	private void updateCacheWithCommitDelta(
			Pair<ParentedCommitDescriptor, RepositoryLogEntryAggregate> commitWithLogEntry,
			CoverageSourceParameterBase coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, ETgaAssessmentType assessmentType,
			TgaRequestQueryOptions tgaRequestParameters, TgaTrendDataCache trendDataCache,
			TouchedFilesCalculator touchedFilesCalculator, IArchitectureTgaTrendAdjuster architectureAdjuster)
			throws StorageException {
		ParentedCommitDescriptor commit = commitWithLogEntry.getFirst();
		RepositoryLogEntryAggregate logEntry = commitWithLogEntry.getSecond();
		boolean isExecutionOnly = assessmentType == ETgaAssessmentType.EXECUTION_ONLY;
		boolean isExternalAnalysisCommit = false;
		boolean isCodeCommit = false;

		// With null commit types neither flag is set, but a merge commit is still handled as a
		// coverage commit below.
		if (logEntry.getCommitTypes() != null) {
			isExternalAnalysisCommit = logEntry.getCommitTypes().contains(ECommitType.EXTERNAL_ANALYSIS);
			isCodeCommit = logEntry.getCommitTypes().contains(ECommitType.CODE_COMMIT);
		}

		boolean isCoverageOrMergeCommit = isExternalAnalysisCommit || commit.isMergeCommit();
		// Newly covered methods become TESTED_CHURN, or EXECUTED in execution-only mode; the cache
		// leaves unchanged and already covered methods as they are.
		if (isCoverageOrMergeCommit) {
			Set<MethodLocation> newlyCoveredMethods =
					touchedFilesCalculator.calculateNewlyCoveredMethodsForCommit(commit);
			newlyCoveredMethods =
					architectureAdjuster.filterTouchedMethodsThatNeedNoUpdate(newlyCoveredMethods);
			ETestGapState coveredState = ETestGapState.TESTED_CHURN;
			if (isExecutionOnly) {
				coveredState = ETestGapState.EXECUTED;
			}

			trendDataCache.methodsHaveBeenCovered(newlyCoveredMethods, coveredState);
		}

		// The partitions named here are assessed on their own at this commit, and the methods
		// selected by filterByGrayState(true) are marked EXECUTED.
		Set<String> partitions = touchedFilesCalculator.requiresFullPartitionUpdate(commit, isExecutionOnly);
		if (!partitions.isEmpty()) {
			TgaPathRequest request = TgaPathRequest
					.createRequest(commit, getPartitionsCoverageSource(partitions), timeIntervalParameters,
							tgaRequestParameters, assessmentType, indexLayer, projectId);
			AssessedTgaData assessedData = request.fetchAndAssessData();
			List<AssessedTgaData.AssessedMethodData> filteredMethods = assessedData.filterByGrayState(true);
			trendDataCache.methodsHaveBeenCovered(
					CollectionUtils.map(filteredMethods, AssessedTgaData.AssessedMethodData::getLocation),
					ETestGapState.EXECUTED);
		}

		// A commit can pass through all three steps in order: coverage, then partition update,
		// then the code change recomputation.
		if (isCodeCommit) {
			Set<String> filesThatNeedToBeRecalculated = touchedFilesCalculator.calculateTouchedFilesForCommit(commit);
			filesThatNeedToBeRecalculated =
					architectureAdjuster.adjustFilesThatNeedToBeRecalculated(filesThatNeedToBeRecalculated);
			// Files dropped from the architecture are invalidated before the touched files are
			// fetched again.
			architectureAdjuster.invalidateFilesRemovedFromTheArchitecture();

			ITgaRequest request = TgaFileListRequest
					.createRequest(UniformPathCompatibilityUtil.convertCollection(filesThatNeedToBeRecalculated), commit,
							coverageParameters,
							assessmentType, timeIntervalParameters, indexLayer, projectId, projectStorageSystem);

			AssessedTgaData assessedData = request.fetchAndAssessData();
			// Invalidation must precede addData: addData only sets the methods it returns, so
			// methods deleted from a touched file would otherwise stay cached and counted.
			trendDataCache.invalidateFiles(filesThatNeedToBeRecalculated);
			trendDataCache.addData(assessedData);
		}
	}

	/**
	 * A coverage source limited to exactly the given partitions, with no cross-annotation
	 * patterns; each call to getPartitions returns a new list.
	 */
	private static @NonNull CoverageSourceParameterBase getPartitionsCoverageSource(Set<String> partitions) {
		return new CoverageSourceParameterBase() {
			@Override
			public boolean useAllPartitions() {
				return false;
			}

			@Override
			public List<String> getPartitions() {
				return new ArrayList<>(partitions);
			}

			@Override
			public List<String> getCrossAnnotationProjectPatterns() {
				return List.of();
			}
		};
	}

	/**
	 * Uses the same CODE_COMMIT test as updateCacheWithCommitDelta, so the preloaded set matches
	 * the commits whose touched files are later requested.
	 */
	private static @NonNull List<CommitDescriptor> getCodeCommits(
			PairList<ParentedCommitDescriptor, RepositoryLogEntryAggregate> commitsWithLogEntries) {
		List<CommitDescriptor> commitsToPreload = new ArrayList<>();
		for (Pair<ParentedCommitDescriptor, RepositoryLogEntryAggregate> commitWithLogEntry : commitsWithLogEntries) {
			ParentedCommitDescriptor commit = commitWithLogEntry.getFirst();
			RepositoryLogEntryAggregate logEntry = commitWithLogEntry.getSecond();
			Set<ECommitType> commitTypes = logEntry.getCommitTypes();
			if (commitTypes != null && commitTypes.contains(ECommitType.CODE_COMMIT)) {
				commitsToPreload.add(commit);
			}
		}
		return commitsToPreload;
	}

	/**
	 * Uses the same rule as isCoverageOrMergeCommit: external analysis commits and merge commits
	 * are selected, and a merge commit with null types still counts.
	 */
	private static @NonNull List<CommitDescriptor> getCoverageOrMergeCommits(
			PairList<ParentedCommitDescriptor, RepositoryLogEntryAggregate> commitsWithLogEntries) {
		List<CommitDescriptor> commitsToPreload = new ArrayList<>();
		for (Pair<ParentedCommitDescriptor, RepositoryLogEntryAggregate> commitWithLogEntry : commitsWithLogEntries) {
			ParentedCommitDescriptor commit = commitWithLogEntry.getFirst();
			RepositoryLogEntryAggregate logEntry = commitWithLogEntry.getSecond();
			boolean isExternalAnalysisCommit = false;
			if (logEntry.getCommitTypes() != null) {
				isExternalAnalysisCommit = logEntry.getCommitTypes().contains(ECommitType.EXTERNAL_ANALYSIS);
			}
			if (!isExternalAnalysisCommit && !commit.isMergeCommit()) {
				continue;
			}

			commitsToPreload.add(commit);
		}
		return commitsToPreload;
	}

}
