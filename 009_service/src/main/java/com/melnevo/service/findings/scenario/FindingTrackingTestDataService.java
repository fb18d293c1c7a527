/*
 * Serves a debug GET endpoint, gated by an administrative global permission, that builds a
 * FindingTrackingTestScenario for one commit. It resolves the commit and fetches the repository
 * log entries for the files recorded for it. It then opens token-element and tracked-findings
 * indexes as they read at the commit's timestamp and at each parent's timestamp. buildScenario
 * walks the log entries and records, per parent position, each file's old content and findings,
 * plus its new content and findings unless the entry is a deletion.
 */
package com.melnevo.service.findings.scenario;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service to capture the data of finding tracking in a {@link FindingTrackingTestScenario}. The scenario
 * contains the state of the parent commits before finding tracking and the state of the given commit after finding tracking.
 */
@Path("api/projects/{project}/debug/finding-tracking-test-data")
public class FindingTrackingTestDataService extends ApiBase {
	/**
	 * Returns the finding tracking scenario for the given commit, using the states of its parent commits as old
	 * state and the state of the commit itself as new state.
	 */
	@Operation(summary = "Get findings tracking scenario", description = "Returns the tracking scenario derived from the revision specified via the t parameter.")
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public FindingTrackingTestScenario getScenario(
			@QueryParam("t") UnresolvedCommitDescriptor unresolvedCommit) throws StorageException {
		CommitDescriptor commit = resolve(unresolvedCommit);
		RepositoryLogFileIndex logFileIndex = openProjectIndex(RepositoryLogFileIndex.class, null);
		List<RepositoryLogFileEntry> logEntries = logFileIndex.getEntriesByCommit(commit);
		// A null or empty log for the commit is rejected as a bad request instead of producing an
		// empty scenario.
		if (CollectionUtils.isNullOrEmpty(logEntries)) {
			throw new BadRequestException("No log entries found for commit: " + commit);
		}

		ParentedCommitDescriptor parentedCommit = openCommitDescriptorIndex().getCommit(commit);
		// A first parent is required because the scenario's old state comes only from parent
		// commits.
		if (parentedCommit == null || parentedCommit.getFirstParentCommit() == null) {
			throw new BadRequestException("Selected commit without parent commit!");
		}

		TokenElementIndex newContentIndex = openTokenElementIndex(commit);
		TrackedFindingsIndex newFindingIndex = openTrackedFindingsIndex(commit);

		// The two old lists are filled in the same loop, so position i in both refers to the same
		// parent, and addOldFile uses that position to pick the matching findings index.
		List<TokenElementIndex> oldContentIndexes = new ArrayList<>();
		List<TrackedFindingsIndex> oldFindingsIndexes = new ArrayList<>();
		for (CommitDescriptor parent : parentedCommit.getParentCommits()) {
			oldContentIndexes.add(openTokenElementIndex(parent));
			oldFindingsIndexes.add(openTrackedFindingsIndex(parent));
		}

		return buildScenario(logEntries, newContentIndex, oldContentIndexes, newFindingIndex, oldFindingsIndexes);
	}

	private TrackedFindingsIndex openTrackedFindingsIndex(CommitDescriptor commit) throws StorageException {
		// Reading at the commit's branch and timestamp makes the findings reflect the state at
		// that commit rather than the latest state.
		return openProjectIndex(TrackedFindingsIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
	}

	private TokenElementIndex openTokenElementIndex(CommitDescriptor commit) throws StorageException {
		return TokenElementIndex.open(getProjectStorageSystem(),
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
	}

	/**
	 * Collects new and old findings and file contents from the indexes.
	 */
	private static FindingTrackingTestScenario buildScenario(List<RepositoryLogFileEntry> logEntries,
															 TokenElementIndex newContentIndex, List<TokenElementIndex> oldContentIndexes,
															 TrackedFindingsIndex newFindingIndex, List<TrackedFindingsIndex> oldFindingIndexes) throws StorageException {
		// Passing the parent count pre-creates one file map and one findings list per parent,
		// which addOldFile later addresses by parentNumber.
		FindingTrackingTestScenario scenario = new FindingTrackingTestScenario(oldContentIndexes.size());

		for (RepositoryLogFileEntry logEntry : logEntries) {
			String uniformPath = logEntry.getUniformPath().toStringAsMigrationFrontier();
			// Each logged path is looked up in every parent, so a merge commit contributes one old
			// version per parent that holds the file.
			for (int i = 0; i < oldContentIndexes.size(); i++) {
				TokenElementInfo oldContent = oldContentIndexes.get(i).getTokenElement(uniformPath);
				addOldFile(oldFindingIndexes, scenario, uniformPath, i, oldContent, oldContentIndexes.size());
			}
			// Deleted entries get no new content or findings; only their old versions are
			// recorded.
			if (!logEntry.isDeleted()) {
				scenario.addNewFile(newContentIndex.getTokenElement(uniformPath),
						newFindingIndex.getFindings(uniformPath));
			}
		}
		return scenario;
	}

	private static void addOldFile(List<TrackedFindingsIndex> oldFindingIndexes, FindingTrackingTestScenario scenario, String uniformPath, int parentNumber, TokenElementInfo oldContent, int oldContentIndexesSize) throws StorageException {
		// With exactly one parent, a missing old version raises StorageException. With several
		// parents that parent is skipped: for example, with two parents and a file present only in
		// parent 1, the file is added under index 1 only.
		if (oldContent == null) {
			if (oldContentIndexesSize == 1) {
				throw new StorageException("No old content found for " + uniformPath);
			}
			return;
		}
		scenario.addOldFile(oldContent, oldFindingIndexes.get(parentNumber).getFindings(uniformPath), parentNumber);
	}

}
