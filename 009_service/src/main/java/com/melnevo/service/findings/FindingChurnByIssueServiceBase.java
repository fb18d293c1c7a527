/*
 * Builds the finding churn of one issue. The issue ID string is looked up in the issue history and
 * issue indexes, the commits mapped to the issue give the branch, and the churn comes either from
 * a blacklist-aware lookup or straight from the churn-list index. In both cases death commits and
 * locations are then updated on that branch, and resolved findings can then be removed.
 */
package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.repository.FirstLastCommit;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.utils.IssueUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import jakarta.ws.rs.NotFoundException;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class that handles retrievals of finding churn lists from an issue's perspective.
 */
public class FindingChurnByIssueServiceBase extends ApiBase {

	/**
	 * Returns the finding churn for the given issue ID on the branch of the issue's commits.
	 *
	 * @see FindingsServiceUtils#getFindingChurnForIssue(MelnevoIssueId, FindingChurnListIndex,
	 * RepositoryCommitIssueMappingIndex)
	 */
	protected FindingChurnList getFindingChurn(String issueId, boolean filterHiddenFindings, boolean filterResolvedFindings) throws StorageException {
		// Throws NotFoundException before the mapping index is read when no issue matches the
		// given string.
		MelnevoIssueId parsedIssueId = getActualIssueId(issueId);
		RepositoryCommitIssueMappingIndex mappingIndex = openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
		List<CommitDescriptor> issueCommits = mappingIndex.getCommitsForIssue(parsedIssueId);
		// If no first/last commit can be taken from the issue's commits, the project's default
		// branch is used.
		String branch = determineIssueBranch(issueCommits);

		FindingChurnListIndex findingChurnListIndex = openProjectIndex(FindingChurnListIndex.class, null);

		FindingChurnList findingChurnList;
		// The blacklist-aware path works from the storage system and the mapping index and gets
		// the resolved flag. The other path reads the churn-list index directly. If either finds
		// nothing, the result is an empty churn at the latest commit of the branch.
		if (filterHiddenFindings) {
			findingChurnList = FindingsServiceUtils.getBlacklistAwareFindingChurnForIssue(getProjectStorageSystem(), parsedIssueId, branch, mappingIndex, filterResolvedFindings)
					.orElse(createEmptyFindingsChurn(branch));
		} else {
			findingChurnList = FindingsServiceUtils.getFindingChurnForIssue(parsedIssueId, findingChurnListIndex, mappingIndex)
					.orElse(createEmptyFindingsChurn(branch));
		}

		// Runs on every result, the empty fallback included.
		FindingsServiceUtils.updateDeathCommitsAndLocations(getProjectStorageSystem(), branch, findingChurnList);

		// Done after the death commits and locations are updated, so removal sees the updated
		// data.
		if (filterResolvedFindings) {
			findingChurnList.removeResolvedFindings();
		}
		return findingChurnList;
	}

	private MelnevoIssueId getActualIssueId(String issueId) throws StorageException {
		IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);
		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
		// From here on the ID of the issue that was found is used, not the raw string, which
		// serves only as the lookup key.
		Optional<MelnevoIssue> issue = IssueUtils.getSingleIssueHistoryForId(issueHistoryIndex, (IssueIndexBase) issueIndex, issueId, true);
		if (issue.isEmpty()) {
			throw new NotFoundException("Unknown issue with ID '" + issueId + "'.");
		}
		return issue.get().getId();
	}

	/**
	 * Anchored at the latest commit of the branch, so an issue without churn still yields a list
	 * tied to that branch.
	 */
	private static FindingChurnList createEmptyFindingsChurn(String branch) {
		return new FindingChurnList(CommitDescriptor.latestOnBranch(branch));
	}

	private String determineIssueBranch(List<CommitDescriptor> issueCommits) throws StorageException {
		// The branch of the last commit wins. For example, if the issue's last mapped commit is on
		// branch "release", the churn is read for "release". A null from extractFromList falls
		// back to the default branch.
		return Optional.ofNullable(FirstLastCommit.extractFromList(issueCommits)).map(firstLastCommit -> firstLastCommit.lastCommit.getBranchName()).orElse(getDefaultBranchName());
	}
}
