package com.melnevo.index.merge_request;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.CodeFindingsRetriever;
import com.melnevo.index.findings.calculation.EBlacklistingOption;
import com.melnevo.index.findings.calculation.ExtendedTrackedFindingUtils;
import com.melnevo.index.findings.calculation.FilteredFindingDelta;
import com.melnevo.index.findings.calculation.FindingDeltaCalculator;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;

/**
 * Calculates the {@link FilteredFindingDelta} for a merge request with finding state of the source and target branch
 * or tip of both branches (the exact commits are specified in the merge request info).
 *
 * Depending on the selected {@link EBlacklistingOption}, flagged findings are removed from the result.
 *
 * <p>
 * The calculation starts at the branching point, which is the commit at which the source branch was branched out
 * of the target branch. If we cannot find a branching commit, we fall back to calculating the findings churn based on the merge-base of the source and target commit, which
 * is the youngest commit that is an ancestor of both source and target commit.
 * </p>
 */
public class MergeRequestFindingChurnCalculator {
    private static final Logger LOGGER = LogManager.getLogger();

    private final CommitDescriptor source;
    private final CommitDescriptor target;
    private final BasicFindingsFilterSettings filterSettings;
    private final FindingsCalculationInfo calculationInfo;
    private final MergeBaseInfo mergeBaseInfo;

    private MergeRequestFindingChurnCalculator(CommitDescriptor source, CommitDescriptor target,
                                               BasicFindingsFilterSettings filterSettings, FindingsCalculationInfo calculationInfo,
                                               MergeBaseInfo mergeBaseInfo) {
        this.source = source;
        this.target = target;
        this.filterSettings = filterSettings;
        this.calculationInfo = calculationInfo;
        this.mergeBaseInfo = mergeBaseInfo;
    }

    /**
     * The method for computing the finding delta.
     */
    public static FilteredFindingDelta getFindingDeltaForMerge(CommitDescriptor source, CommitDescriptor target,
                                                               BasicFindingsFilterSettings filterSettings, FindingsCalculationInfo calculationContext,
                                                               MergeBaseInfo mergeBaseInfo)
            throws StorageException {
        return new MergeRequestFindingChurnCalculator(source, target, filterSettings, calculationContext,
                mergeBaseInfo).calculate();
    }

    /**
     * Added and removed findings come from the start-to-source delta, while changed-code findings
     * are kept only if their ID also exists on the target commit. Flag removal runs after these
     * lists are built, so it never touches removed findings.
     */
    private FilteredFindingDelta calculate() throws StorageException {
        CommitDescriptor startCommit = determineStartCommit();
        LOGGER.debug("Computing finding churn using the following commits: {} (start commit), {} (source commit), {} (target commit).",
                startCommit, source, target);
        CodeFindingsRetriever codeFindingsRetriever = new CodeFindingsRetriever(calculationInfo.projectStorageSystem());
        // The delta runs from the start commit, not from the target, so changes made on the target
        // after branching do not show up as churn of the merge request.
        FindingDelta unfilteredSourceTargetDelta = FindingDeltaCalculator.computeUnfilteredDelta(CodeUniformPath.ROOT, startCommit, source, false, codeFindingsRetriever);
        // Despite the name, these IDs are the ones kept: a changed-code finding whose ID is absent
        // on the target is dropped.
        Set<String> ignoredFindingIds = codeFindingsRetriever.getFindingIds(CodeUniformPath.ROOT, target);

        List<TrackedFinding> addedFindings = calculateAddedFindings(unfilteredSourceTargetDelta.getAddedFindings(),
                startCommit);
        List<TrackedFinding> removedFindings = calculateRemovedFindings(unfilteredSourceTargetDelta.getRemovedFindings());
        List<TrackedFinding> findingsInChangedCode = calculateFindingsInChangedCode(unfilteredSourceTargetDelta,
                ignoredFindingIds);
        removeFlaggedFindings(addedFindings, findingsInChangedCode, this.filterSettings.getBlacklistingOption());

        FindingDelta findingDelta = FindingDelta.create(addedFindings, findingsInChangedCode, removedFindings);
        return ExtendedTrackedFindingUtils
                .fromFindingDelta(findingDelta, this.calculationInfo, codeFindingsRetriever, this.target, this.source)
                .applyFilter(this.filterSettings, this.calculationInfo);
    }

