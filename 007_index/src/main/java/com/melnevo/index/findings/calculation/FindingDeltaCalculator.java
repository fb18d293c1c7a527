/*
 * Computes the finding delta between two commits for one uniform path. End findings not alive at
 * the start count as added, start findings whose ids are absent at the end count as removed, and
 * end findings already alive at the start go to the retriever to be checked for changed code. When
 * the full delta is requested, it also updates death commits in the TrackedFindingsByIdIndex at
 * the head of the end branch, for added or changed-code findings that are no longer present at
 * that branch's latest commit. All finding data comes through the given IFindingsRetriever.
 */
package com.melnevo.index.findings.calculation;

import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class FindingDeltaCalculator {

	public static FindingDelta computeUnfilteredDelta(String uniformPath, CommitDescriptor start, CommitDescriptor end,
			boolean numericDeltaOnly, IFindingsRetriever findingsRetriever, FindingsCalculationInfo calculationInfo) throws StorageException {
		// check which end findings already existed at start
		Map<String, TrackedFinding> endFindingsAtUniformPath = findingsRetriever.getFindingsById(uniformPath, end);
		// The end findings' ids are looked up at the start commit and kept only if alive there, so
		// a finding that existed but was dead at start still counts as added.
		Set<String> endFindingIDsExistingAtStart = calculateEndFindingsAtStart(start, findingsRetriever, endFindingsAtUniformPath);

		Map<String, TrackedFinding> startFindingsAtUniformPath = findingsRetriever.getFindingsById(uniformPath, start);
		// Removed findings use a plain key intersection rather than the alive check, so the two
		// sides decide membership differently.
		Set<String> commonStartAndEndFindings = CollectionUtils.intersectionSet(startFindingsAtUniformPath.keySet(),
				endFindingsAtUniformPath.keySet());

		// filter out findings that already existed at start (from endFindings) or still exist at the end (from startFindings)
		Map<String, TrackedFinding> addedFindings = CollectionUtils.copyWithEntriesRemoved(endFindingsAtUniformPath,
				endFindingIDsExistingAtStart);
		// Example: start ids {a, b} and end ids {b, c}, with b alive at start, give added {c} and
		// removed {a}, and only b is checked for changed code.
		Map<String, TrackedFinding> removedFindings = CollectionUtils.copyWithEntriesRemoved(startFindingsAtUniformPath,
				commonStartAndEndFindings);
		// Only the start timestamp is passed here, not the start commit descriptor.
		List<TrackedFinding> findingsInChangedCodeOrSpecItems = getFindingsInChangedCodeOrSpecItems(start.getTimestamp(),
				end,
				findingsRetriever, endFindingsAtUniformPath, endFindingIDsExistingAtStart);

		// only update death commits when the full delta is requested
		if (!numericDeltaOnly) {
			// Head findings are taken at the latest commit on the end commit's branch, not at the
			// end commit itself.
			updateDeathCommits(end, addedFindings.values(), findingsInChangedCodeOrSpecItems,
					findingsRetriever.getFindingIds(uniformPath, CommitDescriptor.latestOnBranch(end.getBranchName())),
					calculationInfo);
		}

		return FindingDelta.create(addedFindings.values(), findingsInChangedCodeOrSpecItems, removedFindings.values());
	}

	private static @NonNull Set<String> calculateEndFindingsAtStart(CommitDescriptor start,
			IFindingsRetriever findingsRetriever, Map<String, TrackedFinding> endFindings) throws StorageException {
		List<TrackedFinding> endFindingsThatExistedAtStart = findingsRetriever.getFindings(endFindings.keySet().stream().toList(),
				start);
		// Null results for ids that are unknown at start are skipped, just like findings that were
		// not alive then.
		return endFindingsThatExistedAtStart.stream().filter(finding -> finding != null && finding.isAlive()).map(TrackedFinding::getId)
				.collect(Collectors.toSet());
	}

	private static void updateDeathCommits(CommitDescriptor end, Collection<TrackedFinding> filteredAddedFindings,
			Collection<TrackedFinding> filteredChangedCodeFindings, Set<String> headFindings,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		HistoryAccessOption accessBranchHead = HistoryAccessOption.readHead(end.getBranchName());

		// After the union, the filter keeps only the findings whose ids are absent at the branch
		// head, so only those get their death commits updated.
		List<TrackedFinding> findingsToUpdate = CollectionUtils.unionList(filteredAddedFindings, filteredChangedCodeFindings);
		findingsToUpdate = CollectionUtils.filter(findingsToUpdate, finding -> !headFindings.contains(finding.getId()));
		calculationInfo.projectStorageSystem().openProjectIndex(TrackedFindingsByIdIndex.class, accessBranchHead)
				.updateDeathCommits(findingsToUpdate);
	}

	private static List<TrackedFinding> getFindingsInChangedCodeOrSpecItems(long startTimestamp, CommitDescriptor end,
			IFindingsRetriever findingsRetriever, Map<String, TrackedFinding> findings,
			Set<String> commonFindingIDs) throws StorageException {
		// Uses the end versions of the findings that were alive at start, so the retriever judges
		// them against the start timestamp.
		List<TrackedFinding> commonFindings = commonFindingIDs.stream().map(findings::get).toList();
		return findingsRetriever.getFindingsInChangedCode(startTimestamp, end, commonFindings);
	}
}
