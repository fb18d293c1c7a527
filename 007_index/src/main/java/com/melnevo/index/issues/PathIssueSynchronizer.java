/*
 * Keeps the path-to-issue index current for each analysed commit. execute first collects the issue
 * ids that the commit references; there are none for merge commits or when the mapping index has
 * no entry. It then takes the code paths from the element-history delta. For a merge, mappings for
 * those paths are first copied from every parent index after the first. Each path's history change
 * type then sorts it into added, updated/deleted or moved lists, which are written in a single
 * updateMappings call.
 */
package com.melnevo.index.issues;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.issues.PathIssueIndex.PathMove;
import com.melnevo.index.issues.PathIssueIndex.PathToIssuesMapping;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath.EType;

/**
 * Updates the {@link PathIssueIndex} by computing affected issues for uniform
 * paths based on commit message references (read from the
 * {@link RepositoryCommitIssueMappingIndex}) and the
 * {@link ElementHistoryIndex}. If the analysis is executed for a merge commit,
 * the mappings of the affected paths from all parents except the first are
 * copied into the merge commit index.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class PathIssueSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	@DeltaSource(ElementHistoryIndex.class)
	private KeyDelta elementHistoryDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementHistoryIndex elementHistoryIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PathIssueIndex pathIssueIndex;

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<PathIssueIndex> parentIssuesPathIndices;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	RepositoryCommitIssueMappingIndex repositoryCommitIssueMappingIndex;

	@Override
	public void execute() throws SolmeRioException {

		List<MelnevoIssueId> issueIds = getIssueIdsForSchedulingCommit();
		updatePathIssueMappings(issueIds);
	}

	/**
	 * Merge commits contribute no issue ids of their own, so they only gain mappings through the
	 * merge copy. A null lookup result becomes an empty list, so the caller never gets null.
	 */
	private List<MelnevoIssueId> getIssueIdsForSchedulingCommit() throws StorageException {

		if (isMergeCommit()) {
			return Collections.emptyList();
		}
		List<MelnevoIssueId> issuesForCommit = repositoryCommitIssueMappingIndex.getIssuesForCommit(getSchedulingCommit());
		if (issuesForCommit == null) {
			return Collections.emptyList();
		}
		return issuesForCommit;
	}

	/**
	 * A commit counts as a merge only when its descriptor is parented and reports itself as a
	 * merge; any other descriptor type yields false.
	 */
	private boolean isMergeCommit() {
		return getSchedulingCommit() instanceof ParentedCommitDescriptor parentedCommitDescriptor
				&& parentedCommitDescriptor.isMergeCommit();
	}

	/** Updates the {@link #pathIssueIndex} index with new affected issues. */
	private void updatePathIssueMappings(@Nullable List<MelnevoIssueId> issuesReferencedInSchedulingCommit)
			throws StorageException {
		List<String> codeUniformPaths = getAffectedCodePaths();

		// This runs before the empty check, so a merge attempts the copy even when no code paths
		// were found.
		if (this.isMergeCommit()) {
			copyMappingsToMergeTarget(codeUniformPaths);
		}
		if (codeUniformPaths.isEmpty()) {
			return;
		}

		Map<String, ElementHistoryEntry> historyEntriesByPaths = elementHistoryIndex
				.getHistoryEntriesByPaths(codeUniformPaths);

		// issueIds stays null when the commit references no issue. Added, edited and deleted paths
		// are then skipped below, while moves are still recorded with a null issue list.
		List<MelnevoIssueId> issueIds = null;
		if (issuesReferencedInSchedulingCommit != null && !issuesReferencedInSchedulingCommit.isEmpty()) {
			issueIds = new ArrayList<>(issuesReferencedInSchedulingCommit);
		}

		List<PathToIssuesMapping> addedPaths = new ArrayList<>();
		List<PathToIssuesMapping> updatedAndDeletedPaths = new ArrayList<>();
		List<PathMove> movedPaths = new ArrayList<>();

		for (String uniformPath : codeUniformPaths) {
			computePathUpdatesAndDeletes(uniformPath, historyEntriesByPaths, issueIds, addedPaths, updatedAndDeletedPaths, movedPaths);
		}

		pathIssueIndex.updateMappings(addedPaths, updatedAndDeletedPaths, movedPaths);
	}

	private List<String> getAffectedCodePaths() {
		// Only keys whose parsed uniform path has type CODE are kept; all other element kinds in
		// the history delta are ignored.
		return elementHistoryDelta.getAllKeysAsStrings().stream()
				.filter(path -> {
					UniformPath uniformPath = UniformPath.parse(path);
					return uniformPath.getType() == EType.CODE;
				}).toList();
	}

	private static void computePathUpdatesAndDeletes(String uniformPath, Map<String, ElementHistoryEntry> historyEntriesByPaths, @Nullable List<MelnevoIssueId> issueIds, List<PathToIssuesMapping> addedPaths, List<PathToIssuesMapping> updatedAndDeletedPaths, List<PathMove> movedPaths) {
		// Each path must have an entry in the map, because the entry is used without a null check.
		ElementHistoryEntry historyEntry = historyEntriesByPaths.get(uniformPath);
		EElementHistoryChangeType changeType = historyEntry.getChangeType();
		// Example: with commit issues [A], an ADD or COPY of x adds x→[A] to addedPaths, and an
		// EDIT or DELETE of x adds x→[A] to updatedAndDeletedPaths. A MOVE from y to x becomes
		// PathMove(y, x, [A]). Any change type not listed here adds nothing.
		switch (changeType) {
			case ADD, COPY:
				if (issueIds != null) {
					addedPaths.add(new PathToIssuesMapping(uniformPath, issueIds));
				}
				break;
			case EDIT, DELETE:
				if (issueIds != null) {
					updatedAndDeletedPaths.add(new PathToIssuesMapping(uniformPath, issueIds));
				}
				break;
			case MOVE:
				String originPath = historyEntry.getOriginPath();
				// A move without an origin cannot be recorded, so the path is logged and skipped
				// instead of failing the whole step.
				if (originPath == null) {
					LOGGER.error("Expected an origin path for uniform path {} for history entry with EElementHistoryChangeType.MOVE, but was null.", uniformPath);
					return;
				}
				movedPaths.add(new PathMove(originPath, uniformPath, issueIds));
				break;
		}
	}

	/**
	 * Copies affected path to issue mappings (and vice versa) from all parents
	 * except the first to the current index.
	 */
	private void copyMappingsToMergeTarget(List<String> uniformPaths) throws StorageException {
		// The loop starts at 1 to skip the first parent. For a two-parent merge, only the second
		// parent's mappings for the affected paths are copied, first path-to-issues and then
		// issue-to-paths.
		for (int i = 1; i < parentIssuesPathIndices.size(); i++) {
			PathIssueIndex affectedIssueByPathIndexSourceBranch = parentIssuesPathIndices.get(i);
			// path to issue Ids
			Map<String, @NonNull List<MelnevoIssueId>> sourceBranchIssuesByPath = affectedIssueByPathIndexSourceBranch
					.getPathToIssuesMapping(uniformPaths);
			pathIssueIndex.updatePathToIssuesMappings(sourceBranchIssuesByPath);

			// reverse mapping issue Id to paths
			Map<MelnevoIssueId, @NonNull List<String>> sourceBranchPathsByIssue = affectedIssueByPathIndexSourceBranch
					.getIssueToPathsMappingsForUniformPaths(uniformPaths);
			pathIssueIndex.updateIssueToPathsMappings(sourceBranchPathsByIssue);
		}
	}
}
