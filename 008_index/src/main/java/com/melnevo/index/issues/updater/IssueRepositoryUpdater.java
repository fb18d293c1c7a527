/*
 * Records a batch of issue changes as if it were a code commit in the repository indices. It reads
 * the change entries stored for the scheduling commit and adds a node for that commit to the
 * commit tree. It then marks the earlier schedulable nodes as done and persists the tree. Next it
 * writes the changes to the project change index, one log entry with add, edit and delete counts,
 * and one log file entry per path. The tree is updated first because the project change index
 * merges the persisted tree.
 */
package com.melnevo.index.issues.updater;

import static com.melnevo.core.analysis.EAnalysisStepParameter.IGNORE_FOR_ROLLBACK;
import static com.melnevo.core.analysis.EAnalysisStepParameter.MERGE_INPUT_DELTAS;
import static com.melnevo.core.analysis.EIndexAccessMode.READ_ONLY;
import static com.melnevo.core.analysis.EIndexAccessMode.READ_WRITE;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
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

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NonNull;

/**
 * {@link AnalysisStep} which updates the state of the repository indices when the issue commits switches to a new
 * state.
 */
@AnalysisStep(hints = {MERGE_INPUT_DELTAS, IGNORE_FOR_ROLLBACK})
public class IssueRepositoryUpdater extends ChangeProcessorAnalysisStep {

	/** The index storing issue changes */
	@IndexAccess.Dynamic(READ_ONLY)
	protected SpecItemChangesIndex changeIndex;

	// Receives both the changed files and the merged commit tree, keyed by the default branch name
	// and the connector id.
	@IndexAccess(READ_WRITE)
	protected ProjectRepositoryChangeIndex projectRepositoryChangeIndex;

	/** The commit tree index */
	@IndexAccess.Dynamic(READ_WRITE)
	protected CommitTreeIndex commitTreeIndex;

	/** The repository log index */
	@IndexAccess(READ_WRITE)
	protected RepositoryLogIndex repositoryLogIndex;

	// Gets one file entry per change entry of the scheduling commit.
	@IndexAccess(READ_WRITE)
	protected RepositoryLogFileIndex repositoryLogFileIndex;

	/** The timestamp adjustment index */
	@IndexAccess(READ_WRITE)
	private TimestampAdjustmentIndex timestampAdjustmentIndex;

	// Read only for the default branch name passed when merging the commit tree.
	@IndexAccess(READ_ONLY)
	private MetaIndex projectMetaIndex;

	/** The delta of the {@link SpecItemChangesIndex} relative to the preceding commit */
	@DeltaSource.Dynamic(SpecItemChangesIndex.class)
	protected KeyDelta changeDelta;

	/** See {@link IssueTrackerContentUpdaterBase#CONNECTOR_ID_PARAMETER} */
	@StepParameter(IssueTrackerContentUpdaterBase.CONNECTOR_ID_PARAMETER)
	protected String connectorId;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() throws Exception {
		// Read once and shared by the three index updates below, so all of them see the same set
		// of entries.
		List<RepositoryChangeEntry> changes = changeIndex.getEntriesForCommit(getSchedulingCommit());
		// Must run before the change index update, which merges the returned tree.
		CommitTree commitTree = updateCommitTree();
		updateRepositoryChangeIndex(changes, commitTree);
		updateRepositoryLogIndex(changes);
		updateRepositoryLogFileIndex(changes);
	}

	private void updateRepositoryLogFileIndex(List<RepositoryChangeEntry> changes) throws StorageException {
		// Maps each change entry to a log file entry, keeping list order.
		repositoryLogFileIndex.insertEntries(CollectionUtils.map(changes, this::toRepositoryLogFileEntry));
	}

	private @NonNull RepositoryLogFileEntry toRepositoryLogFileEntry(RepositoryChangeEntry change) {
		// Every entry is typed as a code commit with an issues result type. The deletion flag is
		// set only for DELETE changes.
		return new RepositoryLogFileEntry(getSchedulingCommit(), change.getRepositoryPath(), ECommitType.CODE_COMMIT,
				EExternalAnalysisResultType.ISSUES,
				isDeletion(change)
		);
	}

