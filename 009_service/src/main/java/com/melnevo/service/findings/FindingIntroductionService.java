/*
 * Resolves the requested commit, loads the named findings there, and maps each returned finding's
 * id to the timestamp at which it first appeared on the queried branch. A finding born on that
 * branch uses its birth commit's timestamp directly. Otherwise the branch's commits back to the
 * birth time are gathered and binary-searched by opening the findings index at each probed commit.
 * The search assumes the list is ordered so that commits lacking the finding all come before those
 * containing it.
 */
package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.IFindingsRetriever;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.Path;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Service to calculate the timestamp at which findings were introduced to a specific branch. */
@Path("api/projects/{project}/findings/introduction-timestamp")
public class FindingIntroductionService extends ApiBase implements IFindingIntroductionServiceApi {

	@Override
	public Map<String, Long> getIntroductionTimestamp(List<String> findingIds,
			UnresolvedCommitDescriptor unresolvedCommit) throws StorageException {
		CommitDescriptor commit = resolveExact(unresolvedCommit);
		Map<String, Long> introductionTimestampPerFindingId = new HashMap<>();
		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(serviceInfo.getPrimaryPublicId(),
				getProjectStorageSystem(), getIndexLayer());
		IFindingsRetriever findingsRetriever = IFindingsRetriever.getFindingsRetriever(false, false,
				unresolvedCommit.getBranchName(), calculationInfo);
		List<TrackedFinding> findings = findingsRetriever.getFindings(findingIds, commit);
		for (TrackedFinding finding : findings) {
			// A null entry gets no key, so the returned map can hold fewer ids than were
			// requested.
			if (finding == null) {
				continue;
			}
			long introductionTimestampOnBranch = findIntroductionTimestampOnBranch(
					finding, commit);
			introductionTimestampPerFindingId.put(finding.getId(), introductionTimestampOnBranch);
		}
		return introductionTimestampPerFindingId;
	}

	private long findIntroductionTimestampOnBranch(TrackedFinding finding, CommitDescriptor resolvedCommit)
			throws StorageException {
		String branch = resolvedCommit.getBranchName();
		CommitDescriptor birthCommit = finding.getBirthCommit();
		// Fast path: no history lookup is needed when the finding was born on the queried branch
		// itself.
		if (birthCommit.getBranchName().equals(branch)) {
			return birthCommit.getTimestamp();
		}
		List<CommitDescriptor> branchCommits = getBranchCommitsInRange(branch, resolvedCommit,
				birthCommit.getTimestamp());
		return binarySearchIntroductionTimestamp(finding.getId(), branchCommits);
	}

	private List<CommitDescriptor> getBranchCommitsInRange(String branch, CommitDescriptor lastCommit,
			long lowerBoundExclusive) throws StorageException {
		// History is read from lastCommit down to the birth timestamp, then only commits on the
		// branch itself are kept.
		List<CommitDescriptor> allCommits = List.copyOf(openCommitDescriptorIndex().getCommitHistory(lastCommit, lowerBoundExclusive));
		return allCommits.stream().filter(commit -> commit.getBranchName().equals(branch)).toList();
	}

	private long binarySearchIntroductionTimestamp(String findingId, List<CommitDescriptor> commits)
			throws StorageException {
		CCSMAssert.isNotEmpty(commits,
				"There should be at least the commit that introduced the finding on the queried branch at this point.");

		int low = 0;
		int high = commits.size() - 1;

		// Searches the first commit at which the finding exists
		while (low < high) {
			// Computed as low plus half the gap so that large indices cannot overflow. Example
			// with five commits where the finding first exists at index 3: mid 2 is absent so low
			// becomes 3, then mid 3 is present so high becomes 3, and the loop ends.
			int mid = low + (high - low) / 2;
			TrackedFinding midFinding = openProjectIndex(TrackedFindingsByIdIndex.class,
					HistoryAccessOption.readCommit(commits.get(mid))).getFinding(findingId);

			if (midFinding != null) {
				// The finding exists at mid, so mid stays in range as a candidate for the first
				// such commit.
				high = mid;
			} else {
				low = mid + 1;
			}
		}

		// The loop ends with low equal to high, the earliest commit found holding the finding.
		return commits.get(low).getTimestamp();
	}
}
