/*
 * Change persister for EXTERNAL_ANALYSIS uploads, working on the commit tree named
 * "external-analysis-commit-tree". Once the index fields are injected, it builds a status updater
 * from the status and upload indices, which it uses to mark skipped nodes as SKIPPED. After the
 * step, it also schedules removal of the write pre-announcement for the "external-analysis-status"
 * store on the scheduling commit's branch.
 */
package com.melnevo.index.external.update;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.PostStepParameterInjection;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/** Change persister responsible for external analysis results. */
@NullMarked
@AnalysisStep(hints = EAnalysisStepParameter.COMMITS_NEED_PARENT_ADJUSTMENT_FOR_PREVIOUSLY_FORKED_COMMITS)
public class ExternalAnalysisResultsChangePersister extends ExternalUploadChangePersisterBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAnalysisUploadIndex externalAnalysisUploadIndex;

	/**
	 * Same name as the commit tree the content updater reads, so both operate on one tree.
	 */
	@IndexAccess.Named(name = "external-analysis-commit-tree", mode = EIndexAccessMode.READ_WRITE)
	private CommitTreeIndex commitTreeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	/** Responsible for updating the persisted status of the external analysis uploads. */
	private ExternalAnalysisStatusUpdater externalAnalysisStatusUpdater;

	/**
	 * Runs after index injection, so the updater receives the injected indices; reportSkippedNode
	 * depends on this having happened.
	 */
	@PostStepParameterInjection
	private void createExternalAnalysisStatusUpdater() {
		this.externalAnalysisStatusUpdater = new ExternalAnalysisStatusUpdater(statusIndex,
				externalAnalysisUploadIndex);
	}

	/** Marks the upload of the skipped node as skipped in the status index. */
	@Override
	protected void reportSkippedNode(CommitTreeNode node) {
		try {
			// Uses the commit descriptor with the original timestamp, the same key the upload and
			// status indices use elsewhere.
			externalAnalysisStatusUpdater.markUploadsAs(EExternalAnalysisProcessingStatus.SKIPPED,
					List.of(node.getCommitDescriptorWithOriginalTimestamp()),
					Collections.singletonList("Upload was skipped as it dates before the first code commit."));
		} catch (StorageException e) {
			// A storage failure while reporting a skip is only logged and does not fail the step.
			LOGGER.error(e);
		}
	}

	@Override
	protected Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> getAdditionalPostTriggerActions() {
		// The branch comes from the scheduling commit, so only that branch's pre-announcement for
		// the status store is removed.
		return List.of(
				new IPostTriggerAction.RemoveStoreWritePreAnnouncement(getSchedulingCommit().getBranchName(),
						"external-analysis-status"));
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	public EExternalUploadType getUploadType() {
		return EExternalUploadType.EXTERNAL_ANALYSIS;
	}
}
