/*
 * For each scheduling commit that carries work item changes, reads the change entries recorded for
 * that commit and mirrors them into the repository-side indexes as a code commit. execute first
 * adds the commit to the commit tree and persists it. It then hands that tree and the changes to
 * the project repository change index, writes one summary log entry and one log file entry per
 * changed path, and finally records the commit in the first-code-commit index. The revision used
 * throughout is the commit timestamp as a decimal string, so the tree node and the log entry of
 * one commit share that key.
 */
package com.melnevo.index.issues.updater;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.ERepositoryChangeType;
import com.melnevo.index.repository.FirstCodeCommitIndex;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.TimestampAdjustmentIndex;
import com.melnevo.index.repository.committree.AdjustAllCommits;
import com.melnevo.index.repository.committree.ICommitTreeNodeAdjuster;
import com.melnevo.index.requirements_tracing.index.SpecItemChangesIndex;
import com.melnevo.wia.MelnevoIssue;

import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Updates the repository indexes for changes in the underlying WorkItem database (i.e., for each commit with work item
 * changes we record a corresponding entry in the commit tree, the repository log index, the repository log file index
 * and the project repository change index).
 */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS, EAnalysisStepParameter.IGNORE_FOR_ROLLBACK })
public class IssueRepositoryUpdater<T extends MelnevoIssue> extends ChangeProcessorAnalysisStep {