    /**
     * Determines the commit which should be used for the start of the finding churn calculation. Uses the
     * {@link MergeBaseInfo#getBranchPoint()} if available.
     * If no branching point could be determined, falls back to using {@link MergeBaseInfo#getMergeBase()}.
     */
    private CommitDescriptor determineStartCommit() {
        // A present branch point is preferred. Without one the merge base is used and changed-code
        // findings are then skipped entirely.
        if (mergeBaseInfo.getBranchPoint().isPresent()) {
            return mergeBaseInfo.getBranchPoint().get();
        }

        LOGGER.warn("Could not find branching point for {} and {}. Falling back to merge base: {}.", source, target,
                mergeBaseInfo.getMergeBase());
        return mergeBaseInfo.getMergeBase();
    }

    private void removeFlaggedFindings(List<TrackedFinding> addedFindings,
                                       List<TrackedFinding> findingsInChangedCode, EBlacklistingOption flagFilter) {
        // Duplicate IDs between added and changed-code findings are collapsed, so each ID is
        // looked up only once per commit.
        Set<String> affectedFindingIds = new HashSet<>(CollectionUtils.map(addedFindings, TrackedFinding::getId));
        affectedFindingIds.addAll(CollectionUtils.map(findingsInChangedCode, TrackedFinding::getId));

        List<String> affectedFindingIdsList = new ArrayList<>(affectedFindingIds);
        // A finding counts as flagged if it is flagged either on the source commit or on the
        // latest commit of the target branch. Flags set on the target after the source commit
        // therefore still apply.
        Set<String> flaggedFindingIds = new HashSet<>(getFlaggedFindingIds(source, affectedFindingIdsList, flagFilter));
        flaggedFindingIds.addAll(
                getFlaggedFindingIds(CommitDescriptor.latestOnBranch(target.getBranchName()), affectedFindingIdsList,
                        flagFilter));

        addedFindings.removeIf(finding -> flaggedFindingIds.contains(finding.getId()));
        findingsInChangedCode.removeIf(finding -> flaggedFindingIds.contains(finding.getId()));
    }

    private List<String> getFlaggedFindingIds(CommitDescriptor commit, List<String> findingIdsToConsider,
                                              EBlacklistingOption flagFilter) {
        try {
            FindingBlacklistIndex blacklistIndex = calculationInfo.projectStorageSystem()
                    .openProjectIndex(FindingBlacklistIndex.class, HistoryAccessOption.readCommit(commit));
            return blacklistIndex.getBlacklistInfos(findingIdsToConsider).stream()
                    .filter(entry -> entry != null && flagFilter.filter.negate().test(entry.getType()))
                    .map(FindingBlacklistInfo::getFindingId).toList();
        } catch (StorageException e) {
            LOGGER.error(() -> "Error retrieving flagged findings in merge request for commit " + commit, e);
            return CollectionUtils.emptyList();
        }
    }

    private List<TrackedFinding> calculateAddedFindings(List<TrackedFinding> addedInSource,
                                                        CommitDescriptor startCommit) throws StorageException {
        List<TrackedFinding> addedFindings = new ArrayList<>();
        List<String> addedInSourceIds = CollectionUtils.map(addedInSource, TrackedFinding::getId);

        // Both lookups return lists positionally aligned with addedInSourceIds, with null where no
        // finding exists. The loop below relies on index i matching across all three lists.
        List<TrackedFinding> associatedFindingsInTarget = retrieveFindingsOnCommitById(target, addedInSourceIds);
        List<TrackedFinding> addedInSourceFindingsAtStartCommit = retrieveFindingsOnCommitById(startCommit, addedInSourceIds);

        for (int i = 0; i < addedInSource.size(); i++) {
            TrackedFinding correspondingFindingOnTarget = associatedFindingsInTarget.get(i);
            if (correspondingFindingOnTarget == null) {
                // the finding was found in the source branch but does not exist on the target branch, so
                // the finding was newly added
                addedFindings.add(addedInSource.get(i));
            } else {
                TrackedFinding previousFinding = addedInSourceFindingsAtStartCommit.get(i);
                // A finding present on the target is reported as added only if it is dead on both
                // the start commit and the target. If no sighting exists at the start commit, it
                // is not reported.
                if (previousFinding != null && !previousFinding.isAlive() && !correspondingFindingOnTarget.isAlive()) {
                    // the finding was found in the source branch and the target branch, might exist on
                    // the start commit but these sightings are not alive right now, so the finding churn
                    // marks them as new
                    addedFindings.add(addedInSource.get(i));
                }
            }
        }

        return addedFindings;
    }

