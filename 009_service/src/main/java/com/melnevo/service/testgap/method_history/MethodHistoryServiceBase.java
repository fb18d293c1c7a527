package com.melnevo.service.testgap.method_history;

import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTestInfo;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MergedTestInfoIndex;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.LineOffsetUtils;

/**
 * Responsible for collecting method history entries for a single method at a given revision.
 */
public abstract class MethodHistoryServiceBase extends ApiBase {

    /** The cross annotation projects. */
    protected List<PublicProjectId> crossAnnotationExecutionProjects;

    /** Maps cross annotation projects to their executed method indexes. */
    private PairList<PublicProjectId, ExecutedMethodIndex> projectToCrossAnnotationIndex;

    /** Cross project-annotates methods with test execution data. */
    private CrossAnnotator crossAnnotator;

    /** The partitions to which the result is restricted. */
    protected Set<String> partitions;

    /** The default {@link RepositoryLogIndex}. */
    protected RepositoryLogIndex repositoryLogIndex;

    /** The default {@link UserAliasLookup}. */
    protected UserAliasLookup userAliasLookup;

    /** {@link Logger} */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Initialize the cross-annotator.
     */
    protected void initializeCrossAnnotator(List<PublicProjectId> crossAnnotationProjects) throws StorageException {
        // Both the project list and the index list come from the same pair list, so their
        // positions stay aligned.
        projectToCrossAnnotationIndex = TgaRequestUtils
                .getCrossAnnotationIndexes(crossAnnotationProjects, ExecutedMethodIndex.class, getIndexLayer());
        List<ExecutedMethodIndex> crossAnnotationIndexes = projectToCrossAnnotationIndex.extractSecondList();
        crossAnnotator = CrossAnnotator.createForNonIssueRequest(crossAnnotationIndexes, getProjectStorageSystem());
        crossAnnotationExecutionProjects = projectToCrossAnnotationIndex.extractFirstList();
    }

    /**
     * Gets all the method history changes for the provided path and region and a given commit from the service, i.e. a
     * list of entries describing how the method was changed and tested up until, but not including, the respective
     * commit. The latest entry relates to the method's current status.
     *
     * @param baselineTimestamp disregards changes, test events that occurred prior to this timestamp.
     */
    protected SortedSet<UserResolvedMethodHistoryEntry> collectMethodHistoryEntries(String uniformPath,
            CommitDescriptor commit, OffsetBasedRegion region, long baselineTimestamp) throws StorageException {
        // Architecture artifact paths carry a prefix that the method index does not use, so it is
        // removed before lookup.
        if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
            uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
        }

        AssociatedMethodInfo methodInfo = getMethodInfoAtCommit(uniformPath, region, commit);
        if (methodInfo == null) {
            throw new BadRequestException("No method found for given region.");
        }
        // Descending order, so iteration and findFirst yield the newest entry first;
        // getLastTestedTimestamp relies on this.
        SortedSet<UserResolvedMethodHistoryEntry> entries = new TreeSet<UserResolvedMethodHistoryEntry>()
                .descendingSet();
        Set<ExecutedMethodIndex> crossAnnotationIndexes = new HashSet<>(
                crossAnnotator.getCrossAnnotationExecutedIndexesFor(methodInfo));
        // Narrows the reported cross-annotation projects to those whose indexes actually apply to
        // this method. This overwrites the field set in initializeCrossAnnotator, so that method
        // must run first.
        crossAnnotationExecutionProjects = projectToCrossAnnotationIndex
                .filter((name, index) -> crossAnnotationIndexes.contains(index)).extractFirstList();
        // A history bound of -1 lets every info pass the age check in addMethodHistoryEntries, so
        // only the baseline limits how far back the history goes.
        addMethodHistoryEntries(methodInfo, commit.getBranchName(), commit.getTimestamp(), -1, entries, false,
                baselineTimestamp);

        // This must run after all entries are collected, because pruning needs to see every change
        // entry that splits the history into method versions.
        removeAllButNewestTestEntryPerPartitionBetweenChanges(entries);

