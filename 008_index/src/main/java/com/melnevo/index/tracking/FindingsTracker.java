/*
 * Tracks findings of one analysis commit against the findings of its parent revisions. It collects
 * the findings that the plain and derived findings deltas added or changed, loads the tracked
 * baseline findings for every affected path, and hands both to a tracking algorithm that pairs
 * baseline findings with changed ones. execute drives the run, and init must come first because it
 * fills the per-partition key maps and the tracking-group lookup that most helpers read. Matched
 * findings keep the baseline id and birth commit, unmatched changed findings get ids from
 * FindingIdManager, and unmatched baseline findings receive the scheduling commit as death commit.
 * Results are written to the tracked findings indexes by path and by id, the churn list and count
 * indexes and the metrics index.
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
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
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
import com.melnevo.index.resource.CodeScopesMappingIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.tracking.algorithm.FindingsTrackingAlgorithm;
import com.melnevo.index.tracking.algorithm.FindingsTrackingResult;
import com.melnevo.index.tracking.algorithm.TrackedElement;
import com.melnevo.index.tracking.algorithm.TrackedFindingWithContext;
import com.melnevo.index.tracking.index.BranchAgnosticFindingIdIndex;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import org.jspecify.annotations.Nullable;

/**
 * Analysis step for finding tracking of all index findings.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class FindingsTracker extends ChangeProcessorAnalysisStep {

    // Used to report duplicate finding ids, skipped branch tracking and matches across tracking
    // groups; none of these reports stops the run.
    private static final Logger LOGGER = LogManager.getLogger();

    // Number of deleted paths sent to the content index in one query by determineDeletedKeys; for
    // example, 12000 deleted paths are checked in three queries of 5000, 5000 and 2000 paths.
    private static final int DETERMINE_DELETED_KEYS_CHUNK_SIZE = 5000;

    /**
     * Index of the simplified element histories.
     */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private ElementHistoryIndex historyIndex;

    /**
     * Lists of added, deleted and unchanged findings for each commit.
     */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private FindingChurnListIndex findingChurnListIndex;

    /**
     * Counts of added, deleted and unchanged findings for each commit.
     */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private FindingChurnCountIndex findingChurnCountIndex;

    /**
     * Information about code changes for each file in each commit. This index is used to match finding changes to
     * changed code locations.
     */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private CodeChangeIndex codeChangeIndex;

    /**
     * All file paths that were changed in the current revision.
     */
    @DeltaSource(CodeChangeIndex.class)
    private KeyDelta codeChangeDelta;

    /**
     * Index of options configured for the project.
     */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private ProjectOptionIndex projectOptionIndex;

    // Looked up for the scheduling commit to tell merge and fork commits apart, which decides how
    // blacklist entries are transferred and whether findings in changed code are collected for the
    // churn list.
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private CommitDescriptorIndex commitDescriptorIndex;

    // Supplies the default branch name that init hands to the id manager before any ids are
    // determined.
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private MetaIndex projectMetaIndex;

    /**
     * Index for persisting metrics.
     */
    @IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "metrics")
    private MetricsIndex metricsIndex;

    /**
     * Index that maps uniform path to code scope.
     */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private CodeScopesMappingIndex codeScopesMappingIndex;

    /**
     * Index containing the plain findings.
     */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private FindingsIndex plainFindingsIndex;

    /**
     * Index containing the derived findings.
     */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private DerivedFindingsIndex derivedFindingsIndex;

    /**
     * Delta data for {@link #plainFindingsIndex}
     */
    @DeltaSource(FindingsIndex.class)
    private KeyDelta plainFindingsDelta;

    /**
     * Delta data for {@link #derivedFindingsIndex}
     */
    @DeltaSource(DerivedFindingsIndex.class)
    private KeyDelta derivedFindingsDelta;

    /**
     * All added uniform paths by the changes to all provided finding indexes.
     */
    private ListMap<String, UniformPath> allAddedFindingsKeysByPartition;

    /**
     * All deleted uniform paths by the changes to all provided finding indexes.
     */
    private ListMap<String, UniformPath> allDeletedFindingsKeysByPartition;

    /**
     * Index containing all findings including tracking information.
     */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private TrackedFindingsIndex trackedFindingsIndex;

    /**
     * Tracked findings indexes of all parent revisions of {@link #getSchedulingCommit()}.
     */
    @IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
    private List<TrackedFindingsIndex> previousTrackedFindingsIndexes;

    // Tracked findings of the current revision keyed by finding id; the id manager reads it,
    // fetchBaselineFindingsForBranch uses it to see which parent findings are still alive, and
    // persistFindingsInFindingsByIdIndex rewrites it.
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private TrackedFindingsByIdIndex trackedFindingsByIdIndex;

    // By-id indexes of the parents, in the same order as previousTrackedFindingsIndexes;
    // trackFindingsRemovedInBranch reads only the entries from the second parent onward.
    @IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
    private List<TrackedFindingsByIdIndex> previousTrackedFindingsByIdIndexes;

    // Receives every finding id that is written to the by-id index during a run.
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private BranchAgnosticFindingIdIndex globalFindingIdIndex;

    /**
     * Index containing the content of all files in the current revision.
     */
    @IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
    private TokenElementIndex changedContentIndex;

    /**
     * Index containing the content of files in the parent revisions.
     */
    @IndexAccess.Named(mode = EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY, name = "content")
    private List<TokenElementIndex> baselineContentIndexes;

    // Partition groups from the project option, filled by init; each inner set names partitions
    // whose findings are treated as one partition during tracking.
    private Set<Set<String>> partitionTrackingGroups;

    // Maps each grouped partition to a generated group name; partitions in no group have no entry,
    // so lookups fall back to the partition name itself through getOrDefault.
    private final Map<String, String> trackingGroupNameByPartition = new HashMap<>();

    /**
     * Index of blacklisted findings.
     */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private FindingBlacklistIndex blacklistIndex;

    // Hands out temporary and final finding ids, transfers blacklist entries and persists finding
    // characteristics; it needs the default branch from init before determineIds is called.
    @StepParameterObject
    private final FindingIdManager idManager = new FindingIdManager();

    /**
     * Sets up some internal information.
     */
    private void init() throws StorageException {
        // The id manager must know the default branch before any ids are determined later in the
        // run.
        idManager.init(this.projectMetaIndex.getDefaultBranchName());
        // Added or changed keys of both findings indexes are merged into one partition-to-paths
        // map, so later steps do not care which of the two indexes produced a change.
        allAddedFindingsKeysByPartition = unionFindingIndexKeys(plainFindingsDelta.getAddedOrChangedKeys(),
                derivedFindingsDelta.getAddedOrChangedKeys());
        allDeletedFindingsKeysByPartition = unionFindingIndexKeys(plainFindingsDelta.getDeletedKeys(),
                derivedFindingsDelta.getDeletedKeys());

        ProjectOptionRegistry projectOptionRegistry = ProjectOptionRegistry.getInstance();
        // The registry returns a generic option object, which is cast to
        // PartitionTrackingGroupsOption; its groups feed the partition lookup built just below.
        partitionTrackingGroups = ((PartitionTrackingGroupsOption) projectOptionRegistry.getOption("<p>",
                "partition.tracking-groups", null, PartitionTrackingGroupsOption.class, this.projectOptionIndex))
                .getPartitionTrackingGroups();

        // Each group gets a number from its position in the iteration; for groups {a, b} then {c},
        // partitions a and b map to group 0 and c maps to group 1. A partition listed in two
        // groups keeps the name of the group visited last, because put overwrites.
        int groupCount = 0;
        for (Set<String> partitionTrackingGroup : partitionTrackingGroups) {
            for (String group : partitionTrackingGroup) {
                trackingGroupNameByPartition.put(group, "partition-tracking-group-" + groupCount);
            }
            groupCount++;
        }
    }

    /** Get all uniform paths that have been added/modified/deleted by the changes to all provided finding indexes. */
    private ListMap<String, UniformPath> unionFindingIndexKeys(List<StorageKey> findingIndexKeys,
                                                               List<StorageKey> derivedFindingIndexKeys)
            throws StorageException {
        // Each raw storage key is decoded by the index it came from into a partition and a path;
        // plain keys are added first and derived keys after them, both under their partition.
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

    @Override
    public void execute() throws StorageException, ExecutionException, InterruptedException {
        // Fills the partition key maps and the tracking-group lookup that every following step
        // reads, so it has to run before anything else.
        init();

        // Changed findings are fresh tracked findings with temporary ids, built for every path
        // that had findings added or changed in either index.
        SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath = createChangedFindingsForUniformPathMap();
        // The baseline covers every path with a code change and every path with added or deleted
        // findings keys, read from the tracked findings index.
        SetMap<UniformPath, TrackedFinding> baselineFindingsForUniformPath = fetchBaselineFindingsForUniformPath();
        // Baseline findings whose partition, and every partition of its tracking group, had no
        // added or deleted key at that path count as unchanged and are kept as they are.
        SetMap<UniformPath, TrackedFinding> unchangedFindingsForUniformPath =
                filterUnchangedPartitionsForUniformPath(baselineFindingsForUniformPath);

        // Unchanged findings of ungrouped partitions leave the baseline before tracking, so the
        // algorithm cannot match them; unchanged findings of grouped partitions stay in and remain
        // candidates for matching.
        removeUnchangedBaselineFindingsNoPartitionGroup(baselineFindingsForUniformPath, unchangedFindingsForUniformPath);

        Collection<TrackedFinding> baselineFindings = baselineFindingsForUniformPath.getValues();
        Collection<TrackedFinding> changedFindings = changedFindingsForUniformPath.getValues();

        // Slot 0 holds the baseline read from the tracked findings index; each parent from the
        // second one onward adds a filtered list, so a commit with a single parent yields a
        // one-element list.
        List<Collection<TrackedFinding>> baselineFindingsByBranch =
                getBaselineFindingsByBranch(changedFindingsForUniformPath, baselineFindings);

        FindingsTrackingAlgorithm trackingAlgorithm = createTrackingAlgorithm();

        getProfilingMonitor().startProfiling("tracking");
        // The result pairs each matched baseline finding with its changed finding, together with
        // the branch slot it came from, and also returns the elements that changed.
        FindingsTrackingResult trackingResult = trackingAlgorithm.performTracking(baselineFindingsByBranch,
                changedFindings, getParallelTaskExecutor());
        PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackedWithContext = trackingResult.trackingResult();
        getProfilingMonitor().stopProfiling("tracking");
        // Drops the context but keeps the pair order, which removeDuplicateIds relies on when it
        // keeps the first pair per baseline id.
        PairList<TrackedFinding, TrackedFinding> tracked = trackedWithContext.map(TrackedFindingWithContext::getFinding,
                TrackedFindingWithContext::getFinding);

        // A baseline finding matched more than once keeps only its first pair; the changed
        // findings of the dropped pairs stay unmatched and later count as added findings.
        tracked = removeDuplicateIds(tracked);
        // The baseline objects now carry the current location, message, assessment and properties,
        // so later users of those objects, such as the findings-in-changed-code list of the churn
        // list, see the current values.
        synchronizeLocationAndTimestamp(tracked);

        // Remove the unchanged findings from the baseline findings
        for (UniformPath uniformPath : unchangedFindingsForUniformPath.getKeys()) {
            // Grouped-partition unchanged findings, which stayed in the baseline during tracking,
            // are now dropped from the per-path baseline sets as well.
            baselineFindingsForUniformPath.getCollectionOrEmpty(uniformPath)
                    .removeAll(unchangedFindingsForUniformPath.getCollectionOrEmpty(uniformPath));
        }

        // Added findings are changed findings without a match, removed findings are baseline
        // findings without a match, and the context list tells which matches came from a non-first
        // parent.
        FindingChurnList churnList = createChurnList(tracked, trackedWithContext.getFirstList(), unchangedFindingsForUniformPath.getValues(),
                changedFindings, baselineFindings);

        updateIdsAndPersistTrackedFindings(changedFindingsForUniformPath, unchangedFindingsForUniformPath, trackingAlgorithm,
                tracked, churnList, trackingResult.changedElements());
    }

    private void updateIdsAndPersistTrackedFindings(SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath,
                                                    SetMap<UniformPath, TrackedFinding> unchangedFindingsForUniformPath,
                                                    FindingsTrackingAlgorithm trackingAlgorithm, PairList<TrackedFinding,
            TrackedFinding> tracked, FindingChurnList churnList, Map<String, TrackedElement> changedElements)
            throws StorageException, ExecutionException, InterruptedException {
        // Ids of all matched baseline findings, passed to determineIds together with the added
        // findings and the changed elements.
        Set<String> trackedBaselineIds = CollectionUtils.mapToSet(tracked.getFirstList(), TrackedFinding::getId);

        getProfilingMonitor().startProfiling("determine-ids");
        // Maps temporary ids of added findings to the ids they will be stored under.
        Map<String, String> idMap = idManager.determineIds(churnList.getAddedFindings(),
                churnList.getFindingsAddedInBranch(), changedElements, getSchedulingCommit(), trackedFindingsByIdIndex,
                getProjectId(), trackedBaselineIds);
        getProfilingMonitor().stopProfiling("determine-ids");

        // Each matched changed finding's temporary id maps to its baseline finding's id unless
        // determineIds already chose an id for it, since putIfAbsent leaves existing entries; for
        // example, temporary t7 matched to baseline F12 adds t7 to F12.
        tracked.forEach((baselineFinding, changedFinding) -> idMap.putIfAbsent(changedFinding.getId(),
                baselineFinding.getId()));

        // Runs after the map is complete, so the blacklist transfer sees the final ids of both
        // added and matched findings.
        transferFlaggingInformationToBranch(idMap);

        Function<TrackedFinding, TrackedFinding> idUpdater = getIdUpdater(idMap);
        // Only the added findings are renamed in the rebuilt churn list; the other lists already
        // hold baseline findings with their stored ids.
        churnList = new FindingChurnList(getSchedulingCommit(), CollectionUtils.map(churnList.getAddedFindings(),
                idUpdater), churnList.getFindingsInChangedCode(), churnList.getRemovedFindings(),
                churnList.getFindingsAddedInBranch(), churnList.getFindingsRemovedInBranch());
        // Keyed by final id, so it can be looked up after the changed findings have been renamed
        // below.
        Map<String, TrackedFinding> baselineFindingForChangedId = createBaselineFindingForChangedIdMap(tracked, idMap);

        // In each path set, findings with an entry in the id map are removed and put back as
        // renamed copies; removing first keeps the old temporary-id objects out of the set.
        for (UniformPath key : changedFindingsForUniformPath.getKeys()) {
            Set<TrackedFinding> findingsForUniformPath =
                    changedFindingsForUniformPath.getCollectionOrEmpty(key);
            List<TrackedFinding> findingsToUpdate = CollectionUtils.filter(findingsForUniformPath,
                            finding -> idMap.containsKey(finding.getId()));
            CollectionUtils.removeAll(findingsForUniformPath, findingsToUpdate);
            findingsForUniformPath.addAll(CollectionUtils.map(findingsToUpdate, idUpdater));
        }

        // Replaces every matched finding by a copy that carries its baseline's id and birth
        // commit.
        SetMap<UniformPath, TrackedFinding> updatedChangedFindingsForUniformPath =
                integrateTrackingInformation(changedFindingsForUniformPath, baselineFindingForChangedId);

        getProfilingMonitor().startProfiling("persist");
        // The final ids of matched findings are first removed from the by-id index and then
        // written again with the updated findings.
        persistResults(baselineFindingForChangedId.keySet(), churnList, updatedChangedFindingsForUniformPath,
                unchangedFindingsForUniformPath, trackingAlgorithm);
        getProfilingMonitor().stopProfiling("persist");
    }

    private void transferFlaggingInformationToBranch(Map<String, String> idMap) throws StorageException {
        // Fork and merge commits transfer all cross-branch blacklist entries for the final ids;
        // other commits transfer only where needed, using each id once through the set.
        if (FindingsTracker.isForkOrMergeCommit(commitDescriptorIndex.getCommit(getSchedulingCommit()))) {
            idManager.transferAllCrossBranchBlacklist(blacklistIndex, trackedFindingsByIdIndex,
                    getSchedulingCommit().getTimestamp(), new HashSet<>(idMap.values()));
        } else {
            idManager.transferBlacklistIfNeeded(new ArrayList<>(new HashSet<>(idMap.values())), blacklistIndex,
                    getSchedulingCommit().getTimestamp());
        }
    }

    // A missing descriptor counts as neither merge nor fork.
    private static boolean isForkOrMergeCommit(@Nullable ParentedCommitDescriptor commitDescriptor) {
        return commitDescriptor !=null && (commitDescriptor.isMergeCommit() || commitDescriptor.isForkCommit());
    }

    private static PairList<TrackedFinding, TrackedFinding> removeDuplicateIds(
            PairList<TrackedFinding, TrackedFinding> trackedFindings) {
        // HashSet.add returns false for an id already seen, so the stream keeps the first pair per
        // baseline id; for example (A, x), (B, y), (A, z) becomes (A, x), (B, y).
        Set<String> idsInUse = new HashSet<>();
        return trackedFindings.stream().filter(findingsPair -> idsInUse.add(findingsPair.getFirst().getId()))
                .collect(PairList.toPairList());
    }

    private List<Collection<TrackedFinding>> getBaselineFindingsByBranch(SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath,
                                                                         Collection<TrackedFinding> baselineFindings)
            throws StorageException {
        List<Collection<TrackedFinding>> baselineFindingsByBranch = new ArrayList<>();
        baselineFindingsByBranch.add(baselineFindings);
        // Starts at 1 because slot 0 is the baseline already passed in; each further parent's
        // index yields one list.
        for (int branchIndex = 1; branchIndex < previousTrackedFindingsIndexes.size(); branchIndex++) {
            List<TrackedFinding> filteredBaselineFindingsForBranch =
                    fetchBaselineFindingsForBranch(changedFindingsForUniformPath, previousTrackedFindingsIndexes.get(branchIndex),
                            baselineFindings);
            baselineFindingsByBranch.add(filteredBaselineFindingsForBranch);
        }
        return baselineFindingsByBranch;
    }

    private List<TrackedFinding> fetchBaselineFindingsForBranch(SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath,
                                                                TrackedFindingsIndex trackedFindingsIndexOnBranch,
                                                                Collection<TrackedFinding> baselineFindings)
            throws StorageException {
        // Only the findings of the uniform paths with changed findings are loaded from the branch
        List<UniformPath> affectedUniformPaths = new ArrayList<>(changedFindingsForUniformPath.getKeys());
        // The index returns one list per path in the given order, with null where a path has no
        // entry; nulls are skipped before flattening.
        List<List<TrackedFinding>> parentFindingsLists =
                trackedFindingsIndexOnBranch.getFindings(affectedUniformPaths);
        List<TrackedFinding> parentFindings =
                parentFindingsLists.stream().filter(Objects::nonNull).flatMap(Collection::stream)
                        .collect(Collectors.toList());

        // Parent findings that are still alive on the main branch and not part of the baseline are dropped
        List<TrackedFinding> findingsOnMainBranch = trackedFindingsByIdIndex.getFindings(
                CollectionUtils.map(parentFindings, TrackedFinding::getId));
        // Baseline findings must stay in the branch list, so they are exempt from the liveness
        // filter below.
        Set<TrackedFinding> excluded = new HashSet<>(baselineFindings);
        // A parent finding is dropped when the current by-id index still holds it without a death
        // commit and it is not part of the baseline; null lookups are ignored.
        Set<TrackedFinding> findingsLiveOnMainBranch = findingsOnMainBranch.stream().filter(finding -> finding != null &&
                        finding.getDeathCommit() == null && !excluded.contains(finding))
                .collect(Collectors.toSet());
        parentFindings.removeIf(findingsLiveOnMainBranch::contains);
        return parentFindings;
    }

    private void removeUnchangedBaselineFindingsNoPartitionGroup(
            SetMap<UniformPath, TrackedFinding> baselineFindingsForUniformPath, SetMap<UniformPath,
            TrackedFinding> unchangedFindingsForUniformPath) {
        // All partitions that belong to any tracking group, flattened into one set.
        Set<String> groupedPartitions =
                partitionTrackingGroups.stream().flatMap(Collection::stream).collect(Collectors.toSet());

        for (UniformPath uniformPath : unchangedFindingsForUniformPath.getKeys()) {
            // Only unchanged findings of partitions outside every group are removed from the
            // path's baseline set; the rest stay available to the tracking algorithm.
            List<TrackedFinding> findingsToBeRemoved = CollectionUtils.filter(
                    unchangedFindingsForUniformPath.getCollectionOrEmpty(uniformPath),
                    finding -> !groupedPartitions.contains(finding.getFindingIndexPartition()));
            CollectionUtils.removeAll(baselineFindingsForUniformPath.getCollectionOrEmpty(uniformPath),
                    findingsToBeRemoved);
        }
    }

    // Builds the renaming function once so it can be mapped over lists and sets alike.
    private static Function<TrackedFinding, TrackedFinding> getIdUpdater(Map<String, String> idMap) {
        return oldFinding -> updateId(idMap, oldFinding);
    }

    private static TrackedFinding updateId(Map<String, String> idMap, TrackedFinding oldFinding) {
        // A finding without an entry is returned as the same object; one with an entry becomes a
        // new copy, so for map t7 to F12 a finding t7 becomes an F12 copy and F3 stays untouched.
        String newId = idMap.get(oldFinding.getId());
        if (newId == null) {
            return oldFinding;
        } else {
            return TrackedFinding.Builder.from(oldFinding).withId(newId).build();
        }
    }

    private static List<TrackedFinding> findingsDifference(Collection<TrackedFinding> baseFindings,
                                                           Collection<TrackedFinding> findingsToRemove) {
        // Compares by id, not by object, so every base finding sharing an id with any removed
        // finding is dropped, duplicates included.
        Set<String> idsToRemove = new HashSet<>(CollectionUtils.map(findingsToRemove, TrackedFinding::getId));
        return CollectionUtils.filter(baseFindings, finding -> !idsToRemove.contains(finding.getId()));
    }

    private FindingsTrackingAlgorithm createTrackingAlgorithm() {
        // The tracking-group names let the algorithm treat grouped partitions as one; content
        // indexes of the current and parent revisions and the element history give it the code to
        // compare.
        return FindingsTrackingAlgorithm.createTrackingAlgorithm(
                getSchedulingCommit(),
                trackingGroupNameByPartition,
                changedContentIndex,
                baselineContentIndexes,
                historyIndex, getProfilingMonitor(), getProjectId());
    }

    /** Collect the finding index findings from both indexes which are related to the respective uniform path. */
    private SetMap<UniformPath, TrackedFinding> createChangedFindingsForUniformPathMap() throws StorageException {
        // The plain pass gets no grouped map because plain findings are themselves the origins
        // that derived findings attach to.
        SetMap<UniformPath, TrackedFinding> changedPlainFindings =
                computeChangedFindingsForUniformPath(plainFindingsIndex, plainFindingsDelta,
                        null);

        // Group added plain findings by grouping keys, so we can look for derived findings with matching grouping keys
        Map<String, List<TrackedFinding>> groupedPlainFindings =
                changedPlainFindings.getValues().stream().collect(Collectors.groupingBy(this::makeGroupingKey,
                        Collectors.toList()));

        // Create changed derived findings for uniform path and attach their locations as siblings to matching plain
        // findings
        SetMap<UniformPath, TrackedFinding> changedDerivedFindings =
                computeChangedFindingsForUniformPath(derivedFindingsIndex, derivedFindingsDelta,
                        groupedPlainFindings);

        // Combines the plain and derived results into one path-to-findings map.
        return new SetMap<>(changedPlainFindings, changedDerivedFindings);
    }

    /** Collect baseline findings for all necessary uniform paths from the finding indexes. */
    private SetMap<UniformPath, TrackedFinding> fetchBaselineFindingsForUniformPath() throws StorageException {
        // Code change keys arrive as strings and are converted to paths to match the findings
        // keys.
        Set<UniformPath> codeChangePaths =
                CollectionUtils.mapToSet(codeChangeDelta.getAddedOrChangedKeysAsStrings(),
                        UniformPathCompatibilityUtil::convert);
        // The union removes paths that appear in more than one source, so each path is loaded
        // once.
        List<UniformPath> allUniformPaths = new ArrayList<>(
                CollectionUtils.unionSet(codeChangePaths, allAddedFindingsKeysByPartition.getValues(),
                        allDeletedFindingsKeysByPartition.getValues()));

        // Loads the stored tracked findings for every collected path from the current tracked
        // findings index.
        return FindingsCountMetricUtils.createPathToFindingsMap(trackedFindingsIndex, allUniformPaths);
    }

    /**
     * Returns the findings whose partition (or a partition of the same tracking group) has not been changed by
     * {@link #allAddedFindingsKeysByPartition} and {@link #allDeletedFindingsKeysByPartition}.
     */
    private SetMap<UniformPath, TrackedFinding> filterUnchangedPartitionsForUniformPath(
            SetMap<UniformPath, TrackedFinding> findingsForUniformPath) {
        // Works on a copy so the added-keys map itself stays untouched while the deleted keys are
        // merged in.
        ListMap<String, UniformPath> uniformPathsForPartitionList = new ListMap<>(allAddedFindingsKeysByPartition);
        uniformPathsForPartitionList.addAll(allDeletedFindingsKeysByPartition);

        SetMap<UniformPath, String> changedPartitionsForUniformPath = new SetMap<>();
        // Every path changed in a partition is marked changed for the partition's whole group;
        // with group {a, b}, a key for path P in a marks P changed for a and b, so a finding at P
        // in c still counts as unchanged.
        for (String partition : uniformPathsForPartitionList.getKeys()) {
            Collection<String> partitionsFromSameGroup = getPartitionsFromSameTrackingGroup(partition);
            List<UniformPath> uniformPaths = uniformPathsForPartitionList.getCollectionOrEmpty(partition);
            for (UniformPath uniformPath : uniformPaths) {
                changedPartitionsForUniformPath.addAll(uniformPath, partitionsFromSameGroup);
            }
        }

        // Identity sets keep equal but distinct finding objects apart, so later removals match the
        // exact objects taken from the baseline.
        SetMap<UniformPath, TrackedFinding> findingsInUnchangedPartitionsForUniformPath = new SetMap<>(
                SetMap.ESetFactory.IDENTITY_HASHSET);
        for (UniformPath uniformPath : findingsForUniformPath.getKeys()) {
            Set<TrackedFinding> baselineFindings = findingsForUniformPath.getCollection(uniformPath);
            // Paths whose collection is missing are skipped.
            if (baselineFindings == null) {
                continue;
            }
            // A finding counts as unchanged only if its own partition is not among the changed
            // partitions recorded for its path.
            List<TrackedFinding> findingsInUnchangedPartitions =
                    CollectionUtils.filter(baselineFindings,
                    finding -> !changedPartitionsForUniformPath.getCollectionOrEmpty(uniformPath).contains(finding.getFindingIndexPartition()));
            findingsInUnchangedPartitionsForUniformPath.addAll(uniformPath, findingsInUnchangedPartitions);
        }

        return findingsInUnchangedPartitionsForUniformPath;
    }

    private Collection<String> getPartitionsFromSameTrackingGroup(String partition) {
        Set<String> partitionsInGroup = new HashSet<>();
        partitionsInGroup.add(partition);
        // A partition outside every group forms a group of one and is returned alone.
        String trackingGroupName = trackingGroupNameByPartition.get(partition);

        if (trackingGroupName == null) {
            return partitionsInGroup;
        }
        // Scans the whole mapping for partitions with the same group name, so the cost grows with
        // the number of grouped partitions.
        for (Map.Entry<String, String> entry : trackingGroupNameByPartition.entrySet()) {
            if (trackingGroupName.equals(entry.getValue())) {
                partitionsInGroup.add(entry.getKey());
            }
        }

        return partitionsInGroup;
    }

    /**
     * In addition to creating the churn list, this method also registers all removed findings for deletion by setting
     * their death commit to the scheduling commit.
     */
    private FindingChurnList createChurnList(PairList<TrackedFinding, TrackedFinding> trackedFindings,
                                             UnmodifiableList<TrackedFindingWithContext> trackedFindingsWithContext,
                                             Collection<TrackedFinding> unchangedFindings,
                                             Collection<TrackedFinding> findings,
                                             Collection<TrackedFinding> baseFindings) throws StorageException {
        CommitDescriptor schedulingCommit = getSchedulingCommit();
        FindingChurnList churnList = new FindingChurnList(schedulingCommit);
        // Added findings are changed findings that no pair claims; removed findings are baseline
        // findings that no pair claims, both compared by id.
        churnList.addAddedFindings(findingsDifference(findings, trackedFindings.getSecondList()));
        churnList.addRemovedFindings(findingsDifference(baseFindings, trackedFindings.getFirstList()));

        // Picks the baseline side of every match whose branch slot is above 0, that is a match
        // against a parent other than the first; this uses the list from before duplicate removal.
        List<TrackedFinding> findingsAddedInBranch =
                CollectionUtils.filterAndMap(trackedFindingsWithContext,
                        findingWithContext -> findingWithContext.getBranchIndex() > 0,
                        TrackedFindingWithContext::getFinding);
        churnList.addFindingsAddedInBranch(findingsAddedInBranch);

        ParentedCommitDescriptor commit = commitDescriptorIndex.getCommit(schedulingCommit);
        // Skipped for merge commits and for commits without a descriptor; otherwise matched
        // baseline findings and unchanged findings are both reduced to those in changed code.
        if (commit != null && !commit.isMergeCommit()) {
            churnList.addFindingsInChangedCode(codeChangeIndex.reduceToFindingsInChangedCode(trackedFindings.getFirstList(),
                    schedulingCommit.getTimestamp()));
            churnList.addFindingsInChangedCode(codeChangeIndex.reduceToFindingsInChangedCode(unchangedFindings,
                    schedulingCommit.getTimestamp()));
        }

        // Pairs findings removed here with their counterparts in the other parents and registers
        // them in the churn list.
        trackFindingsRemovedInBranch(churnList);

        // Every removed finding is marked dead at the scheduling commit, which is what removes it
        // on persisting.
        churnList.getRemovedFindings().forEach(finding -> finding.setDeathCommit(schedulingCommit));
        return churnList;
    }

    /**
     * Copies location, analysis timestamp, message, assessment and properties of each changed finding to its baseline
     * finding.
     */
    private static void synchronizeLocationAndTimestamp(PairList<TrackedFinding, TrackedFinding> trackedFindings) {
        // Each pair is (baseline, changed); the baseline object is updated in place with the
        // changed finding's current values.
        trackedFindings.forEach((baselineFinding, changedFinding) -> {
            baselineFinding.setLocation(changedFinding.getLocation());
            baselineFinding.setAnalysisTimestamp(changedFinding.getAnalysisTimestamp());
            baselineFinding.setMessage(changedFinding.getMessage());
            baselineFinding.setAssessment(changedFinding.getAssessment());
            baselineFinding.setProperties(changedFinding.getProperties());
        });
    }

    /**
     * Create a map of changed findings id's to baseline findings. The tracked finding's id, i.e. changed finding's id,
     * is updated into the stable finding id that matches its baseline finding.
     */
    private static Map<String, TrackedFinding> createBaselineFindingForChangedIdMap(
            PairList<TrackedFinding, TrackedFinding> tracked,
            Map<String, String> idMap) {
        // The key is the changed finding's final id, falling back to its own id; Collectors.toMap
        // throws IllegalStateException if two pairs give the same key.
        return tracked.stream().collect(Collectors.toMap(pair -> {
            String oldId = pair.getSecond().getId();
            return idMap.getOrDefault(oldId, oldId);
        }, ImmutablePair::getFirst));
    }

    /** Compute a mapping between any removed finding in the merge commit and the correct finding in the overwritten
     *  branch. */
    private void trackFindingsRemovedInBranch(FindingChurnList churnList) throws StorageException {
        PairList<TrackedFinding, TrackedFinding> tracked = new PairList<>();
        // Runs once for each parent from the second onward, reading the removed findings of the
        // churn list each time.
        for (int branchIndex = 1; branchIndex < previousTrackedFindingsIndexes.size(); branchIndex++) {
            Collection<TrackedFinding> removedFindings = churnList.getRemovedFindings();
            List<String> removedIds =
                    CollectionUtils.map(removedFindings, TrackedFinding::getId);

            // A set smaller than the list means repeated ids; for example ids a, b, a give a set
            // of 2 against a list of 3, and that parent is skipped.
            if (new HashSet<>(removedIds).size() < removedIds.size()) {
                LOGGER.error("Had duplicate removed finding IDs! Will skip tracking of findings removed in this " +
                        "branch.");
                Set<String> duplicates = CollectionUtils.getDuplicates(removedIds);
                for (TrackedFinding finding : CollectionUtils.filter(removedFindings,
                        removedFinding -> duplicates.contains(removedFinding.getId()))) {
                    LOGGER.error("Duplicate: " + finding);
                }
            } else {
                // Looks the removed ids up in this parent's by-id index; ids that parent does not
                // know yield null and are dropped.
                List<TrackedFinding> allPreviousFindings =
                        CollectionUtils.filterNullEntries(previousTrackedFindingsByIdIndexes.get(branchIndex)
                                .getFindings(removedIds));
                PairList<TrackedFinding, TrackedFinding> findingsRemovedInBranch =
                        correlateRemovedFindingsById(allPreviousFindings, removedFindings);
                tracked.addAll(findingsRemovedInBranch);
                churnList.registerFindingsRemovedInBranch(findingsRemovedInBranch);
            }
        }

        // The branch-side findings take over location, timestamp, message, assessment and
        // properties of the findings removed here.
        synchronizeLocationAndTimestamp(tracked);
    }

    private static PairList<TrackedFinding, TrackedFinding> correlateRemovedFindingsById(
            Collection<TrackedFinding> removedInBranch, Collection<TrackedFinding> removedInMerge) {
        // Keyed by id; the removed ids were checked for repeats, so each id is looked up once.
        Map<String, TrackedFinding> removedInBranchById =
                removedInBranch.stream().collect(Collectors.toMap(TrackedFinding::getId, Functions.identity()));
        PairList<TrackedFinding, TrackedFinding> result = new PairList<>();
        for (TrackedFinding removedInMergeFinding : removedInMerge) {
            TrackedFinding removedInBranchFinding = removedInBranchById.get(removedInMergeFinding.getId());
            // Only findings that the branch knows and has already marked dead are paired.
            if (removedInBranchFinding == null || removedInBranchFinding.getDeathCommit() == null) {
                continue;
            }
            // The finding removed here takes the branch's death commit and is paired as (branch
            // finding, finding removed here).
            removedInMergeFinding.setDeathCommit(removedInBranchFinding.getDeathCommit());
            result.add(removedInBranchFinding, removedInMergeFinding);
        }

        return result;
    }

    /**
     * Integrates the tracking information into the findings grouped by uniform path.
     *
     * @param changedFindingsForUniformPath The changed findings mapped by their uniform path.
     * @param baselineFindingForChangedId   maps findingChangedId->baselineFinding
     * @return a copy of the changed findings in which tracked findings are replaced by their updated versions.
     */
    private SetMap<UniformPath, TrackedFinding> integrateTrackingInformation(
            SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath,
            Map<String, TrackedFinding> baselineFindingForChangedId) throws StorageException {
        // Updates go into a copy, so removing and adding does not disturb the iteration over the
        // original sets.
        SetMap<UniformPath, TrackedFinding> updatedChangedFindingsForUniformPath = new SetMap<>(changedFindingsForUniformPath);

        Map<UniformPath, CodeScopeName> codeScopesMapping =
                codeScopesMappingIndex.getMappings(changedFindingsForUniformPath.getKeys());

        for (UniformPath uniformPath : changedFindingsForUniformPath.getKeys()) {
            Set<TrackedFinding> findingsList = changedFindingsForUniformPath.getCollectionOrEmpty(uniformPath);

            for (TrackedFinding changedFinding : findingsList) {
                // The lookup works because the changed findings were already renamed to their
                // final ids, which are this map's keys.
                if (baselineFindingForChangedId.containsKey(changedFinding.getId())) {
                    TrackedFinding baselineFinding = baselineFindingForChangedId.get(changedFinding.getId());

                    // A match between different tracking groups is reported and skipped, so the
                    // changed finding is kept without the baseline's birth commit.
                    if (partitionsAreInDifferentTrackingGroups(changedFinding.getFindingIndexPartition(),
                            baselineFinding.getFindingIndexPartition())) {
                        LOGGER.error("May only match findings from same tracking group in finding index");
                        continue;
                    }

                    CodeScopeName codeScopeName =
                            codeScopesMapping.getOrDefault(uniformPath, CodeScopeName.DEFAULT);
                    // The new finding keeps the changed finding's content and partition but takes
                    // the baseline's id and birth commit, plus the code scope of its path.
                    TrackedFinding updatedFinding = new TrackedFinding(changedFinding, baselineFinding.getId(),
                            baselineFinding.getBirthCommit(), changedFinding.getFindingIndexPartition(),
                            codeScopeName);
                    updatedChangedFindingsForUniformPath.remove(uniformPath, changedFinding);
                    updatedChangedFindingsForUniformPath.add(uniformPath, updatedFinding);
                }
            }
        }
        return updatedChangedFindingsForUniformPath;
    }

    private boolean partitionsAreInDifferentTrackingGroups(String partition1, String partition2) {
        // Ungrouped partitions stand for themselves; with a and b in group 0, a and b count as the
        // same group while a and c do not.
        String trackingGroup1 = trackingGroupNameByPartition.getOrDefault(partition1, partition1);
        String trackingGroup2 = trackingGroupNameByPartition.getOrDefault(partition2, partition2);
        return !trackingGroup1.equals(trackingGroup2);
    }

    /**
     * Loads the findings of the given finding index for all uniform paths in {@link #allAddedFindingsKeysByPartition}
     * and converts them into tracked findings grouped by uniform path.
     *
     * @param findingsIndex               Plain or derived findings index.
     * @param findingsDelta               Delta of the given findings index.
     * @param groupedPlainFindings        The plain findings that were added during this run grouped by their partition,
     *                                    typeid and location for adding sibling locations. Can be {@code null} when
     *                                    fetching added plain findings.
     * @return A set map with findings for each uniform path that can also have an empty set as findings.
     */
    private SetMap<UniformPath, TrackedFinding> computeChangedFindingsForUniformPath(FindingsIndexBase findingsIndex,
                                                                                     KeyDelta findingsDelta,
                                                                                     Map<String, List<TrackedFinding>> groupedPlainFindings)
            throws StorageException {
        // Identity sets keep every converted finding object, even ones that compare equal.
        SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath =
                new SetMap<>(SetMap.ESetFactory.IDENTITY_HASHSET);

        // An empty delta for this index yields an empty map and skips all index reads.
        if (findingsDelta.isEmpty()) {
            return changedFindingsForUniformPath;
        }

        // Both the plain and the derived pass read the paths of the merged added-keys map, not
        // only those of their own delta.
        Map<UniformPath, CodeScopeName> codeScopeMappings =
                codeScopesMappingIndex.getMappings(allAddedFindingsKeysByPartition.getValues());

        for (String partition : allAddedFindingsKeysByPartition.getKeys()) {
            List<UniformPath> uniformPaths =
                    allAddedFindingsKeysByPartition.getCollectionOrEmpty(partition);
            // Results are aligned with the path list by position, so entry i belongs to path i.
            List<ArrayList<IndexFinding>> changedIndexFindingsForUniformPath =
                    findingsIndex.getFindingsForUniformPath(partition, uniformPaths);

            for (int i = 0; i < changedIndexFindingsForUniformPath.size(); i++) {
                UniformPath path = uniformPaths.get(i);
                List<IndexFinding> changedIndexFindings = changedIndexFindingsForUniformPath.get(i);

                // A null entry leaves the path out, while an empty list still registers the path
                // with no findings, so it is stored with an empty set later.
                if (changedIndexFindings == null) {
                    continue;
                } else if (changedIndexFindings.isEmpty()) {
                    changedFindingsForUniformPath.addAll(path, Collections.emptyList());
                } else {
                    Collection<TrackedFinding> changedTrackedFindings =
                            filterDuplicatesAndConvertToTrackedFindings(
                                    changedIndexFindings, partition,
                                    codeScopeMappings.getOrDefault(path, CodeScopeName.DEFAULT));
                    changedFindingsForUniformPath.addAll(path, changedTrackedFindings);

                    // Only the derived pass gets a grouped map, so only derived findings attach
                    // their locations to plain findings.
                    if (!CollectionUtils.isNullOrEmpty(groupedPlainFindings)) {
                        attachReverseSibling(groupedPlainFindings, changedTrackedFindings);
                    }
                }
            }
        }

        return changedFindingsForUniformPath;
    }

    /**
     * Adds the location of each given finding as sibling location to the plain (origin) findings that match by origin
     * partition, typeid and sibling location and whose normalized message is a suffix of the finding's normalized
     * message.
     */
    private static void attachReverseSibling(Map<String, List<TrackedFinding>> groupedPlainFindings,
                                             Collection<TrackedFinding> findings) {
        for (TrackedFinding finding : findings) {
            // Findings without a string origin partition or without sibling locations cannot point
            // to an origin and are skipped.
            Object originPartition = finding.getProperties().get("origin-partition");
            if (!(originPartition instanceof String) ||
                    finding.getSiblingLocations().isEmpty()) {
                continue;
            }

            // One key per sibling location, built from the origin partition value as stored, the
            // type id and the location text.
            List<String> groupingKeys = CollectionUtils.map(finding.getSiblingLocations(),
                    siblingLocation ->
                            makeGroupingKey((String) originPartition, finding.getTypeId(),
                                    siblingLocation.toString()));

            for (String groupingKey : groupingKeys) {
                if (!groupedPlainFindings.containsKey(groupingKey)) {
                    continue;
                }

                // An origin qualifies when the derived finding's normalized message ends with the
                // origin's; for example a derived message ending in an origin's whole message
                // matches, and the derived location is added to that origin.
                groupedPlainFindings.get(groupingKey).stream()
                        .filter(origin -> FindingDeltaUtils.getNormalizedFindingMessage(finding)
                                .endsWith(FindingDeltaUtils.getNormalizedFindingMessage(origin)))
                        .forEach(origin -> origin
                                .addSiblingLocation(finding.getLocation()));
            }
        }
    }

    /**
     * Creates a grouping partition, typeId and location String
     */
    private static String makeGroupingKey(String partition, String findingTypeId, String locationString) {
        // Joins the three parts with colons, for example partition p, type t and location L give
        // "p:t:L".
        return partition + ":" + findingTypeId + ":" + locationString;
    }

    /**
     * Creates a grouping partition, typeId and location String
     */
    private String makeGroupingKey(TrackedFinding finding) {
        String partition = finding.getFindingIndexPartition();
        // Grouped partitions use their group name, so findings of partitions in one group share
        // grouping keys.
        return makeGroupingKey(trackingGroupNameByPartition.getOrDefault(partition, partition),
                finding.getTypeId(), finding.getLocationString());
    }

    private Collection<TrackedFinding> filterDuplicatesAndConvertToTrackedFindings(
            Collection<? extends IndexFinding> indexFindings, String findingIndexPartition, CodeScopeName codeScope) {
        // Findings with the same key collapse to one entry, keyed by message, location
        // description, type id and external id.
        Map<String, TrackedFinding> trackedFindings = new HashMap<>();
        for (IndexFinding finding : indexFindings) {
            // Custom and derived findings with the same key are merged into one finding with sibling locations
            String findingKey =
                    finding.getMessage() + ":" + FindingIdManager.getFindingLocationDescription(finding) + ":" +
                            finding.getTypeId() + ":" + finding.getProperties().get("external-id");
            // For a custom or derived finding whose key is already present, its sibling locations
            // are added to the existing entry instead of creating a new one.
            if (isCustomOrDerivedFinding(finding) && trackedFindings.containsKey(findingKey)) {
                List<ElementLocation> siblingLocations = finding.getSiblingLocations();
                trackedFindings.get(findingKey).addSiblingLocations(siblingLocations);
            } else {
                // Any other finding gets a fresh temporary id and the scheduling commit as birth
                // commit; a later finding with an existing key replaces the earlier entry.
                trackedFindings.put(findingKey,
                        new TrackedFinding(finding, idManager.getNextTempId(), getSchedulingCommit(),
                                findingIndexPartition, codeScope));
            }
        }
        // The order of the returned values follows the HashMap and is not the input order.
        return trackedFindings.values();
    }

    private static boolean isCustomOrDerivedFinding(IndexFinding finding) {
        // Counts as custom or derived if the type id starts with the custom tool's readable name
        // and a slash, or the message starts with the fixed prefix.
        return finding.getTypeId().startsWith(EAnalysisTool.CUSTOM.getReadableName() + "/") ||
                finding.getMessage().startsWith("Generated code has: ");
    }

    /**
     * Persists all changes (additions, updates, deletions) in the tracked findings indexes, the finding churn indexes
     * and the metrics index.
     */
    private void persistResults(Collection<String> findingsIdsToDelete, FindingChurnList churnList,
                                SetMap<UniformPath, TrackedFinding> newOrUpdatedFindingsForUniformPath,
                                SetMap<UniformPath, TrackedFinding> unaffectedFindingsForUniformPath,
                                FindingsTrackingAlgorithm trackingAlgorithm) throws StorageException, ExecutionException,
            InterruptedException {
        // Only deleted paths that the current content index no longer holds are removed from the
        // tracked findings index.
        Set<UniformPath> deletedKeys = determineDeletedKeys();

        // the merged set of changed and unchanged is used to persist the metrics for all touched files
        SetMap<UniformPath, TrackedFinding> findingsToPersistForUniformPath =
                new SetMap<>(newOrUpdatedFindingsForUniformPath, unaffectedFindingsForUniformPath);

        // Deleted paths are removed before the per-path lists are written.
        persistFindingsInTrackedFindingsIndex(findingsToPersistForUniformPath, deletedKeys);
        // The by-id index gets the same findings plus every removed finding, so dead findings are
        // kept there with their death commit.
        persistFindingsInFindingsByIdIndex(findingsToPersistForUniformPath, findingsIdsToDelete, churnList);

        // The churn list and its counts are stored as one entry each for the scheduling commit.
        findingChurnListIndex.setEntry(churnList);
        findingChurnCountIndex.setEntry(new FindingChurnCount(churnList));

        // Metrics are computed from the persisted findings, skipping deleted paths and consulting
        // the blacklist index.
        FindingsCountMetricUtils.persistMetrics(metricsIndex, blacklistIndex, deletedKeys,
                findingsToPersistForUniformPath);

        // Elements are loaded for every persisted finding so the id manager can store their
        // characteristics.
        Map<String, TrackedElement> trackedElements =
                trackingAlgorithm.loadElements(findingsToPersistForUniformPath.getValues(), getParallelTaskExecutor());
        idManager.persistFindingsCharacteristics(findingsToPersistForUniformPath, trackedElements);
    }

    private void persistFindingsInFindingsByIdIndex(SetMap<UniformPath, TrackedFinding> findingsToPersistForUniformPath,
                                                    Collection<String> findingsToDelete,
                                                    FindingChurnList churnList) throws StorageException {
        // Matched ids are removed before the insert below, so their updated findings replace the
        // stored ones.
        trackedFindingsByIdIndex.removeFindings(findingsToDelete);
        // Keyed by id, so later sources win: a finding removed in a branch replaces a removed
        // finding with the same id, which replaces a persisted one.
        Map<String, TrackedFinding> idToFinding = new HashMap<>();
        findingsToPersistForUniformPath.getValues().forEach(finding -> idToFinding.put(finding.getId(), finding));
        churnList.getRemovedFindings().forEach(finding -> idToFinding.put(finding.getId(), finding));
        churnList.getFindingsRemovedInBranch().forEach(finding -> idToFinding.put(finding.getId(), finding));
        trackedFindingsByIdIndex.insertOrUpdateFindings(new ArrayList<>(idToFinding.values()));

        // Every id written to the by-id index is also added to the branch-agnostic id index.
        globalFindingIdIndex.addFindingIds(idToFinding.keySet());
    }

    private void persistFindingsInTrackedFindingsIndex(SetMap<UniformPath, TrackedFinding> findingsToPersist,
                                                       Set<UniformPath> deletedKeys) throws StorageException {
        // Only reports repeated ids; nothing is removed.
        findAndLogDuplicateFindingIds(findingsToPersist);

        // Deleted paths go first; setFindings then writes the list of each persisted path.
        trackedFindingsIndex.removeFindings(deletedKeys);
        PairList<UniformPath, List<TrackedFinding>> findingsToPersistForUniformPath =
                FindingsTracker.convertToPairList(findingsToPersist);
        trackedFindingsIndex.setFindings(findingsToPersistForUniformPath);
    }

    private static void findAndLogDuplicateFindingIds(SetMap<UniformPath, TrackedFinding> findingsToPersist) {
        for (UniformPath uniformPath : findingsToPersist.getKeys()) {
            Set<TrackedFinding> findings = findingsToPersist.getCollectionOrEmpty(uniformPath);

            // Counts findings per id within one path; only ids counted more than once are
            // reported.
            CounterSet<String> findingIdCount = new CounterSet<>();
            findings.forEach(finding -> findingIdCount.inc(finding.getId()));
            for (Pair<String, Integer> idAndCount : findingIdCount) {
                logDuplicateFindingIds(uniformPath, findings, idAndCount);
            }
        }
    }

    private static void logDuplicateFindingIds(UniformPath uniformPath, Set<TrackedFinding> findings,
                                               Pair<String, Integer> idAndCount) {
        // Lists every finding with the repeated id, one per line, in the warning.
        if (idAndCount.getSecond() > 1) {
            List<TrackedFinding> trackedFindings = CollectionUtils.filter(findings,
                    finding -> finding.getId().equals(idAndCount.getFirst()));
            LOGGER.warn("Finding ID {} occurs {} times in findings for {}:\n{}", idAndCount.getFirst(),
                    idAndCount.getSecond(), uniformPath, StringUtils.concat(trackedFindings, "\n"));
        }
    }

    private static PairList<UniformPath, List<TrackedFinding>> convertToPairList(
            SetMap<UniformPath, TrackedFinding> findingsToPersist) {
        PairList<UniformPath, List<TrackedFinding>> pairList = new PairList<>();
        for (UniformPath uniformPath : findingsToPersist.getKeys()) {
            Set<TrackedFinding> findings = findingsToPersist.getCollection(uniformPath);
            // Findings are sorted so each stored list has a fixed order independent of set
            // iteration.
            pairList.add(uniformPath, new ArrayList<>(CollectionUtils.sort(findings)));
        }

        return pairList;
    }

    private Set<UniformPath> determineDeletedKeys()
            throws StorageException {
        // Flattens the deleted paths of all partitions into one set, so a path deleted in several
        // partitions is checked once.
        Set<UniformPath> deletedKeys = new HashSet<>();
        for (String partition : allDeletedFindingsKeysByPartition.getKeys()) {
            deletedKeys.addAll(allDeletedFindingsKeysByPartition.getCollectionOrEmpty(partition));
        }

        // Only keys that are no longer contained in the current content index are deleted
        Set<UniformPath> toBeDeleted = new HashSet<>();
        // Checks the content index in chunks of DETERMINE_DELETED_KEYS_CHUNK_SIZE paths per query.
        for (List<UniformPath> uniformPaths : Lists.partition(new ArrayList<>(deletedKeys),
                DETERMINE_DELETED_KEYS_CHUNK_SIZE)) {
            List<String> keys = CollectionUtils.map(uniformPaths, UniformPath::toString);
            // Paths the content index still holds are kept; for example, of deleted paths A and B
            // where only A is still present, only B is removed.
            Set<String> containedKeys = changedContentIndex.getContainedUniformPaths(keys);
            keys.stream().filter(Predicate.not(containedKeys::contains)).map(UniformPathCompatibilityUtil::convert)
                    .forEach(toBeDeleted::add);
        }
        return toBeDeleted;
    }
}
