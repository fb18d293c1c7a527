package com.melnevo.index.external.update;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.IPreAnnouncingAnalysisStep;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.index.repository.ChangeRetrieverUtils;
import com.melnevo.index.repository.FirstCodeCommitIndex;
import com.melnevo.index.repository.TimestampAdjustmentIndex;
import com.melnevo.index.repository.committree.ICommitTreeNodeAdjuster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/**
 * Analysis step for external uploads. Marks the commit scheduled by {@link ExternalUploadChangeRetrieverBase} as
 * processed in the commit tree index and determines the follow-up actions.
 */
@NullMarked
public abstract class ExternalUploadChangePersisterBase extends ChangePersisterAnalysisStep
		implements IPreAnnouncingAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected TimestampAdjustmentIndex timestampAdjustmentIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected FirstCodeCommitIndex firstCodeCommitIndex;

	/** {@inheritDoc} */
	@Override
	protected Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> executeChangePersister()
			throws Exception {
		try {
			CommitTree commitTree = getCommitTreeIndex().loadTree();
			// The node is looked up by its adjusted descriptor, since stored timestamps may differ
			// from the original commit.
			CommitTreeNode commitTreeNode = commitTree.findScheduledNodeByAdjustedCommitDescriptor(
					getSchedulingCommit());
			// A scheduled commit missing from the tree means the tree and the schedule disagree,
			// so the tree is reset and a rollback is requested.
			if (commitTreeNode == null) {
				LOGGER
						.error("Could not find scheduled commit {} in commit tree", getSchedulingCommit());
				return resetCommitTreeAndCreateRollbackRequest(getSchedulingCommit());
			}

			// The node must be marked processed before scheduling so it is not handed out again.
			commitTreeNode.setProcessed();

			// Adjust timestamps of all nodes before extracting the schedulable commits.
			getCommitTreeNodeAdjuster().adjustTimestamps(commitTree.getAllRawNodes());

			// No node is skipped, so scheduling depends only on the tree state.
			List<CommitDescriptor> schedulableCommits = new ArrayList<>();
			List<CommitDescriptor> preAnnouncements = new ArrayList<>();
			commitTree.extractAndUpdateSchedulableCommits(schedulableCommits, preAnnouncements);
			List<IPostTriggerAction.IChangePersisterPostTriggerAction> actions = new ArrayList<>();
			for (CommitDescriptor schedulableCommit : schedulableCommits) {
				actions.add(new IPostTriggerAction.ScheduleChangePersisterWith(getClass(),
						getUploadType().getConnectorId(), (ParentedCommitDescriptor) schedulableCommit));
			}
			if (!preAnnouncements.isEmpty()) {
				actions.add(new IPostTriggerAction.AddPreAnnouncements(preAnnouncements));
			}
			// Subclass actions, such as removing pre-announcements for skipped branches, are added
			// after the scheduling actions.
			actions.addAll(getAdditionalPostTriggerActions());
			LOGGER.debug("Resulting actions: {}.", actions);

			// Persisting happens only after all actions are computed; if a rollback exception is
			// thrown earlier, nothing is written.
			persistChanges(commitTree);

			return actions;
		} catch (RepositoryNeedsRollbackException e) {
			return resetCommitTreeAndCreateRollbackRequest(getSchedulingCommit(), e);
		} catch (StorageException e) {
			LOGGER.error(e.getMessage(), e);
			return Collections.emptyList();
		}
	}

	private void persistChanges(CommitTree commitTree) throws StorageException {
		// Only code uploads register themselves as code commits, which later defines the cutoff
		// used for skipping nodes.
		if (getUploadType().isCodeUpload()) {
			firstCodeCommitIndex.insertCodeCommit(getSchedulingCommit());
		}
		commitTree.persist();
	}

	/**
	 * Returns an adjuster that skips nodes dated before the first code commit of their branch and reports them via
	 * {@link #reportSkippedNode(CommitTreeNode)}.
	 */
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() throws StorageException {
		// The mapping is read fresh for each call, so it reflects code commits persisted by
		// earlier runs.
		Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
		return new SkipNodesBeforeFirstCodeCommit(timestampAdjustmentIndex, branchToFirstCodeCommit,
				this::reportSkippedNode);
	}

	private Collection<IPostTriggerAction.RequestRollback> resetCommitTreeAndCreateRollbackRequest(
			CommitDescriptor originalInputCommit, RepositoryNeedsRollbackException... rollbackExceptions)
			throws StorageException {
		return ChangeRetrieverUtils.resetCommitTreeAndCreateRollbackRequest(originalInputCommit,
				getCommitTreeIndex(), null, rollbackExceptions);
	}

	/**
	 * Does nothing by default; subclasses override it to record skipped nodes.
	 */
	protected void reportSkippedNode(CommitTreeNode node) {
	}

	protected Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> getAdditionalPostTriggerActions() {
		return Collections.emptyList();
	}

	protected abstract CommitTreeIndex getCommitTreeIndex();

	protected abstract EExternalUploadType getUploadType();
}