        return entries;
    }

    /**
     * This queries the backend with a list of MethodLocations (combination of uniform path and region).
     * This fetches the MethodInformation for them and then builds a MethodHistory for them.
     *
     * @param startCommit the commit until we want to return the MethodHistory
     * @param endCommit the commit at which we want to get the methods from
     * @return Sorted set of {@link UserResolvedMethodHistoryEntry}
     */
    protected SortedSet<UserResolvedMethodHistoryEntry> getMethodHistoryEntriesForMethodLocations(
            CommitDescriptor startCommit, CommitDescriptor endCommit, List<MethodLocation> methods)
            throws StorageException {

        MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class,
                HistoryAccessOption.readCommit(endCommit));

        Set<AssociatedMethodInfo> methodInfos = methodInfoIndex
                .getAssociatedMethodInfosForExactPathsAndRegions(methods, true);

        // A method whose history cannot be read because of a StorageException is left out instead
        // of failing the whole request.
        return methodInfos.stream().map(entry -> {
            try {
                return getMethodHistoryEntriesForMethodInfo(entry, endCommit.getBranchName(),
                        startCommit.getTimestamp());
            } catch (StorageException e) {
                return null;
            }
        }).filter(Objects::nonNull).flatMap(Collection::stream)
                .collect(Collectors.toCollection(TreeSet::new)).descendingSet();
    }

    /**
     * Removes all but the newest test entry per partition between changes of the method.
     */
    private static void removeAllButNewestTestEntryPerPartitionBetweenChanges(
            SortedSet<UserResolvedMethodHistoryEntry> entries) {

        // The map's keys are the tested partitions and the values are the test entries of the current method version,
        // ordered from oldest (at index 0) to newest (at the end).
        ListMap<String, UserResolvedMethodHistoryEntry> currentMethodVersionTestedByPartition = new ListMap<>();

        // The result set iterates newest first, so a copy in the reverse order is walked; test
        // entries then reach the map from oldest to newest, and the last one per partition is the
        // newest. Entries are removed from the original set while the copy is iterated, which
        // avoids modifying the set being walked.
        SortedSet<UserResolvedMethodHistoryEntry> entriesOrderedFromOldToNew = new TreeSet<>(entries).descendingSet();
        for (UserResolvedMethodHistoryEntry entry : entriesOrderedFromOldToNew) {
            // An entry addressing a change starts a new "version" of the method, so the test entries of the previous
            // version are pruned.
            if (entry.isEntryAddressingChange()) {
                removeSuperfluousTestEntries(entries, currentMethodVersionTestedByPartition);
            }
            if (entry.getMethodChangeType() == EMethodChangeType.TESTED) {
                currentMethodVersionTestedByPartition.add(entry.testPartition, entry);
            }
        }

        // Flushes the test entries of the newest method version, which no later change entry would
        // prune.
        removeSuperfluousTestEntries(entries, currentMethodVersionTestedByPartition);
    }

    /**
     * Removes every test entry in the map from the result except the last per partition, then
     * clears the map so the next method version starts empty. Every list in the map has at least
     * one element, so the sublist bound size - 1 is never negative.
     */
    private static void removeSuperfluousTestEntries(SortedSet<UserResolvedMethodHistoryEntry> entries,
            ListMap<String, UserResolvedMethodHistoryEntry> currentMethodVersionTestedByPartition) {
        currentMethodVersionTestedByPartition.forEach(partitionAndTestEntries -> {
            List<UserResolvedMethodHistoryEntry> allTestEntriesForPartition = partitionAndTestEntries.getValue();
            // Keep only the newest (last) test entry of each partition.
            List<UserResolvedMethodHistoryEntry> testEntriesWithoutLatest = allTestEntriesForPartition.subList(0,
                    allTestEntriesForPartition.size() - 1);
            testEntriesWithoutLatest.forEach(entries::remove);
        });
        currentMethodVersionTestedByPartition.clear();
    }

    /**
     * Gets the method history entries for method info. If the flag onlyChanges is set, only such entries will be
     * collected that have a different methodChangeType than
     * {@link EMethodChangeType#UNCHANGED}.
     *
     * @param lookForTestsUntil   look for tests on this branch until this timestamp (not inclusive)
     * @param baselineTimestamp   disregards changes, test events that occurred prior to this timestamp
     *
     */
    private void addMethodHistoryEntries(AssociatedMethodInfo methodInfo, String branchName, long lookForTestsUntil,
            long lookForHistoryUntil, Collection<UserResolvedMethodHistoryEntry> entries, boolean onlyChanges,
            long baselineTimestamp) throws StorageException {
        // Stops the recursion once the info predates the requested range. With a bound of -1 this
        // check never stops it.
        if (methodInfo.getLastInfoUpdateCommit().getTimestamp() < lookForHistoryUntil) {
            // this info is older than the requested history range.
            return;
        }
        List<AssociatedMethodInfo> predecessors = methodInfo.calculatePredecessors(getProjectStorageSystem());
        EMethodChangeType methodChangeType = getMethodChangeType(methodInfo, predecessors, branchName);
        boolean wasRenamedOrMoved = methodRenamedOrMoved(methodInfo, predecessors);
        // An unchanged version is still reported when it was renamed or moved, but only when test
        // entries are also collected.
        if (methodChangeType != EMethodChangeType.UNCHANGED || (wasRenamedOrMoved && !onlyChanges)) {
            entries.add(createMethodHistoryEntry(methodInfo, predecessors, methodChangeType, wasRenamedOrMoved));
        }
        if (!onlyChanges) {
            entries.addAll(getMethodTestInfoEntries(lookForTestsUntil, branchName, methodInfo));
        }
        // A method without predecessors is the start of its history, so the recursion ends here.
        if (predecessors.isEmpty()) {
            return;
        }
        // Only the first predecessor is followed. The others are covered by merge-commit
        // references or by the branch-extern entries below.
        if (methodInfo.getLastInfoUpdateCommit().getTimestamp() >= baselineTimestamp) {
            // The history is continued as long as this info is not older than the baseline.
            continueHistory(branchName, methodInfo.getLastInfoUpdateCommit().getTimestamp(), lookForHistoryUntil,
                    entries, onlyChanges, baselineTimestamp, predecessors.get(0));
        } else if (!onlyChanges) { // beyond the baseline, the predecessors are only reported as branch-extern history
            // Past the baseline, each predecessor is reported as one entry with no test lookup and
            // no further recursion.
            addBranchExternMethodHistory(predecessors, entries);
        }
    }

    /**
     * Continues the history with the given predecessor. On a branch switch, tests on the predecessor's branch are
     * looked for until shortly after the predecessor's commit.
     */
    private void continueHistory(String branchName, long lookForTestsUntil, long lookForHistoryUntil,
            Collection<UserResolvedMethodHistoryEntry> entries, boolean onlyChanges, long baselineTimestamp,
            AssociatedMethodInfo predecessor) throws StorageException {
        String predecessorBranchName = predecessor.getLastInfoUpdateCommit().getBranchName();
        boolean branchSwitch = !branchName.equals(predecessorBranchName);
        if (branchSwitch) {
            // On a branch switch the predecessor's tests are searched on its own branch, up to 500
            // ms past its commit plus one because the upper bound is exclusive; e.g. a predecessor
            // at 1000 gives a bound of 1501, so tests at up to 1500 are included.
            lookForTestsUntil = predecessor.getLastInfoUpdateCommit().getTimestamp() + 500L + 1;
        }
        addMethodHistoryEntries(predecessor, predecessorBranchName, lookForTestsUntil, lookForHistoryUntil, entries,
                onlyChanges, baselineTimestamp);
    }

    private SortedSet<UserResolvedMethodHistoryEntry> getMethodHistoryEntriesForMethodInfo(AssociatedMethodInfo methodInfo,
            String branchName, long lookUntil) throws StorageException {
        SortedSet<UserResolvedMethodHistoryEntry> entries = new TreeSet<UserResolvedMethodHistoryEntry>()
                .descendingSet();
        // Using the same timestamp for test lookup, history bound and baseline, with onlyChanges
        // set, restricts the result to change entries from that time onward.
        addMethodHistoryEntries(methodInfo, branchName, lookUntil, lookUntil, entries, true, lookUntil);
        return entries;
    }

    private void addBranchExternMethodHistory(List<AssociatedMethodInfo> predecessorsFromOtherBranch,
            Collection<UserResolvedMethodHistoryEntry> entries) throws StorageException {
        for (AssociatedMethodInfo predecessorFromOtherBranch : predecessorsFromOtherBranch) {
            // we do not have any test/coverage information for this change from branch... Thus we do not search
            // for/generate any entries here (yet).
            entries.add(createMethodHistoryEntry(predecessorFromOtherBranch, CollectionUtils.emptyList(),
                    EMethodChangeType.HISTORY_ON_BRANCH, false));
        }
    }

    private UserResolvedMethodHistoryEntry createMethodHistoryEntry(AssociatedMethodInfo methodInfo,
            @NonNull List<AssociatedMethodInfo> predecessors, EMethodChangeType methodChangeType,
            boolean wasRenamedOrMoved) throws StorageException {
        String uniformPath = methodInfo.getUniformPath();
        OffsetBasedRegion region = methodInfo.getAssociatedRegion();
        CommitDescriptor lastInfoUpdateCommit = methodInfo.getLastInfoUpdateCommit();

        LineBasedRegion lineBasedRegion = getLineBasedRegion(uniformPath, region, lastInfoUpdateCommit);

        // Dummy predecessor commits are filtered out, so they do not count as parents when
        // deciding whether the commit is a merge.
        ParentedCommitDescriptor commit = new ParentedCommitDescriptor(lastInfoUpdateCommit,
                CollectionUtils.filter(methodInfo.extractPredecessorCommits(),
                        parentCommit -> !MethodInfo.isDummyCommit(parentCommit)));
        RepositoryLogEntryAggregate commitDetails = repositoryLogIndex.getEntry(lastInfoUpdateCommit);
        UserResolvedMethodHistoryEntryBuilder entryBuilder = new UserResolvedMethodHistoryEntryBuilder(commit,
                uniformPath, region, lineBasedRegion, methodInfo.getMethodName(),
                commitDetails.toAggregateLogEntryWithPrimaryRepository(), methodChangeType);

        if (wasRenamedOrMoved) {
            addOriginInfo(methodInfo, entryBuilder, predecessors);
        }
        // For a merge, the first predecessor is the main line and every further predecessor is
        // attached as a history entry from another branch.
        if (commit.isMergeCommit()) {
            addExternalBranchHistoryReferences(methodInfo, entryBuilder, predecessors);
        }

        return entryBuilder.build(userAliasLookup);
    }

    private static void addOriginInfo(AssociatedMethodInfo methodInfo, UserResolvedMethodHistoryEntryBuilder entryBuilder,
            @NonNull List<AssociatedMethodInfo> predecessors) {
        // A rename or move needs a predecessor to name the origin. When there is none, the error
        // is logged and the entry has no origin.
        if (predecessors.isEmpty()) {
            LOGGER.error("No predecessor given for " + methodInfo + ", but it was renamed or moved, so a "
                    + "predecessor is required.");
            return;
        }
        AssociatedMethodInfo firstPredecessor = predecessors.get(0);
        entryBuilder.setOriginPath(firstPredecessor.getUniformPath())
                .setOriginMethodName(firstPredecessor.getMethodName());
    }

    private void addExternalBranchHistoryReferences(AssociatedMethodInfo methodInfo,
            UserResolvedMethodHistoryEntryBuilder entryBuilder, @NonNull List<AssociatedMethodInfo> predecessors)
            throws StorageException {
        // A merge commit needs at least two predecessors. Otherwise the error is logged and no
        // references are added.
        if (predecessors.size() < 2) {
            LOGGER.error("Only " + predecessors.size() + " predecessor given for " + methodInfo + ", but it is a "
                    + "merge commit, so at least two predecessors are required.");
            return;
        }
        for (AssociatedMethodInfo predecessor : predecessors.subList(1, predecessors.size())) {
            entryBuilder.addExternBranchMethodHistoryEntry(createMethodHistoryEntry(predecessor,
                    CollectionUtils.emptyList(), EMethodChangeType.HISTORY_ON_BRANCH, false));
        }
    }

    private static boolean methodRenamedOrMoved(AssociatedMethodInfo methodInfo,
                                                List<AssociatedMethodInfo> predecessors) {
        if (predecessors.isEmpty()) {
            return false;
        }
        AssociatedMethodInfo firstPredecessor = predecessors.get(0);
        boolean methodWasRenamed = !firstPredecessor.getMethodName().equals(methodInfo.getMethodName());
        boolean methodWasMoved = !firstPredecessor.getUniformPath().equals(methodInfo.getUniformPath());
        return methodWasRenamed || methodWasMoved;
    }

    /**
     * Gets the method change type of the given {@link AssociatedMethodInfo} with respect to its predecessor. The
     * predecessor on the given branch is used; if there is none, the first predecessor from another branch is used.
     *
     * @return {@link EMethodChangeType#ADDED}: if there is no predecessor on the current branch. <br/>
     * {@link EMethodChangeType#UNKNOWN}: if no predecessor could be found. <br/>
     * {@link EMethodChangeType#MODIFIED}: if the last changed timestamp differs from the predecessor's.<br/>
     * {@link EMethodChangeType#UNCHANGED}: otherwise.<br/>
     */
    private EMethodChangeType getMethodChangeType(AssociatedMethodInfo methodInfo,
                                                  List<AssociatedMethodInfo> predecessors, String branchName) throws StorageException {
        // ADDED takes precedence, so a method that is new on this branch is never compared with a
        // predecessor from another branch.
        if (methodInfo.hasNoPredecessorOnCurrentBranch()) {
            return EMethodChangeType.ADDED;
        }
        AssociatedMethodInfo predecessor;
        Pair<CommitDescriptor, String> predecessorCommitOnBranchWithKey = methodInfo
                .extractPredecessorInBranch(branchName);
        if (predecessorCommitOnBranchWithKey != null) {
            predecessor = getMethodInfoAtCommit(predecessorCommitOnBranchWithKey);
        } else {
            List<AssociatedMethodInfo> predecessorsOnOtherBranches = predecessors.stream()
                    .filter(predecessorOnOtherBranch -> !predecessorOnOtherBranch.getLastInfoUpdateCommit()
                            .getBranchName().equals(branchName))
                    .toList();
            if (predecessorsOnOtherBranches.isEmpty()) {
                LOGGER.error("No predecessors found for " + methodInfo + ". Every method is expected to have at least "
                        + "one (dummy) predecessor.");
                return EMethodChangeType.UNKNOWN;
            }
            predecessor = predecessorsOnOtherBranches.get(0);
        }
        // The change type depends only on the last changed timestamps; a rename with equal
        // timestamps still counts as UNCHANGED.
        if (predecessor.getLastChangedTimestamp() != methodInfo.getLastChangedTimestamp()) {
            return EMethodChangeType.MODIFIED;
        }
        return EMethodChangeType.UNCHANGED;
    }

    private AssociatedMethodInfo getMethodInfoAtCommit(Pair<CommitDescriptor, String> commitWithKey)
            throws StorageException {
        String key = commitWithKey.getSecond();
        return getMethodInfoAtCommit(MethodInfoIndex.getUniformPathFromKey(key), MethodInfoIndex.getRegion(key),
                commitWithKey.getFirst());
    }

    /**
     * Queries for a method at a specific commit and returns its {@link AssociatedMethodInfo}. This also loads the
     * assigned cross annotation info.
     */
    private AssociatedMethodInfo getMethodInfoAtCommit(String uniformPath, OffsetBasedRegion region, CommitDescriptor commit) throws StorageException {
        MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class,
                HistoryAccessOption.readCommit(commit));
        return methodInfoIndex.getAssociatedMethodInfoWithCrossAnnotationInfoLoaded(uniformPath, region);
    }

    /**
     * Returns the newest test execution per partition of this method since its last info update and before the given
     * end timestamp.
     */
    private List<UserResolvedMethodHistoryEntry> getMethodTestInfoEntries(long endTimestamp, String branchName,
                                                                          AssociatedMethodInfo methodInfo) throws StorageException {
        long startTimestamp = methodInfo.getLastInfoUpdateCommit().getTimestamp();
        List<UserResolvedMethodHistoryEntry> result = new ArrayList<>();
        List<String> partitions = getAllPartitions(branchName);
        // The end timestamp is exclusive, so the index is read at endTimestamp - 1; with an end of
        // 1501 the read happens at 1500.
        HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(branchName, endTimestamp - 1);
        MethodLastTestedIndex methodLastTestedIndex = openProjectIndex(MethodLastTestedIndex.class, historyAccess);
        List<AssociatedMethodTestInfo> testInfos = methodLastTestedIndex.getTestInfosForPartitionsAndExactPath(partitions, methodInfo.getUniformPath());
        OffsetBasedRegion region = methodInfo.getAssociatedRegion();
        // Only test infos whose region overlaps the method and that are no older than this method
        // version are kept, newest first, so findFirst below picks the newest per partition.
        List<AssociatedMethodTestInfo> executedMethods = testInfos.stream().filter(
                        info -> info.getAssociatedRegion().overlaps(region) && info.getTimestamp() >= startTimestamp)
                .sorted((e1, e2) -> Long.compare(e2.getTimestamp(), e1.getTimestamp()))
                .toList();
        String methodKey = MethodInfoIndex.makeKeyFromPathAndRegion(methodInfo.getUniformPath(),
                methodInfo.getAssociatedRegion());

        for (String partition : partitions) {
            AssociatedMethodTestInfo executedMethod = executedMethods.stream()
                    .filter(e -> e.getPartition().equals(partition)).findFirst().orElse(null);

            if (executedMethod == null) {
                continue;
            }
            CommitDescriptor testCommit = executedMethod.getCommit();
            // Opened without a history access option, in contrast to the other indexes here, which
            // are read at a commit or timestamp.
            MergedTestInfoIndex mergedTestInfoIndex = openProjectIndex(MergedTestInfoIndex.class, null);
            CommitDescriptor testOriginCommit = mergedTestInfoIndex.getTestOriginForCommit(testCommit, methodKey);
            EMethodChangeType changeType = EMethodChangeType.TESTED;

            RepositoryLogEntry entry;
            // When the test data originated at another commit, that commit's log entry is shown.
            // If either commit is missing from the log, a dummy entry is used and the type becomes
            // UNKNOWN instead of TESTED.
            if (testOriginCommit != null) {
                entry = getRepositoryLogEntry(testOriginCommit);
                if (entry == null) {
                    // The test origin commit should be in one of the repositories of the project. If it is not, we
                    // log an error and fall back to a dummy entry.
                    LOGGER.error("Could not resolve the test origin commit for " + testCommit + ". The test origin commit " +
                            testOriginCommit + " does not exist in the repository log index.");
                    entry = RepositoryLogEntry.createDummyCodeCommitEntry(testOriginCommit);
                    changeType = EMethodChangeType.UNKNOWN;
                }
            } else {
                entry = getRepositoryLogEntry(testCommit);
                if (entry == null) {
                    // The test upload commit should be in the repository log index. If it is not, we log an error and
                    // fall back to a dummy entry.
                    LOGGER.error(
                            "Could not find entry for test upload in the repository log for timestamp " + executedMethod
                                    .getTimestamp() + ".");
                    entry = RepositoryLogEntry.createDummyCodeCommitEntry(testCommit);
                    changeType = EMethodChangeType.UNKNOWN;
                }
            }
            // Lines are resolved at the test commit with the region of the method info, not the
            // region from the test info.
            LineBasedRegion lineBasedRegion = getLineBasedRegion(executedMethod.getUniformPath(), region, testCommit);
            result.add(new UserResolvedMethodHistoryEntryBuilder(testCommit, executedMethod.getUniformPath(), region,
                    lineBasedRegion, methodInfo.getMethodName(), entry, changeType)
                    .setTestPartition(executedMethod.getPartition())
                    .setTestOriginCommit(testOriginCommit).build(userAliasLookup));
        }
        return result;
    }

    private RepositoryLogEntry getRepositoryLogEntry(CommitDescriptor commit) throws StorageException {
        RepositoryLogEntryAggregate logEntry = repositoryLogIndex.getEntry(commit);
        if (logEntry == null) {
            return null;
        }
        return logEntry.toAggregateLogEntryWithPrimaryRepository();
    }

    /**
     * Gets the partitions that describe a set of environments on which a test execution (with a specific outcome) can
     * run, restricted to {@link #partitions} if these are set.
     */
    protected List<String> getAllPartitions(String branchName) throws StorageException {
        MethodLastTestedIndex index = openProjectIndex(MethodLastTestedIndex.class,
                HistoryAccessOption.readHead(branchName));
        List<String> allPartitions = index.getPartitions();
        // A null or empty partition restriction means every partition is used.
        if (partitions != null && !partitions.isEmpty()) {
            return allPartitions.stream().filter(partitions::contains).collect(Collectors.toList());
        } else {
            return allPartitions;
        }
    }

    private LineBasedRegion getLineBasedRegion(String uniformPath, OffsetBasedRegion region, CommitDescriptor commit) throws StorageException {
        TokenElementLineInfoIndex tokenElementLineInfoIndex = openProjectIndex(TokenElementLineInfoIndex.class, HistoryAccessOption.readCommit(commit));

        TokenElementLineInfo lineInfo = tokenElementLineInfoIndex.getLineInfo(uniformPath);
        // Fails through an assertion instead of returning null when the file has no line info at
        // this commit.
        CCSMAssert.isNotNull(lineInfo, "Could not find line info for " + uniformPath);
        LineOffsetConverter lineOffsetConverter = lineInfo.getRawLineOffsetConverter();
        return LineOffsetUtils.convertToLineRegion(region, lineOffsetConverter);
    }

    protected static long getLastTestedTimestamp(SortedSet<UserResolvedMethodHistoryEntry> entries) {
        Optional<UserResolvedMethodHistoryEntry> latestTestEntry = entries.stream()
                .filter(entry -> entry.getMethodChangeType() == EMethodChangeType.TESTED).findFirst();
        // Returns 0 when no test entry exists.
        return latestTestEntry.map(MethodHistoryEntry::getCommit).map(CommitDescriptor::getTimestamp).orElse(0L);
    }
}
