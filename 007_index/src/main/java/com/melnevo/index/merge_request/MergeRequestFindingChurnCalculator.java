package com.melnevo.index.merge_request;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.CodeFindingsRetriever;
import com.melnevo.index.findings.calculation.EBlacklistingOption;
import com.melnevo.index.findings.calculation.ExtendedFindingDelta;
import com.melnevo.index.findings.calculation.ExtendedTrackedFindingUtils;
import com.melnevo.index.findings.calculation.FindingDeltaCalculator;
import com.melnevo.index.findings.calculation.FindingDeltaFilterUtils;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.IFindingsRetriever;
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

/**
 * Computes the changes in findings made by a merge request.
 */
public class MergeRequestFindingChurnCalculator {

	private static final Logger LOGGER = LogManager.getLogger();
	private final CommitDescriptor source;
	private final CommitDescriptor target;
	private final BasicFindingsFilterSettings filterSettings;
	private final FindingsCalculationInfo calculationInfo;
	private final MergeBaseInfo mergeBaseInfo;

	/** Constructor */
	private MergeRequestFindingChurnCalculator(CommitDescriptor source, CommitDescriptor target,
											   BasicFindingsFilterSettings filterSettings,
											   FindingsCalculationInfo calculationInfo,
											   MergeBaseInfo mergeBaseInfo) {
		this.source = source;
		this.target = target;
		this.filterSettings = filterSettings;
		this.calculationInfo = calculationInfo;
		this.mergeBaseInfo = mergeBaseInfo;
	}

	/** Returns the finding delta for the merge of source and target commits. */
	public static ExtendedFindingDelta getFindingDeltaForMerge(CommitDescriptor source, CommitDescriptor target,
															   BasicFindingsFilterSettings filterSettings,
															   FindingsCalculationInfo calculationContext,
															   MergeBaseInfo mergeBaseInfo) throws StorageException {

		return new MergeRequestFindingChurnCalculator(source, target
				, filterSettings, calculationContext, mergeBaseInfo).calculate();
	}

	/**
	 * Calculates the filtered finding delta of this merge request: added, removed and changed-code findings, without
	 * flagged findings.
	 */
	private ExtendedFindingDelta calculate() throws StorageException {
		// Branch point preferred; the merge base is only the fallback when no branch point is
		// known.
		CommitDescriptor startCommit = determineStartCommit();
		LOGGER.debug(
				"Computing finding churn using the following commits: {} (start commit), {} (source " +
						"commit), " + "{} (target commit).", startCommit, source, target);

		CodeFindingsRetriever codeFindingsRetriever = new CodeFindingsRetriever(calculationInfo.projectStorageSystem()
		);

		// Finds what the source branch added and removed since the start commit, before any target
		// comparison or filtering.
		FindingDelta sourceDelta = FindingDeltaCalculator.computeUnfilteredDelta("", startCommit, source, false,
				codeFindingsRetriever, calculationInfo);

		// Ids alive in the target, used to keep only changed-code findings the target still has.
		Set<String> findingIdsInTarget = codeFindingsRetriever.getFindingIds("", target);
		List<TrackedFinding> addedFindings = calculateAddedFindings(sourceDelta.getAddedFindings(), startCommit);
		List<TrackedFinding> removedFindings = calculateRemovedFindings(sourceDelta.getRemovedFindings());
		List<TrackedFinding> changedCodeFindings = calculateFindingsInChangedCode(findingIdsInTarget,
				codeFindingsRetriever);

		// Must run before building the delta so flagged findings are absent from added and
		// changed-code lists; removed findings are left untouched.
		removeFlaggedFindings(addedFindings, changedCodeFindings, filterSettings.getBlacklistingOption());

		FindingDelta findingDelta = FindingDelta.create(addedFindings, changedCodeFindings, removedFindings);
		ExtendedFindingDelta extendedFindingDelta =
				ExtendedTrackedFindingUtils.fromFindingDelta(findingDelta, calculationInfo, codeFindingsRetriever,
						target, source);
		// Blacklisting is skipped here because flagged findings were already removed above using
		// both source and target flags.
		return FindingDeltaFilterUtils.applyFilterWithoutBlacklisting(extendedFindingDelta, filterSettings,
				calculationInfo.projectStorageSystem());
	}