	private static boolean isDeletion(RepositoryChangeEntry change) {
		return change.getChangeType() == ERepositoryChangeType.DELETE;
	}

	private void updateRepositoryLogIndex(List<RepositoryChangeEntry> changes) throws StorageException {
		repositoryLogIndex.setEntry(buildRepositoryLogEntry(changes));
	}

	private void updateRepositoryChangeIndex(List<RepositoryChangeEntry> changes, CommitTree commitTree)
			throws StorageException {
		projectRepositoryChangeIndex.addChangedFiles(changes);
		// The tree is merged under the project's default branch name and this step's connector id.
		projectRepositoryChangeIndex.mergeCommitTree(commitTree, projectMetaIndex.getDefaultBranchName(), connectorId);
	}

	private CommitTree updateCommitTree() throws StorageException {
		CommitTree commitTree = commitTreeIndex.loadTree();
		CommitDescriptor schedulingCommit = getSchedulingCommit();
		// The new node's parent is the latest revision already in the tree for the same branch, or
		// no parent if the branch has none yet.
		List<CommitTreeRevision> parentCommits = getParentCommits(commitTree, schedulingCommit.getBranchName());
		// The node's revision is the decimal commit timestamp, so timestamp 42 gives revision
		// "42".
		commitTree.addNode(toCommitTreeRevision(schedulingCommit), schedulingCommit.getTimestamp(), parentCommits);
		// Only the scheduling commit's branch stays live in the tree.
		commitTree.setLiveBranchNames(Collections.singleton(schedulingCommit.getBranchName()));
		// Runs before persist so that the adjusted timestamps and status flags are saved.
		updateCommitStatus(commitTree);
		commitTree.persist();

		return commitTree;
	}

	private static @NonNull List<CommitTreeRevision> getParentCommits(CommitTree commitTree, String branchName) {
		return commitTree.getLatestContainedRevisionForBranch(branchName)
				.map(revision -> new CommitTreeRevision(revision, branchName))
				.map(List::of)
				.orElseGet(Collections::emptyList);
	}

	private @NonNull CommitTreeRevision toCommitTreeRevision(CommitDescriptor schedulingCommit) {
		return new CommitTreeRevision(getRevision(schedulingCommit), schedulingCommit.getBranchName());
	}

	private void updateCommitStatus(CommitTree commitTree) throws StorageException {
		// Timestamps are adjusted on the raw nodes before the loop below, which compares original
		// timestamps.
		ICommitTreeNodeAdjuster commitTreeNodeAdjuster = new AdjustAllCommits(timestampAdjustmentIndex);
		commitTreeNodeAdjuster.adjustTimestamps(commitTree.getAllRawNodes());
		for (CommitTreeNode node : commitTree.getAllNodes()) {
			// Uses the original, unadjusted timestamp. A node at 40 is marked when the scheduling
			// commit is at 42, while a node at 43 is left as it is.
			if (node.getOriginalTimestamp() <= getSchedulingCommit().getTimestamp() && node.isSchedulable()) {
				// A node that is marked gets both flags, scheduled and processed.
				node.setScheduled();
				node.setProcessed();
			}
		}
	}

	private @NonNull RepositoryLogEntry buildRepositoryLogEntry(List<RepositoryChangeEntry> changes) {
		int added = 0;
		int deleted = 0;
		int changed = 0;
		// For changes ADD, ADD and DELETE this gives added 2, deleted 1 and changed 0.
		for (var change : changes) {
			switch (change.getChangeType()) {
				case ADD -> added += 1;
				case DELETE -> deleted += 1;
				case EDIT -> changed += 1;
				// Any other change type aborts the step here. By then the commit tree and the
				// project change index have already been written.
				default -> throw new UnsupportedOperationException(
						"Unsupported change type: %s".formatted(change.getChangeType()));
			}
		}
		// The counts are passed in the order added, changed, deleted.
		return new RepositoryLogEntry(getRevision(getSchedulingCommit()),
				getSchedulingCommit(),
				"Work Item update", "Melnevo", added, changed, deleted,
				connectorId, ECommitType.CODE_COMMIT
		);
	}

	private @NonNull String getRevision(CommitDescriptor commit) {
		// The revision is the commit timestamp as a decimal string.
		return String.valueOf(commit.getTimestamp());
	}

}