    private List<TrackedFinding> calculateRemovedFindings(List<TrackedFinding> removedInSource)
            throws StorageException {
        List<TrackedFinding> removedFindings = new ArrayList<>();

        List<String> removedInSourceIds = CollectionUtils.map(removedInSource, TrackedFinding::getId);
        List<TrackedFinding> associatedFindingsInTarget = retrieveFindingsOnCommitById(target, removedInSourceIds);

        for (int i = 0; i < removedInSource.size(); i++) {
            // A null death commit means the finding is still alive on the target. Findings already
            // gone from the target are not reported as removed by this merge request.
            if (associatedFindingsInTarget.get(i) != null && associatedFindingsInTarget.get(i).getDeathCommit() == null) {
                // only if the finding still exists and is alive on the target branch
                // we keep it in the deleted state of the finding delta
                removedFindings.add(removedInSource.get(i));
            }
        }

        return removedFindings;
    }

    private List<TrackedFinding> retrieveFindingsOnCommitById(CommitDescriptor commit, List<String> findingIds)
            throws StorageException {
        TrackedFindingsByIdIndex trackedFindingsIndex = calculationInfo.projectStorageSystem()
                .openProjectIndex(TrackedFindingsByIdIndex.class,
                        HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));

        return trackedFindingsIndex.getFindings(findingIds);
    }

    /**
     * Returns findings that are located in changed code and whose IDs also exist on the target branch.
     * <p>
     * In addition, all changed code findings are ignored that are introduced from merges, i.e. only findings that
     * were in changed code of a non-merge ancestor of the source are kept.
     */
    private List<TrackedFinding> calculateFindingsInChangedCode(FindingDelta unfilteredSourceTargetDelta,
                                                                Set<String> ignoredFindingIds) throws StorageException {
        // Changed-code findings are computed only when a branch point exists. With the merge-base
        // fallback the result is always empty.
        if (mergeBaseInfo.getBranchPoint().isEmpty()) {
            return Collections.emptyList();
        }

        List<TrackedFinding> filteredFindingsInChangedCode = CollectionUtils.filter(
                unfilteredSourceTargetDelta.getFindingsInChangedCode(), finding -> ignoredFindingIds.contains(finding.getId()));

        return ignoreMergesForFindingsInChangedCode(filteredFindingsInChangedCode);
    }

    private List<TrackedFinding> ignoreMergesForFindingsInChangedCode(
            List<TrackedFinding> findingsInChangedCodeOnSourceBranch) throws StorageException {
        if (findingsInChangedCodeOnSourceBranch.isEmpty()) {
            return Collections.emptyList();
        }

        Set<TrackedFinding> findingsInChangedCode = new HashSet<>();
        // Collectors.toMap throws IllegalStateException on duplicate IDs, so the input must
        // contain each finding ID at most once.
        Map<String, TrackedFinding> idsToFindings = findingsInChangedCodeOnSourceBranch.stream()
                .collect(Collectors.toMap(TrackedFinding::getId, Function.identity()));

        FindingChurnListIndex index = calculationInfo.projectStorageSystem()
                .openProjectIndex(FindingChurnListIndex.class, null);
        List<CommitDescriptor> ancestorsWithoutMergeCommits = mergeBaseInfo.getAncestorsOfSource().stream()
                .filter(Predicate.not(ParentedCommitDescriptor::isMergeCommit)).map(ParentedCommitDescriptor::getCommit)
                .toList();
        // Merge commits are left out, so findings that were in changed code only through a merge
        // into the source are not kept.
        List<FindingChurnList> findingsForAllAncestors = index.getEntries(ancestorsWithoutMergeCommits);

        // in each ancestor commit (except merge ancestor commits), identify previously found
        // findings via their ID
        for (FindingChurnList findingsForAncestor : findingsForAllAncestors) {
            if (findingsForAncestor == null) {
                continue;
            }
            for (TrackedFinding findingInChangedCode : findingsForAncestor.getFindingsInChangedCode()) {
                // Removing matched IDs makes each original finding count once and lets the loop
                // stop early once every ID has been found.
                TrackedFinding originalFinding = idsToFindings.remove(findingInChangedCode.getId());
                if (originalFinding != null) {
                    findingsInChangedCode.add(originalFinding);
                }
            }
            if (idsToFindings.isEmpty()) {
                // we found all findings through their ID
                break;
            }
        }

        // Any IDs never seen in a non-merge ancestor's changed-code list are dropped. The order of
        // the result follows the hash set, not the input.
        return new ArrayList<>(findingsInChangedCode);
    }


}