	/**
	 * Determines the start commit from which the delta will be calculated: the branch point if known, otherwise the
	 * merge base.
	 */
	private CommitDescriptor determineStartCommit() {
		if (mergeBaseInfo.getBranchPoint().isPresent()) {
			return mergeBaseInfo.getBranchPoint().get();
		}

		LOGGER.warn("Could not find branching point for {} and {}. Falling back to merge base: {}.", source, target,
				mergeBaseInfo.getMergeBase());
		// May differ from the branch point when the target was merged into the source, so the
		// delta can include target changes.
		return mergeBaseInfo.getMergeBase();
	}

	/**
	 * Removes all flagged findings from specified lists based on the given flag and the flag status on the source
	 * commit and the latest commit of the target branch. Modifies the lists in place.
	 */
	private void removeFlaggedFindings(List<TrackedFinding> addedFindings, List<TrackedFinding> changedCodeFindings,
									   EBlacklistingOption flagFilter) {
		Set<String> findingIds = new HashSet<>(CollectionUtils.map(addedFindings, TrackedFinding::getId));
		findingIds.addAll(CollectionUtils.map(changedCodeFindings, TrackedFinding::getId));
		List<String> findingIdList = new ArrayList<>(findingIds);
		// A finding flagged on either the source commit or the latest target commit is dropped;
		// the union covers both sides.
		Set<String> idsOfFlaggedFindings = new HashSet<>(getFlaggedFindingIds(source, findingIdList, flagFilter));
		// Uses the newest target state, not the given target commit, so flags set after the target
		// commit still apply.
		idsOfFlaggedFindings.addAll(getFlaggedFindingIds(CommitDescriptor.latestOnBranch(target.getBranchName()),
				findingIdList, flagFilter));

		addedFindings.removeIf(finding -> idsOfFlaggedFindings.contains(finding.getId()));
		changedCodeFindings.removeIf(finding -> idsOfFlaggedFindings.contains(finding.getId()));
	}