	// Read only; supplies the change entries of the scheduling commit under the same index name
	// that the delta source below watches.
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "single-specitemchanges")
	protected SpecItemChangesIndex changeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected ProjectRepositoryChangeIndex projectRepositoryChangeIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "commit-tree")
	protected CommitTreeIndex commitTreeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryLogIndex repositoryLogIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryLogFileIndex repositoryLogFileIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FirstCodeCommitIndex firstCodeCommitIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TimestampAdjustmentIndex timestampAdjustmentIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex projectMetaIndex;

	@DeltaSource(value = SpecItemChangesIndex.class, indexName = "single-specitemchanges")
	protected KeyDelta changeDelta;

	// Passed through unchanged to the commit tree merge and to each summary log entry.
	@StepParameter(IssueTrackerContentUpdaterBase.CONNECTOR_ID_PARAMETER)
	protected String connectorId;

	@Override
	public void execute() throws Exception {
		List<RepositoryChangeEntry> changes = changeIndex.getEntriesForCommit(getSchedulingCommit());
		// The tree must be updated first, because updateRepositoryChangeIndex merges the already
		// persisted tree that now holds the new node.
		CommitTree commitTree = updateCommitTree();
		updateRepositoryChangeIndex(changes, commitTree);
		updateRepositoryLogIndex(changes);
		updateRepositoryLogFileIndex(changes);
		updateFirstCodeCommitIndex();
	}

	private void updateFirstCodeCommitIndex() throws StorageException {
		firstCodeCommitIndex.insertCodeCommit(getSchedulingCommit());
	}

	private void updateRepositoryLogFileIndex(List<RepositoryChangeEntry> changes) throws StorageException {
		// Produces one file entry per change entry, in list order; an empty change list inserts
		// nothing, yet the summary log entry is still written.
		repositoryLogFileIndex.insertEntries(CollectionUtils.map(changes, this::toRepositoryLogFileEntry));
	}

	@NonNull
	private RepositoryLogFileEntry toRepositoryLogFileEntry(RepositoryChangeEntry change) {
		return new RepositoryLogFileEntry(getSchedulingCommit(), change.getRepositoryPath(),
				ECommitType.CODE_COMMIT, EExternalAnalysisResultType.ISSUES, isDeletion(change));
	}

	// Only DELETE yields true; ADD and EDIT both count as non-deletions.
	private static boolean isDeletion(RepositoryChangeEntry change) {
		return change.getChangeType() == ERepositoryChangeType.DELETE;
	}

	private void updateRepositoryLogIndex(List<RepositoryChangeEntry> changes) throws StorageException {
		repositoryLogIndex.setEntry(buildRepositoryLogEntry(changes));
	}

	private void updateRepositoryChangeIndex(List<RepositoryChangeEntry> changes,
			CommitTree commitTree) throws StorageException {
		projectRepositoryChangeIndex.addChangedFiles(changes);
		// The tree is merged under the project's default branch name from the meta index, not
		// under the commit's own branch name.
		projectRepositoryChangeIndex.mergeCommitTree(commitTree, projectMetaIndex.getDefaultBranchName(), connectorId);
	}

	private CommitTree updateCommitTree() throws StorageException {
		// Changes below only live in memory until persist() is called at the end of this method.
		CommitTree commitTree = commitTreeIndex.loadTree();

		CommitDescriptor schedulingCommit = getSchedulingCommit();
		// The parent is the newest revision the tree already has for this branch; the first commit
		// on a branch gets an empty parent list.
		List<CommitTreeRevision> parentCommits = getParentCommits(commitTree, schedulingCommit.getBranchName());
		commitTree.addNode(toCommitTreeRevision(schedulingCommit), schedulingCommit.getTimestamp(), parentCommits);
		// Replaces the live branch set with just the scheduling commit's branch.
		commitTree.setLiveBranchNames(Collections.singleton(schedulingCommit.getBranchName()));

		updateCommitStatus(commitTree);
		commitTree.persist();
		return commitTree;
	}

	private static @NonNull List<@NonNull CommitTreeRevision> getParentCommits(CommitTree commitTree,
			String branchName) {
		// Example: if the tree's latest revision on branch "main" is "1000", the result is a
		// single CommitTreeRevision("1000", "main"); an empty Optional yields an empty list.
		return commitTree.getLatestContainedRevisionForBranch(branchName)
				.map(revision -> new CommitTreeRevision(revision, branchName))
				.map(List::of)
				.orElseGet(Collections::emptyList);
	}

	@NonNull
	private CommitTreeRevision toCommitTreeRevision(CommitDescriptor schedulingCommit) {
		return new CommitTreeRevision(getRevision(schedulingCommit), schedulingCommit.getBranchName());
	}

	private void updateCommitStatus(CommitTree commitTree) throws StorageException {
		// Timestamps of every raw node are adjusted before the status pass below.
		ICommitTreeNodeAdjuster commitTreeNodeAdjuster = new AdjustAllCommits(timestampAdjustmentIndex);
		commitTreeNodeAdjuster.adjustTimestamps(commitTree.getAllRawNodes());
		for (CommitTreeNode node : commitTree.getAllNodes()) {
			// Compares the original timestamp, so timestamp adjustment does not change which nodes
			// are marked. Example: with a scheduling timestamp of 1000, schedulable nodes at 900
			// and 1000 become scheduled and processed, while a node at 1100 is left alone.
			if (node.getOriginalTimestamp() <= getSchedulingCommit().getTimestamp() && node.isSchedulable()) {
				node.setScheduled();
				node.setProcessed();
			}
		}
	}

	@NonNull
	private RepositoryLogEntry buildRepositoryLogEntry(List<RepositoryChangeEntry> changes) {
		// We only create a single log entry summarizing the changes, the actual details of the changes are recorded in
		// the single log file entries created by updateRepositoryLogFileIndex()
		int added = 0, deleted = 0, changed = 0;
		// Example: two ADD entries and one DELETE entry give added=2, changed=0, deleted=1. Any
		// other type throws, and by then the commit tree and the change index have already been
		// written.
		for (RepositoryChangeEntry change : changes) {
			switch (change.getChangeType()) {
				case ADD -> added++;
				case DELETE -> deleted++;
				case EDIT -> changed++;
				default -> throw new UnsupportedOperationException("Unsupported change type: %s".formatted(change.getChangeType()));
			}
		}
		// The constructor takes the counts in the order added, changed, deleted, which differs
		// from the order in which they are declared above.
		return new RepositoryLogEntry(getRevision(getSchedulingCommit()), getSchedulingCommit(), "Work Item update",
				"Melnevo", added, changed, deleted, connectorId, ECommitType.CODE_COMMIT);
	}

	@NonNull
	private String getRevision(CommitDescriptor commit) {
		// The commit timestamp serves as the revision identifier.
		return String.valueOf(commit.getTimestamp());
	}
}
