/*
 * Works out, for the scheduling commit, which findings were added, carried over or removed
 * compared with the baseline, and stores the result. execute calls init first, which fills the
 * per-partition key maps and the tracking-group names that every later step reads. It then builds
 * the changed and baseline findings per path and passes them to a tracking algorithm that pairs
 * baseline findings with changed ones. The pairs drive a churn list, the final IDs chosen by
 * idManager, and the writes to the tracked-findings, by-ID, churn, metrics and blacklist indexes.
 * Baseline findings from partitions without a delta on a path are kept aside and written back
 * unchanged, while extra parent revisions supply per-branch baselines for merges.
 */
package com.melnevo.index.tracking;

import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.findings.DerivedFindingsIndex;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsIndexBase;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.project.ProjectOptionRegistry;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.metrics.FindingsCountMetricUtils;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.tracking.algorithm.FindingsTrackingAlgorithm;
import com.melnevo.index.tracking.algorithm.FindingsTrackingResult;
import com.melnevo.index.tracking.algorithm.TrackedElement;
import com.melnevo.index.tracking.algorithm.TrackedFindingWithContext;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Calculates the delta of finding churn (created, changed, deleted findings) and stores it in the {@link FindingChurnListIndex}.
 */
@SuppressWarnings({"unchecked"})
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class FindingsTracker extends ChangeProcessorAnalysisStep {

	// Receives the error and warning messages for duplicate IDs and for matches across partitions.
	private static final Logger LOGGER = LogManager.getLogger();
	// Number of paths sent to the content index per lookup in determineDeletedKeys; for example,
	// 12000 deleted paths become three lookups of 5000, 5000 and 2000.
	private static final int DETERMINE_DELETED_KEYS_CHUNK_SIZE = 5000;

	// Only handed on to the tracking algorithm in createTrackingAlgorithm.
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementHistoryIndex historyIndex;

	/** Index of finding churn for every commit. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingChurnListIndex findingChurnListIndex;

	/** Index of finding churn counts for every commit. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingChurnCountIndex findingChurnCountIndex;

	/** Index of all changes, made between the scheduling commit and its baseline. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CodeChangeIndex codeChangeIndex;

	/** Provides all consecutive blobs which changed between the scheduling commit and its baseline. */
	@DeltaSource(CodeChangeIndex.class)
	private KeyDelta codeChangeDelta;

	/** Contains the project options. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectOptionIndex projectOptionIndex;

	// Gives the parented descriptor of the scheduling commit, which decides the fork/merge
	// blacklist handling and whether findings in changed code are computed.
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	// Only read for the default branch name that idManager.init receives.
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex projectMetaIndex;

	/** Index into which the findings count metrics are written. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	/** Consecutive findings index containing the plain findings. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsIndex plainFindingsIndex;

	/**
	 * Consecutive findings index after the location migration, containing derived locations
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private DerivedFindingsIndex derivedFindingsIndex;

	/** Contains all plain findings that were added/changed/deleted for the given commit */
	@DeltaSource(FindingsIndex.class)
	private KeyDelta plainFindingsDelta;

	/** Contains all derived findings that were added/changed/deleted for the given commit */
	@DeltaSource(DerivedFindingsIndex.class)
	private KeyDelta derivedFindingsDelta;

	// Paths of added or changed finding keys from both the plain and the derived delta, grouped by
	// partition; set by init, so every method that reads it must run after init.
	private ListMap<String, UniformPath> allAddedFindingsKeysByPartition;
	// Same as the map above, but for deleted finding keys; it feeds the baseline path set, the
	// unchanged-partition filter and determineDeletedKeys.
	private ListMap<String, UniformPath> allDeletedFindingsKeysByPartition;

	/** Stores the finding data for all active findings of the committed version */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TrackedFindingsIndex trackedFindingsIndex;

	/**
	 * @see TrackedFindingsIndex
	 */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<TrackedFindingsIndex> previousTrackedFindingsIndexes;

	// By-ID index of the current commit: the ID manager and fetchBaselineFindingsForBranch read
	// it, and persistFindingsInFindingsByIdIndex rewrites the affected entries.
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	// One by-ID index per parent revision; trackFindingsRemovedInBranch reads only entries from
	// position 1 on.
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<TrackedFindingsByIdIndex> previousTrackedFindingsByIdIndexes;

	// Content of the scheduling commit, used by the tracking algorithm and by determineDeletedKeys
	// to test whether a deleted finding path still exists.
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex changedContentIndex;

	// Parent-revision content indexes, passed only to the tracking algorithm.
	@IndexAccess(value = EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY, indexName = "content")
	private List<TokenElementIndex> baselineContentIndexes;

	// Sets of partitions whose findings are matched together, read from the project option in
	// init.
	private Set<Set<String>> partitionTrackingGroups;

	// Maps each partition of a tracking group to a shared name "partition-tracking-group-N";
	// partitions in no group have no entry, and makeGroupingKey then falls back to the partition
	// name itself.
	private final Map<String, String> trackingGroupNameByPartition = new HashMap<>();

	// Blacklist entries are moved to the final IDs in updateIdsAndPersistTrackedFindings, and the
	// index is also passed to the metrics computation.
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingBlacklistIndex blacklistIndex;

	// Hands out temporary IDs for new findings, picks final IDs, moves blacklist entries and
	// stores finding characteristics; init must set its default branch before use.
	@StepParameterObject
	public final FindingIdManager idManager = new FindingIdManager();

	// Must run at the start of execute, since the key maps and the group-name map it fills are
	// read by nearly every other method.
	private void init() throws StorageException {
		idManager.init(projectMetaIndex.getDefaultBranchName());
		// Added or changed keys of both deltas are merged into one partition-to-paths map, so
		// later code does not need to know which index a key came from.
		allAddedFindingsKeysByPartition = unionFindingIndexKeys(
				plainFindingsDelta.getAddedOrChangedKeys(), derivedFindingsDelta.getAddedOrChangedKeys());
		allDeletedFindingsKeysByPartition = unionFindingIndexKeys(
				plainFindingsDelta.getDeletedKeys(),
				derivedFindingsDelta.getDeletedKeys());
		// The tracking groups come from the project option; this instance's own method then
		// converts them into the name map below.
		ProjectOptionRegistry projectOptionRegistry = ProjectOptionRegistry.getInstance();
		partitionTrackingGroups = projectOptionRegistry.getOption(
				"<p>",
				"partition.tracking-groups",
				null,
				PartitionTrackingGroupsOption.class,
				projectOptionIndex).getPartitionTrackingGroups();

		// Groups are numbered in iteration order; for example, {A, B} then {C} maps A and B to
		// group-0 and C to group-1. A partition listed in two groups keeps the name of the later
		// one, because put overwrites.
		int groupCount = 0;
		for (Set<String> partitionTrackingGroup : partitionTrackingGroups) {
			for (String group : partitionTrackingGroup) {
				trackingGroupNameByPartition.put(group, "partition-tracking-group-" + groupCount);
			}
			groupCount++;
		}
	}

	// Resolves raw storage keys through the index that owns them, plain keys via
	// plainFindingsIndex and derived keys via derivedFindingsIndex, into partition and path pairs.
	// Both results are appended to one ListMap, and nothing here removes a path that both deltas
	// report.
	private ListMap<String, UniformPath> unionFindingIndexKeys(List<StorageKey> findingIndexKeys,
															   List<StorageKey> derivedFindingIndexKeys)
			throws StorageException {
		// Empty key lists produce an empty map, which makes the later loops over partitions
		// no-ops.
		ListMap<String, UniformPath> pathsByPartition = new ListMap<>();
		plainFindingsIndex.getPartitionAndPathsForRawKeys(CollectionUtils.map(findingIndexKeys, StorageKey::getKey))
				.forEach(partitionAndPath -> pathsByPartition.add(partitionAndPath.getPartition(),
						partitionAndPath.toUniformPath()));
		derivedFindingsIndex
				.getPartitionAndPathsForRawKeys(CollectionUtils.map(derivedFindingIndexKeys, StorageKey::getKey))
				.forEach(partitionAndPath -> pathsByPartition.add(partitionAndPath.getPartition(),
						partitionAndPath.toUniformPath()));
		return pathsByPartition;
	}

	// Order matters: baseline and unchanged sets must exist before tracking, tracking pairs feed
	// the churn list, and the churn list feeds ID assignment and persisting.
	@Override
	public void execute() throws StorageException, ExecutionException, InterruptedException {
		init();

		// Changed findings carry temporary IDs from filterDuplicatesAndConvertToTrackedFindings
		// until IDs are determined.
		SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath = createChangedFindingsForUniformPathMap();
		// Baseline findings are loaded for every path touched by code changes or by added or
		// deleted finding keys.
		SetMap<UniformPath, TrackedFinding> baselineFindingsForUniformPath = fetchBaselineFindingsForUniformPath();
		// Per path, these are the baseline findings whose partition has no finding delta on that
		// path; they are carried over without tracking.
		SetMap<UniformPath, TrackedFinding> unchangedFindingsForUniformPath = filterUnchangedPartitionsForUniformPath(
				baselineFindingsForUniformPath);
		// Unchanged findings outside every tracking group are taken out of the baseline before
		// tracking, so only grouped partitions can still be matched across partitions.
		removeUnchangedBaselineFindingsNoPartitionGroup(baselineFindingsForUniformPath, unchangedFindingsForUniformPath);

		Collection<TrackedFinding> baselineFindings = baselineFindingsForUniformPath.getValues();
		Collection<TrackedFinding> changedFindings = changedFindingsForUniformPath.getValues();

		// Element 0 holds the main baseline; further elements hold findings from the extra parent
		// revisions of a merge.
		List<Collection<TrackedFinding>> baselineFindingsByBranch =
				getBaselineFindingsByBranch(changedFindingsForUniformPath, baselineFindings);

		FindingsTrackingAlgorithm trackingAlgorithm = createTrackingAlgorithm();

		getProfilingMonitor().startProfiling("tracking");
		// The result pairs a baseline finding (first) with a changed finding (second), together
		// with the branch each came from.
		FindingsTrackingResult trackingResult =
				trackingAlgorithm.performTracking(baselineFindingsByBranch, changedFindings, getParallelTaskExecutor());
		PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackedWithContext =
				trackingResult.trackingResult();
		getProfilingMonitor().stopProfiling("tracking");
		// The context is dropped here; the first list of trackedWithContext is still used below
		// for branch indexes.
		PairList<TrackedFinding, TrackedFinding> tracked = trackedWithContext
				.map(TrackedFindingWithContext::getFinding, TrackedFindingWithContext::getFinding);
		// Keeps only the first pair for each baseline ID, so a baseline finding is never matched
		// to two changed findings.
		tracked = FindingsTracker.removeDuplicateIds(tracked);
		// Must run before ID determination, which uses the baseline findings' updated locations.
		synchronizeLocationAndTimestamp(tracked);

		// Takes the carried-over findings out of the per-path baseline sets, leaving there only
		// findings from partitions that changed.
		for (UniformPath uniformPath : unchangedFindingsForUniformPath.getKeys()) {
			baselineFindingsForUniformPath.getCollectionOrEmpty(uniformPath)
					.removeAll(unchangedFindingsForUniformPath.getCollectionOrEmpty(uniformPath));
		}

		// Built before ID assignment, so added findings still carry temporary IDs at this point.
		FindingChurnList churnList = createChurnList(tracked, trackedWithContext.getFirstList(),
				unchangedFindingsForUniformPath.getValues(), changedFindings, baselineFindings);

		updateIdsAndPersistTrackedFindings(changedFindingsForUniformPath, unchangedFindingsForUniformPath,
				trackingAlgorithm, tracked, churnList, trackingResult.changedElements());
	}

	// Turns temporary IDs into final ones, moves blacklist entries, rewrites the churn list and
	// the changed findings with the final IDs, and then persists everything.
	private void updateIdsAndPersistTrackedFindings(SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath,
													SetMap<UniformPath, TrackedFinding> unchangedFindingsForUniformPath,
													FindingsTrackingAlgorithm trackingAlgorithm, PairList<TrackedFinding, TrackedFinding> tracked,
													FindingChurnList churnList, Map<String, TrackedElement> changedElements)
			throws StorageException, ExecutionException, InterruptedException {
		getProfilingMonitor().startProfiling("determine-ids");
		// The returned map goes from a changed finding's current ID to its final ID for findings
		// the manager decides on.
		var idMap = idManager.determineIds(churnList.getAddedFindings(), churnList.getFindingsAddedInBranch(),
				changedElements, getSchedulingCommit(), trackedFindingsByIdIndex);
		getProfilingMonitor().stopProfiling("determine-ids");

		// A tracked changed finding whose ID the manager did not map takes over its baseline
		// finding's ID; entries already set by determineIds win because of putIfAbsent.
		tracked.forEach((finding1, finding2) -> idMap.putIfAbsent(finding2.getId(), finding1.getId()));

		ParentedCommitDescriptor commitDescriptor = commitDescriptorIndex.getCommit(getSchedulingCommit());
		// On a fork or merge every cross-branch blacklist entry for the resulting IDs is
		// transferred; otherwise the manager transfers only what it deems needed.
		if (FindingsTracker.isForkOrMergeCommit(commitDescriptor)) {
			idManager.transferAllCrossBranchBlacklist(blacklistIndex, trackedFindingsByIdIndex,
					getSchedulingCommit().getTimestamp(), new HashSet<>(idMap.values()));
		} else {
			idManager.transferBlacklistIfNeeded(new ArrayList<>(idMap.values()), blacklistIndex,
					getSchedulingCommit().getTimestamp());
		}

		// Findings whose ID is absent from idMap pass through unchanged.
		Function<TrackedFinding, TrackedFinding> idUpdater = FindingsTracker.getIdUpdater(idMap);
		// Only the added findings are renamed; the other lists of the churn list are reused as
		// they are.
		churnList = new FindingChurnList(getSchedulingCommit(),
				CollectionUtils.map(churnList.getAddedFindings(), idUpdater),
				churnList.getFindingsInChangedCode(),
				churnList.getRemovedFindings(),
				churnList.getFindingsAddedInBranch(),
				churnList.getFindingsRemovedInBranch());

		// Keys are the final IDs of the changed findings, so the baseline finding can be found
		// after renaming; Collectors.toMap throws if two pairs resolve to the same final ID.
		Map<String, TrackedFinding> baselineFindingForChangedId =
				FindingsTracker.createBaselineFindingForChangedIdMap(tracked, idMap);

		// Renamed copies replace the originals in each path's set, so the sets hold final IDs
		// before integrateTrackingInformation looks them up.
		for (UniformPath key : changedFindingsForUniformPath.getKeys()) {
			Set<TrackedFinding> findingsForUniformPath = changedFindingsForUniformPath.getCollectionOrEmpty(key);
			List<TrackedFinding> findingsToUpdate =
					CollectionUtils.filter(findingsForUniformPath, finding -> idMap.containsKey(finding.getId()));
			CollectionUtils.removeAll(findingsForUniformPath, findingsToUpdate);
			findingsForUniformPath.addAll(CollectionUtils.map(findingsToUpdate, idUpdater));
		}

		// Matched findings now take the baseline ID and birth commit.
		var updatedChangedFindingsForUniformPath = FindingsTracker
				.integrateTrackingInformation(changedFindingsForUniformPath, baselineFindingForChangedId);

		getProfilingMonitor().startProfiling("persist");
		// The keys of the baseline map are the IDs whose by-ID entries are replaced during
		// persisting.
		persistResults(baselineFindingForChangedId.keySet(), churnList, updatedChangedFindingsForUniformPath,
				unchangedFindingsForUniformPath, trackingAlgorithm);
		getProfilingMonitor().stopProfiling("persist");
	}

	// True for merge commits and for commits where every parent lies on another branch, such as
	// the first commit of a new branch; a missing descriptor yields false.
	private static boolean isForkOrMergeCommit(@Nullable ParentedCommitDescriptor commitDescriptor) {
		return commitDescriptor != null && (commitDescriptor.isMergeCommit() || CollectionUtils.allMatch(
				commitDescriptor.getParentCommits(), parent -> !parent.getBranchName().equals(commitDescriptor.getBranchName())));
	}

	/** Removes all entries with duplicate IDs from the tracking results. */
	private static PairList<TrackedFinding, TrackedFinding> removeDuplicateIds(
			PairList<TrackedFinding, TrackedFinding> trackedFindings) {
		// Set.add returns false for an ID already seen, so for pairs (b1, c1), (b1, c2) only (b1,
		// c1) survives, and the list order is kept.
		Set<String> idsInUse = new HashSet<>();
		return trackedFindings.stream().filter(findingsPair -> idsInUse.add(findingsPair.getFirst().getId()))
				.collect(PairList.toPairList());
	}

	private List<Collection<TrackedFinding>> getBaselineFindingsByBranch(
			SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath,
			Collection<TrackedFinding> baselineFindings
	) throws StorageException {
		// The first part of the baseline findings, which comes from the merge base, is added first so that it appears
		// first as finding origin. Origins from additional merged branches may be appended after the fact if these
		// branches contain additional findings relevant for the affected files.
		List<Collection<TrackedFinding>> baselineFindingsByBranch = new ArrayList<>();
		// Element 0 is the full baseline, which is why the loop over parent indexes starts at 1.
		baselineFindingsByBranch.add(baselineFindings);
		for (int branchIndex = 1; branchIndex < previousTrackedFindingsIndexes.size(); branchIndex++) {
			TrackedFindingsIndex trackedFindingsIndexOnBranch = previousTrackedFindingsIndexes.get(branchIndex);
			// Each additional parent contributes only findings on paths that also have changed
			// findings.
			List<TrackedFinding> filteredBaselineFindingsForBranch = fetchBaselineFindingsForBranch(
					changedFindingsForUniformPath, trackedFindingsIndexOnBranch, baselineFindings);
			baselineFindingsByBranch.add(filteredBaselineFindingsForBranch);
		}
		return baselineFindingsByBranch;
	}

	private List<TrackedFinding> fetchBaselineFindingsForBranch(
			SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath,
			TrackedFindingsIndex trackedFindingsIndexOnBranch,
			Collection<TrackedFinding> baselineFindings
	) throws StorageException {
		// Only paths with changed findings are looked up, which limits the query to files the
		// tracking can affect.
		List<UniformPath> affectedUniformPaths = new ArrayList<>(changedFindingsForUniformPath.getKeys());
		List<List<TrackedFinding>> parentFindingsLists =
				trackedFindingsIndexOnBranch.getFindings(affectedUniformPaths);
		// Null entries stand for paths without findings on that branch and are skipped.
		List<TrackedFinding> parentFindings = parentFindingsLists.stream().filter(Objects::nonNull)
				.flatMap(Collection::stream).collect(Collectors.toList());

		/*
		 * For baseline findings of branches coming from merged commits, we need to exclude those that are still alive
		 * on the main branch, since otherwise we would assign these a wrong branchOrigin, e.g. instead of
		 * synchronized we would assign to branch-a.
		 */
		List<TrackedFinding> findingsOnMainBranch =
				trackedFindingsByIdIndex.getFindings(CollectionUtils.map(parentFindings, TrackedFinding::getId));
		// A lookup result equal to a finding of the main baseline is never removed, so it keeps
		// its normal origin.
		Set<TrackedFinding> excluded = new HashSet<>(baselineFindings);
		// Only findings still alive (no death commit) on the current by-ID index are excluded; for
		// example, a parent finding whose ID is alive there and not in the baseline is dropped
		// from this branch's list.
		Set<TrackedFinding> findingsLiveOnMainBranch =
				findingsOnMainBranch.stream().filter(finding -> finding != null && finding.getDeathCommit() == null)
						.filter(finding -> !excluded.contains(finding))
						.collect(Collectors.toSet());
		// Removal relies on TrackedFinding equality between the by-ID lookup result and the parent
		// finding.
		parentFindings.removeIf(findingsLiveOnMainBranch::contains);

		return parentFindings;
	}

	/**
	 * Removes unchanged findings without partition group.
	 */
	private void removeUnchangedBaselineFindingsNoPartitionGroup(
			SetMap<UniformPath, TrackedFinding> baselineFindingsForUniformPath,
			SetMap<UniformPath, TrackedFinding> unchangedFindingsForUniformPath) {
		// Union of all partitions that belong to any tracking group.
		Set<String> groupedPartitions = partitionTrackingGroups.stream()
				.flatMap(Collection::stream).collect(Collectors.toSet());
		for (UniformPath uniformPath : unchangedFindingsForUniformPath.getKeys()) {
			// Per path, only unchanged findings from ungrouped partitions are removed; grouped
			// ones stay in the baseline for cross-partition matching.
			List<TrackedFinding> findingsToBeRemoved = CollectionUtils.filter(
					unchangedFindingsForUniformPath.getCollectionOrEmpty(uniformPath),
					finding -> !groupedPartitions.contains(finding.getFindingIndexPartition()));
			CollectionUtils.removeAll(
					baselineFindingsForUniformPath.getCollectionOrEmpty(uniformPath),
					findingsToBeRemoved);
		}
	}

	// Wraps updateId so it can be used with CollectionUtils.map.
	private static Function<TrackedFinding, TrackedFinding> getIdUpdater(Map<String, String> idMap) {
		return oldFinding -> updateId(idMap, oldFinding);
	}

	// Builds a copy with the new ID instead of changing the finding, and returns the same object
	// when the map has no entry.
	private static TrackedFinding updateId(Map<String, String> idMap, TrackedFinding oldFinding) {
		String newId = idMap.get(oldFinding.getId());
		if (newId == null) {
			return oldFinding;
		}
		return TrackedFinding.Builder.from(oldFinding).withId(newId).build();
	}

	// Compares by ID, not by equality; for example, base {t1, t2, t3} minus findings with ID t2
	// gives [t1, t3].
	private static List<TrackedFinding> findingsDifference(Collection<TrackedFinding> baseFindings,
														   Collection<TrackedFinding> findingsToRemove) {
		Set<String> idsToRemove = new HashSet<>(CollectionUtils.map(findingsToRemove, TrackedFinding::getId));
		return CollectionUtils.filter(baseFindings, finding -> !idsToRemove.contains(finding.getId()));
	}

	private FindingsTrackingAlgorithm createTrackingAlgorithm() {
		// The tracking groups are passed on so that findings in the same group can be matched
		// across partitions.
		return FindingsTrackingAlgorithm.createTrackingAlgorithm(getSchedulingCommit(), trackingGroupNameByPartition,
				changedContentIndex, baselineContentIndexes, historyIndex, getProfilingMonitor());
	}

	/**
	 * Creates a new map with all new or updated findings per {@link UniformPath}.
	 */
	private SetMap<UniformPath, TrackedFinding> createChangedFindingsForUniformPathMap()
			throws StorageException {
		// Plain findings are computed first, with no grouping map, so that they can be grouped
		// before the derived pass.
		var changedPlainFindings =
				computeChangedFindingsForUniformPath(plainFindingsIndex, plainFindingsDelta, null);

		// Groups plain findings by tracking partition, type and location, which lets the derived
		// pass find the plain origin of a derived finding.
		Map<String, List<TrackedFinding>> groupedPlainFindings =
				changedPlainFindings.getValues().stream().collect(Collectors.groupingBy(this::makeGroupingKey,
						Collectors.toList()));

		// The derived pass adds sibling locations to the grouped plain findings, which are the
		// same objects held in changedPlainFindings.
		var changedDerivedFindings = computeChangedFindingsForUniformPath(derivedFindingsIndex, derivedFindingsDelta,
				groupedPlainFindings);

		// Merges plain and derived findings per path into one map.
		return new SetMap<>(changedPlainFindings, changedDerivedFindings);
	}

	/** Returns per {@link UniformPath} the set of baseline findings. */
	private SetMap<UniformPath, TrackedFinding> fetchBaselineFindingsForUniformPath() throws StorageException {
		// Paths of added or changed code blobs are converted into uniform paths so they can be
		// joined with the finding key paths.
		Set<UniformPath> codeChangePaths =
				CollectionUtils.mapToSet(codeChangeDelta.getAddedOrChangedKeysAsStrings(),
						UniformPathCompatibilityUtil::convert);
		// The union covers files with code changes even when their findings did not change, so
		// such findings can still be tracked.
		var allUniformPaths = new ArrayList<>(CollectionUtils
				.unionSet(codeChangePaths, allAddedFindingsKeysByPartition.getValues(),
						allDeletedFindingsKeysByPartition.getValues()));

		return FindingsCountMetricUtils.createPathToFindingsMap(trackedFindingsIndex, allUniformPaths);
	}

	/**
	 * Returns the baseline findings from partitions that were not changed since the baseline version.
	 */
	private SetMap<UniformPath, TrackedFinding> filterUnchangedPartitionsForUniformPath(
			SetMap<UniformPath, TrackedFinding> baselineFindingsForUniformPath) {
		// Starts from a copy of the added map and appends the deleted one, so both kinds of
		// changes mark a partition as changed for a path.
		ListMap<String, UniformPath> uniformPathsForPartitionList = new ListMap<>(allAddedFindingsKeysByPartition);
		uniformPathsForPartitionList.addAll(allDeletedFindingsKeysByPartition);
		SetMap<UniformPath, String> changedPartitionsForUniformPath = new SetMap<>();

		for (String partition : uniformPathsForPartitionList.getKeys()) {
			List<UniformPath> uniformPaths = uniformPathsForPartitionList.getCollectionOrEmpty(partition);
			for (UniformPath uniformPath : uniformPaths) {
				changedPartitionsForUniformPath.add(uniformPath, partition);
			}
		}

		// An identity set keeps the exact baseline objects, so two equal but distinct findings are
		// both retained.
		SetMap<UniformPath, TrackedFinding> findingsInUnchangedPartitionsForUniformPath = new SetMap<>(SetMap.ESetFactory.IDENTITY_HASHSET);

		for (UniformPath uniformPath : baselineFindingsForUniformPath.getKeys()) {
			// getCollection can return null, unlike getCollectionOrEmpty used elsewhere.
			Set<TrackedFinding> baselineFindings = baselineFindingsForUniformPath.getCollection(uniformPath);
			if (baselineFindings == null) {
				// No findings on the previous version for this uniform path
				continue;
			}
			// For example, if path p changed only in partition A and has baseline findings in A
			// and B, the B findings are returned as unchanged.
			List<TrackedFinding> findingsInUnchangedPartitions = CollectionUtils.filter(baselineFindings, finding
							-> !changedPartitionsForUniformPath.getCollectionOrEmpty(uniformPath)
					.contains(finding.getFindingIndexPartition()));
			findingsInUnchangedPartitionsForUniformPath.addAll(uniformPath, findingsInUnchangedPartitions);
		}

		return findingsInUnchangedPartitionsForUniformPath;
	}

	private FindingChurnList createChurnList(PairList<TrackedFinding, TrackedFinding> trackedFindings,
											 UnmodifiableList<TrackedFindingWithContext> trackedFindingsWithContext,
											 Collection<TrackedFinding> unchangedFindings,
											 Collection<TrackedFinding> changedFindings,
											 Collection<TrackedFinding> baselineFindings)
			throws StorageException {
		// The churn list starts empty and is filled step by step for the scheduling commit.
		CommitDescriptor schedulingCommit = getSchedulingCommit();
		FindingChurnList churnList = new FindingChurnList(schedulingCommit);
		// Added means a changed finding whose ID does not appear among the matched changed
		// findings.
		churnList.addAddedFindings(findingsDifference(changedFindings, trackedFindings.getSecondList()));
		// Removed means a baseline finding whose ID does not appear among the matched baseline
		// findings.
		churnList.addRemovedFindings(findingsDifference(baselineFindings, trackedFindings.getFirstList()));

		// A branch index above 0 means the match came from an extra parent's baseline rather than
		// the main one.
		List<TrackedFinding> findingsAddedInBranch = CollectionUtils
				.filterAndMap(trackedFindingsWithContext, findingWithContext -> findingWithContext.getBranchIndex() > 0,
						TrackedFindingWithContext::getFinding);
		churnList.addFindingsAddedInBranch(findingsAddedInBranch);

		ParentedCommitDescriptor commit = commitDescriptorIndex.getCommit(schedulingCommit);
		// Findings in changed code are only computed for a known commit that is not a merge.
		if (commit != null && !commit.isMergeCommit()) {
			// Both matched baseline findings and carried-over findings are reduced to those lying
			// in code changed at the commit's timestamp.
			churnList.addFindingsInChangedCode(
					codeChangeIndex.reduceToFindingsInChangedCode(trackedFindings.getFirstList(),
							schedulingCommit.getTimestamp()));
			churnList.addFindingsInChangedCode(
					codeChangeIndex.reduceToFindingsInChangedCode(unchangedFindings,
							schedulingCommit.getTimestamp()));
		}

		// Must run while removed findings still lack the scheduling commit as death commit.
		trackFindingsRemovedInBranch(churnList);

		// Changes the removed finding objects in place; they are later written to the by-ID index
		// with this death commit.
		churnList.getRemovedFindings().forEach(finding -> finding.setDeathCommit(schedulingCommit));

		return churnList;
	}

	// Changes the baseline objects in place, copying location, timestamp, message, assessment and
	// properties from the matched changed finding.
	private static void synchronizeLocationAndTimestamp(PairList<TrackedFinding, TrackedFinding> trackedFindings) {
		// Update the location in the baseline findings so that the ID determination logic can use these
		// as surroundings for updating, which is more accurate than using text only
		trackedFindings.forEach((baselineFinding, changedFinding) -> {
			baselineFinding.setLocation(changedFinding.getLocation());
			baselineFinding.setAnalysisTimestamp(changedFinding.getAnalysisTimestamp());
			baselineFinding.setMessage(changedFinding.getMessage());
			baselineFinding.setAssessment(changedFinding.getAssessment());
			baselineFinding.setProperties(changedFinding.getProperties());
		});
	}

	private static Map<String, TrackedFinding> createBaselineFindingForChangedIdMap(
			PairList<TrackedFinding, TrackedFinding> tracked, Map<String, String> idMap) {
		// Uses the final ID where idMap has one and the changed finding's own ID otherwise.
		return tracked.stream().collect(Collectors.toMap(pair -> {
			String oldId = pair.getSecond().getId();
			return idMap.getOrDefault(oldId, oldId);
		}, ImmutablePair::getFirst));
	}

	// For each extra parent, pairs removed findings with the same IDs on that branch that already
	// have a death commit, then records those pairs in the churn list.
	private void trackFindingsRemovedInBranch(FindingChurnList churnList) throws StorageException {
		PairList<TrackedFinding, TrackedFinding> tracked = new PairList<>();
		for (int branchIndex = 1; branchIndex < previousTrackedFindingsIndexes.size(); branchIndex++) {
			// Read again on each pass, so every branch checks the removed list as it stands at
			// that point.
			Collection<TrackedFinding> removedFindings = churnList.getRemovedFindings();
			List<String> removedIds = CollectionUtils.map(removedFindings, TrackedFinding::getId);
			Set<String> removedIdsUnique = new HashSet<>(removedIds);
			// Duplicate removed IDs would make the ID lookup ambiguous, so this branch is skipped
			// after logging every duplicate.
			if (removedIdsUnique.size() < removedIds.size()) {
				LOGGER.error("Had duplicate removed finding IDs! Will skip tracking of findings"
						+ " removed in this branch.");
				Set<String> duplicates = CollectionUtils.getDuplicates(removedIds);
				for (TrackedFinding finding : CollectionUtils
						.filter(removedFindings, finding1 -> duplicates.contains(finding1.getId()))) {
					LOGGER.error("Duplicate: " + finding);
				}
				continue;
			}

			// Unknown IDs come back as null entries and are filtered out.
			List<TrackedFinding> allPreviousFindings =
					CollectionUtils.filterNullEntries(previousTrackedFindingsByIdIndexes.get(branchIndex)
							.getFindings(removedIds));

			PairList<TrackedFinding, TrackedFinding> findingsRemovedInBranch =
					FindingsTracker.correlateRemovedFindingsById(allPreviousFindings, removedFindings);
			tracked.addAll(findingsRemovedInBranch);

			// Registers the pairs in the churn list as findings removed in the branch.
			churnList.registerFindingsRemovedInBranch(findingsRemovedInBranch);
		}

		// Copies fields from the removed finding onto its branch counterpart, the same way as for
		// the tracked pairs.
		synchronizeLocationAndTimestamp(tracked);
	}

	// Collectors.toMap throws if removedInBranch holds two findings with the same ID.
	private static PairList<TrackedFinding, TrackedFinding> correlateRemovedFindingsById(
			Collection<TrackedFinding> removedInBranch, Collection<TrackedFinding> removedInMerge) {
		Map<String, TrackedFinding> removedInBranchById =
				removedInBranch.stream().collect(Collectors.toMap(TrackedFinding::getId, Functions.identity()));

		PairList<TrackedFinding, TrackedFinding> result = new PairList<>();
		for (TrackedFinding removedInMergeFinding : removedInMerge) {
			TrackedFinding removedInBranchFinding = removedInBranchById.get(removedInMergeFinding.getId());
			// Only findings already dead on the branch are paired; a finding alive there gives no
			// pair.
			if (removedInBranchFinding != null && removedInBranchFinding.getDeathCommit() != null) {

				// The finding removed here takes the death commit it had on the branch.
				removedInMergeFinding.setDeathCommit(removedInBranchFinding.getDeathCommit());
				result.add(removedInBranchFinding, removedInMergeFinding);
			}
		}

		return result;
	}

	/**
	 * Sets the matching baseline IDs and birth commits for the changed findings.
	 */
	private static SetMap<UniformPath, TrackedFinding> integrateTrackingInformation(
			SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath,
			Map<String, TrackedFinding> baselineFindingForChangedId) {

		// Changes go to a copy while the original is iterated, so the loop never edits the set it
		// walks.
		var updatedChangedFindingsForUniformPath = new SetMap<>(changedFindingsForUniformPath);

		for (UniformPath uniformPath : changedFindingsForUniformPath.getKeys()) {
			Set<TrackedFinding> findingsList = changedFindingsForUniformPath.getCollectionOrEmpty(uniformPath);
			for (TrackedFinding changedFinding : findingsList) {
				// Unmatched changed findings stay as they are, with their own ID and the
				// scheduling commit as birth commit.
				if (!baselineFindingForChangedId.containsKey(changedFinding.getId())) {
					continue;
				}
				TrackedFinding baselineFinding = baselineFindingForChangedId.get(changedFinding.getId());
				// A match across partitions is logged and ignored, leaving the changed finding as
				// it was.
				if (!changedFinding.getFindingIndexPartition().equals(baselineFinding.getFindingIndexPartition())) {
					LOGGER.error("May only match findings from same partition in finding index!");
					continue;
				}
				// Keeps the changed finding's content, partition and scope, but takes the
				// baseline's ID and birth commit.
				TrackedFinding updatedFinding = new TrackedFinding(changedFinding, baselineFinding.getId(),
						baselineFinding.getBirthCommit(),
						changedFinding.getFindingIndexPartition(), changedFinding.getCodeScopeName());
				updatedChangedFindingsForUniformPath.remove(uniformPath, changedFinding);
				updatedChangedFindingsForUniformPath.add(uniformPath, updatedFinding);
			}
		}
		return updatedChangedFindingsForUniformPath;
	}

	/**
	 * This method also updates the sibling locations of the given plain findings if grouping is active.
	 */
	private SetMap<UniformPath, TrackedFinding> computeChangedFindingsForUniformPath(FindingsIndexBase findingsIndex,
																					 KeyDelta findingsDelta,
																					 Map<String, List<TrackedFinding>> groupedPlainFindings)
			throws StorageException {
		// An identity set keeps distinct finding objects even when they are equal.
		SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath = new SetMap<>(SetMap.ESetFactory.IDENTITY_HASHSET);

		// An empty delta for this index gives an empty map without any index reads.
		if (findingsDelta.isEmpty()) {
			return changedFindingsForUniformPath;
		}
		// Iterates over the combined added keys of both deltas, so a path reported by only the
		// other delta is still queried in this index.
		for (String partition : allAddedFindingsKeysByPartition.getKeys()) {
			List<UniformPath> uniformPaths = allAddedFindingsKeysByPartition.getCollectionOrEmpty(partition);

			// The result list is aligned by position with uniformPaths, which is why position i
			// maps back to uniformPaths.get(i).
			List<ArrayList<IndexFinding>> changedIndexFindingsForUniformPath =
					findingsIndex.getFindingsForUniformPath(partition, uniformPaths);
			for (int i = 0; i < changedIndexFindingsForUniformPath.size(); i++) {
				ArrayList<IndexFinding> changedIndexFindings = changedIndexFindingsForUniformPath.get(i);
				// A null entry means this index has no findings for that path.
				if (changedIndexFindings != null) {
					Collection<TrackedFinding> changedTrackedFindings =
							filterDuplicatesAndConvertToTrackedFindings(changedIndexFindings, partition);

					changedFindingsForUniformPath.addAll(uniformPaths.get(i), changedTrackedFindings);

					// Only the derived pass passes a grouping map, so sibling locations are
					// attached only there.
					if (!CollectionUtils.isNullOrEmpty(groupedPlainFindings)) {
						attachReverseSibling(groupedPlainFindings, changedTrackedFindings);
					}
				}
			}
		}

		return changedFindingsForUniformPath;
	}

	// For each finding with a String "origin-partition" property and sibling locations, looks up
	// plain findings by origin partition, type and each sibling location, and adds this finding's
	// location as a sibling to those whose normalized message is a suffix of its own.
	private static void attachReverseSibling(Map<String, List<TrackedFinding>> groupedPlainFindings,
											 Collection<TrackedFinding> findings) {
		for (TrackedFinding finding : findings) {
			Object originPartition = finding.getProperties().get("origin-partition");
			// Findings without a String origin-partition property or without sibling locations are
			// skipped.
			if (originPartition instanceof String && !finding.getSiblingLocations().isEmpty()) {
				for (String groupingKey : CollectionUtils.map(finding.getSiblingLocations(),
						siblingLocation -> makeGroupingKey((String) originPartition, finding.getTypeId(),
								siblingLocation.toString()))) {
					// Sibling locations with no matching plain finding are skipped.
					if (!groupedPlainFindings.containsKey(groupingKey)) {
						continue;
					}

					groupedPlainFindings.get(groupingKey).stream().filter(
									origin -> FindingDeltaUtils.getNormalizedFindingMessage(finding)
											.endsWith(FindingDeltaUtils.getNormalizedFindingMessage(origin)))
							.forEach(origin -> origin.addSiblingLocation(finding.getLocation()));
				}
			}
		}
	}

	// For example, partition "p", type "t" and location "L" give "p:t:L".
	private static String makeGroupingKey(String partition, String findingTypeId, String locationString) {
		return partition + ":" + findingTypeId + ":" + locationString;
	}

	/**
	 * Returns the grouping key for the given {@link TrackedFinding}. The key is a combination of tracking partition name, the
	 * finding type id and the location.
	 */
	private String makeGroupingKey(TrackedFinding finding) {
		String partition = finding.getFindingIndexPartition();
		// Uses the group name for grouped partitions, so plain findings from any partition of one
		// group share keys.
		return makeGroupingKey(trackingGroupNameByPartition.getOrDefault(partition, partition),
				finding.getTypeId(), finding.getLocationString());
	}

	/**
	 * Some findings cannot be filtered by the Finding Index - e.g. their locations happen to point to the same
	 * uniform path. Thus, we need to filter these findings here if required.
	 */
	@SuppressWarnings("CheckReturnValue")
	private Collection<TrackedFinding> filterDuplicatesAndConvertToTrackedFindings(
			Collection<? extends IndexFinding> indexFindings,
			String findingIndexPartition) {
		// Findings with the same key collapse into the first one, and later duplicates only donate
		// their sibling locations.
		Map<String, TrackedFinding> trackedFindings = new HashMap<>();
		for (IndexFinding finding : indexFindings) {
			// The key combines normalized message, location description, type and the
			// "external-id" property.
			String findingKey = FindingDeltaUtils.getNormalizedFindingMessage(finding)
					+ ":" + FindingIdManager.getFindingLocationDescription(finding)
					+ ":" + finding.getTypeId()
					// some filters produce findings with duplicate findings which are identical but for their external id
					+ ":" + finding.getProperties().get("external-id");

			if (!trackedFindings.containsKey(findingKey)) {
				// New findings get a temporary ID, the scheduling commit as birth commit, and the
				// default code scope.
				trackedFindings.put(findingKey,
						new TrackedFinding(finding, idManager.getNextTempId(), getSchedulingCommit(),
								findingIndexPartition, CodeScopeName.DEFAULT));
			} else {
				List<ElementLocation> siblingLocations = finding.getSiblingLocations();
				trackedFindings.get(findingKey).addSiblingLocations(siblingLocations);
			}
		}
		// The result comes from a HashMap, so no order is guaranteed.
		return trackedFindings.values();
	}

	private void persistResults(Collection<String> findingsIdsToDelete, FindingChurnList churnList,
								SetMap<UniformPath, TrackedFinding> newOrUpdatedFindingsForUniformPath,
								SetMap<UniformPath, TrackedFinding> unaffectedFindingsForUniformPath,
								FindingsTrackingAlgorithm trackingAlgorithm)
			throws StorageException, ExecutionException, InterruptedException {

		// Only deleted paths no longer present in the content index are removed from the tracked
		// findings index.
		Set<UniformPath> deletedKeys = determineDeletedKeys();
		// All findings from changed partitions were deleted from the tracked findings index, so we must also re-add the
		// findings that are still present.
		var findingsToPersistForUniformPath =
				new SetMap<>(newOrUpdatedFindingsForUniformPath, unaffectedFindingsForUniformPath);

		// The tracked findings index must be updated before metrics and characteristics are
		// written from the same map.
		persistFindingsInTrackedFindingsIndex(findingsToPersistForUniformPath, deletedKeys);

		// The by-ID index receives current, removed and removed-in-branch findings.
		persistFindingsInFindingsByIdIndex(findingsToPersistForUniformPath, findingsIdsToDelete, churnList);

		findingChurnListIndex.setEntry(churnList);
		// The count is derived from the final churn list, after IDs were assigned.
		findingChurnCountIndex.setEntry(new FindingChurnCount(churnList));

		// Metrics use the same deleted paths and findings as the tracked findings index, so both
		// stay consistent.
		FindingsCountMetricUtils.persistMetrics(metricsIndex, blacklistIndex, deletedKeys,
				findingsToPersistForUniformPath);

		// Elements are loaded for all persisted findings so their characteristics can be stored by
		// ID.
		Map<String, TrackedElement> elements =
				trackingAlgorithm.loadElements(findingsToPersistForUniformPath.getValues(), getParallelTaskExecutor());
		idManager.persistFindingsCharacteristics(findingsToPersistForUniformPath, elements);
	}

	private void persistFindingsInFindingsByIdIndex(SetMap<UniformPath, TrackedFinding> findingsToPersistForUniformPath,
													Collection<String> findingsToDelete,
													FindingChurnList churnList)
			throws StorageException {
		// Removes the entries for the matched IDs before reinserting current findings, so stale
		// versions of these findings do not remain.
		trackedFindingsByIdIndex.removeFindings(findingsToDelete);

		// Later puts replace earlier ones with the same ID, so removed and removed-in-branch
		// versions win over persisted findings.
		Map<String, TrackedFinding> idToFinding = new HashMap<>();
		findingsToPersistForUniformPath.getValues()
				.forEach(finding -> idToFinding.put(finding.getId(), finding));
		churnList.getRemovedFindings().forEach(finding -> idToFinding.put(finding.getId(), finding));
		churnList.getFindingsRemovedInBranch().forEach(finding -> idToFinding.put(finding.getId(), finding));

		trackedFindingsByIdIndex.insertOrUpdateFindings(new ArrayList<>(idToFinding.values()));
	}

	private void persistFindingsInTrackedFindingsIndex(
			SetMap<UniformPath, TrackedFinding> findingsToPersistForUniformPath, Set<UniformPath> deletedKeys)
			throws StorageException {
		// Only logs duplicate IDs; the findings are persisted regardless.
		findAndLogDuplicateFindingIds(findingsToPersistForUniformPath);

		// Deleted paths are cleared first, then the findings of every persisted path are written.
		trackedFindingsIndex.removeFindings(deletedKeys);
		PairList<UniformPath, List<TrackedFinding>> findingsToPersistForUniformPathPairedList =
				convertToPairList(findingsToPersistForUniformPath);
		trackedFindingsIndex.setFindings(findingsToPersistForUniformPathPairedList);
	}

	// Counts IDs per path and warns for each ID that occurs more than once within that path.
	private static void findAndLogDuplicateFindingIds(SetMap<UniformPath, TrackedFinding> findingsToPersistForUniformPath) {
		for (UniformPath uniformPath : findingsToPersistForUniformPath.getKeys()) {
			Set<TrackedFinding> findings = findingsToPersistForUniformPath.getCollectionOrEmpty(uniformPath);
			CounterSet<String> findingIdCount = new CounterSet<>();
			findings.forEach(finding -> findingIdCount.inc(finding.getId()));
			for (Pair<String, Integer> idAndCount : findingIdCount) {
				logDuplicateFindingIds(uniformPath, findings, idAndCount);
			}
		}
	}

	private static void logDuplicateFindingIds(UniformPath uniformPath, Set<TrackedFinding> findings,
											   Pair<String, Integer> idAndCount) {
		// Counts of 1 are normal and are not logged.
		if (idAndCount.getSecond() > 1) {
			List<TrackedFinding> trackedFindings = CollectionUtils.filter(findings,
					finding -> finding.getId().equals(idAndCount.getFirst()));
			LOGGER.warn("Finding ID " + idAndCount.getFirst()
					+ " occurs " + idAndCount.getSecond()
					+ " times in findings for " + uniformPath + ":\n" + StringUtils.concat(trackedFindings, "\n"));
		}
	}

	// Converts each path's set into a sorted list for storage in the tracked findings index.
	private static PairList<UniformPath, List<TrackedFinding>> convertToPairList(
			SetMap<UniformPath, TrackedFinding> findingsToPersistForUniformPath) {
		PairList<UniformPath, List<TrackedFinding>> pairList = new PairList<>();
		for (UniformPath uniformPath : findingsToPersistForUniformPath.getKeys()) {
			// The keys come from the same map, so each key has a collection.
			Set<TrackedFinding> findings = findingsToPersistForUniformPath.getCollection(uniformPath);
			pairList.add(uniformPath, new ArrayList<>(CollectionUtils.sort(findings)));
		}
		return pairList;
	}

	/**
	 * Collects all findings keys that have been deleted between the scheduling and the baseline version across all
	 * {@link FindingsIndexBase}s and that are no longer contained in the content index.
	 */
	private Set<UniformPath> determineDeletedKeys() throws StorageException {
		// Flattens the deleted paths of all partitions into one set, so a path deleted in several
		// partitions is checked once.
		Set<UniformPath> deletedKeys = new HashSet<>();
		for (String partition : allDeletedFindingsKeysByPartition.getKeys()) {
			deletedKeys.addAll(allDeletedFindingsKeysByPartition.getCollectionOrEmpty(partition));
		}

		Set<UniformPath> toBeDeleted = new HashSet<>();
		// Chunks bound the size of each content-index query.
		List<List<UniformPath>> partition =
				Lists.partition(new ArrayList<>(deletedKeys), DETERMINE_DELETED_KEYS_CHUNK_SIZE);
		for (List<UniformPath> uniformPaths : partition) {
			List<String> keys = CollectionUtils.map(uniformPaths, UniformPath::toString);
			// Paths still in the content are kept; for example, chunk [a, b, c] with contained {b}
			// marks a and c for deletion.
			Set<String> containedKeys = changedContentIndex.getContainedUniformPaths(keys);
			keys.stream().filter(Predicate.not(containedKeys::contains))
					.map(UniformPathCompatibilityUtil::convert).forEach(toBeDeleted::add);
		}

		return toBeDeleted;
	}
}