	/** Returns the ids of all flagged findings on the given commit that are passing the flagged filter. */
	private List<String> getFlaggedFindingIds(CommitDescriptor commit, List<String> findingIdsToConsider,
											  EBlacklistingOption flagFilter) {
		try {
			FindingBlacklistIndex findingBlacklistIndex =
					calculationInfo.projectStorageSystem().openProjectIndex(FindingBlacklistIndex.class,
							HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
			return findingBlacklistIndex.getBlacklistInfos(findingIdsToConsider).stream()
					.filter(flag -> flag != null && flagFilter.filter.negate().test(flag.getType())).map(
							FindingBlacklistInfo::getFindingId).toList();
		} catch (StorageException e) {
			// Storage errors are logged and treated as no flags, so the calculation continues with
			// unfiltered lists.
			LOGGER.error("Error retrieving flagged findings in merge request for commit " + commit, e);
			return CollectionUtils.emptyList();
		}
	}

	/**
	 * Calculates the list of findings that are relevant for the added list of the merge requests delta. These
	 * findings are findings which where added in the source branch and are not yet in the target, or were dead
	 * both on the start commit and in the target.
	 */
	private List<TrackedFinding> calculateAddedFindings(List<TrackedFinding> addedInSource,
														CommitDescriptor startCommit) throws StorageException {
		List<TrackedFinding> addedFindings = new ArrayList<>();
		List<String> addedInSourceIds = CollectionUtils.map(addedInSource, TrackedFinding::getId);

		List<TrackedFinding> findingsInTarget = retrieveFindingsOnCommitById(target, addedInSourceIds);
		List<TrackedFinding> findingsOnStartCommit = retrieveFindingsOnCommitById(startCommit, addedInSourceIds);

		// Relies on getFindings returning a list aligned with the requested ids, with null for ids
		// absent on that commit.
		for (int i = 0; i < addedInSource.size(); i++) {
			TrackedFinding findingInTarget = findingsInTarget.get(i);

			// We always add findings that are not yet in the target.
			if (findingInTarget == null) {
				addedFindings.add(addedInSource.get(i));
			} else {
				TrackedFinding findingOnStartCommit = findingsOnStartCommit.get(i);
				// A finding present in target counts as added only if it was dead both at the
				// start commit and in the target, i.e. the source revives it.
				if (findingOnStartCommit != null && !findingOnStartCommit.isAlive() && !findingInTarget.isAlive()) {
					addedFindings.add(addedInSource.get(i));
				}
			}
		}
		return addedFindings;
	}

	/**
	 * Calculates the list of findings that are relevant for the removed list of the merge requests delta. These
	 * findings are findings which where removed in the source branch and are still alive in the target.
	 */
	private List<TrackedFinding> calculateRemovedFindings(List<TrackedFinding> removedInSource) throws StorageException {
		List<TrackedFinding> removedFindings = new ArrayList<>();
		List<String> removedInSourceIds = CollectionUtils.map(removedInSource, TrackedFinding::getId);

		List<TrackedFinding> findingsInTarget = retrieveFindingsOnCommitById(target, removedInSourceIds);

		for (int i = 0; i < removedInSource.size(); i++) {
			// Findings unknown to the target cannot be removed from it, so they are skipped.
			if (findingsInTarget.get(i) == null) {
				continue;
			}
			// Only findings still alive in the target (no death commit) count as removed by the
			// merge request.
			if (findingsInTarget.get(i).getDeathCommit() == null) {
				removedFindings.add(removedInSource.get(i));
			}
		}
		return removedFindings;
	}

	/** Retrieves the findings with the given Ids on the given commit */
	private List<TrackedFinding> retrieveFindingsOnCommitById(CommitDescriptor commit, List<String> findingIds)
			throws StorageException {
		TrackedFindingsByIdIndex trackedFindingsByIdIndex =
				calculationInfo.projectStorageSystem().openProjectIndex(TrackedFindingsByIdIndex.class,
						HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		return trackedFindingsByIdIndex.getFindings(findingIds);
	}

	/**
	 * Calculates findings in changed code of the merge request between the branch point and the source commit that
	 * also exist on the target commit. Returns an empty list if the branch point is unknown.
	 */
	private List<TrackedFinding> calculateFindingsInChangedCode(Set<String> findingIdsInTarget,
																IFindingsRetriever findingsRetriever)
			throws StorageException {
		// Without a branch point no changed-code findings are reported, even though the merge base
		// is used for added and removed.
		if (mergeBaseInfo.getBranchPoint().isEmpty()) {
			return Collections.emptyList();
		}
		CommitDescriptor startCommit = mergeBaseInfo.getBranchPoint().get();
		FindingDelta changedCodeFindingsDelta = FindingDeltaCalculator.computeUnfilteredDelta("", startCommit,
				source, false, findingsRetriever, calculationInfo);
		List<TrackedFinding> findingsWithoutRemovedOnTarget =
				CollectionUtils.filter(changedCodeFindingsDelta.getFindingsInChangedCode(),
						finding -> findingIdsInTarget.contains(finding.getId()));
		return ignoreMergesForFindingsInChangedCode(findingsWithoutRemovedOnTarget);
	}

	/** Removes findings added by merges from the list of findings in the changed code. */
	private List<TrackedFinding> ignoreMergesForFindingsInChangedCode(List<TrackedFinding> findingsInChangedCode)
			throws StorageException {
		if (findingsInChangedCode.isEmpty()) {
			return Collections.emptyList();
		}

		Set<TrackedFinding> changedFindingsWithoutMergeCommits = new HashSet<>();
		Map<String, TrackedFinding> idsToChangedCodeFindings =
				findingsInChangedCode.stream().collect(Collectors.toMap(TrackedFinding::getId, Function.identity()));
		FindingChurnListIndex findingChurnListIndex =
				calculationInfo.projectStorageSystem().openProjectIndex(FindingChurnListIndex.class, null);

		// Iterate over all non-merge ancestors
		List<ParentedCommitDescriptor> nonMergeAncestors =
				CollectionUtils.filter(mergeBaseInfo.getAncestorsOfSource(), Predicate.not(
						ParentedCommitDescriptor::isMergeCommit));
		// A finding survives only if some non-merge ancestor already listed it as in changed code;
		// findings first seen through merges are dropped.
		for (FindingChurnList findingChurn : findingChurnListIndex.getEntries(nonMergeAncestors)) {
			if (findingChurn == null) {
				continue;
			}

			// Keep findings that are also in changed code of a non-merge ancestor commit
			for (TrackedFinding findingInChangedCode : findingChurn.getFindingsInChangedCode()) {
				TrackedFinding originalFindingInChangedCode =
						idsToChangedCodeFindings.remove(findingInChangedCode.getId());
				if (originalFindingInChangedCode != null) {
					// Finding in changed code was already in the ancestor
					changedFindingsWithoutMergeCommits.add(originalFindingInChangedCode);
				}
			}

			// Stops scanning ancestors once every finding has been matched.
			if (idsToChangedCodeFindings.isEmpty()) {
				break;
			}
		}
		return new ArrayList<>(changedFindingsWithoutMergeCommits);
	}

}
