package com.melnevo.index.external.update;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ContentUpdaterAnalysisStep;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.repository.CommitResolutionException;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryContentUpdaterUtils;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.history.EChangeEntryOrigin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.Contract;

/**
 * Base class for content updaters that process external uploads for a scheduled commit and passes the nodes to
 * be processed to a concrete subclass.
 */
public abstract class ExternalUploadContentUpdaterBase extends ContentUpdaterAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected CommitDescriptorIndex commitDescriptorIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryRevisionIndex repositoryRevisionIndex;

	@Override
	public final void execute() throws StorageException, RepositoryException {
		ParentedCommitDescriptor parentedSchedulingCommit = getParentedSchedulingCommit();
		CommitDescriptor currentCommit = parentedSchedulingCommit.getCommit();

		// If the condition fails, the upload is marked as failed before the AssertionError is
		// thrown, so subclasses can record the failure.
		assertAndDoFinally(!getCommitTreeDelta().isEmpty(), () -> "May not schedule with empty delta");

		CommitTree commitTree = getCommitTreeIndex().loadTree();
		// Nodes are looked up by adjusted timestamp, since the scheduled commit carries the
		// timestamp produced by the retriever's adjustment.
		ICommitTreeNode commitTreeNode = commitTree.getNodeByBranchAndAdjustedTimestamp(
				currentCommit.getBranchName(), currentCommit.getTimestamp());
		assertAndDoFinally(commitTreeNode != null, () -> "Expected commit tree to contain node for " + currentCommit);
		// Nodes skipped by the timestamp adjuster, for example those before the branch's first
		// code commit, produce no processing and no revision-index entry.
		if (Objects.requireNonNull(commitTreeNode).getState() == ECommitTreeNodeState.SKIPPED) {
			// Skipped nodes are not processed
			return;
		}

		// Determine additional nodes to be processed for the current commit (see
		// `determineRequiredAdditionalNodesToBeScanned` for more details)
		PairList<ICommitTreeNode, EChangeEntryOrigin> additionalNodes;
		// If resolution fails, the error is only logged and the step returns without marking the
		// upload as failed or recording it as processed.
		try {
			additionalNodes = RepositoryContentUpdaterUtils.determineRequiredAdditionalNodesToBeScanned(
					parentedSchedulingCommit, commitTreeNode,
					new BranchRenamingCommitTreeFacade(commitTree, new StringTransformation(), getCommitTreeIndex()),
					commitDescriptorIndex, false);
		} catch (CommitResolutionException e) {
			LOGGER.error("Failed to determine required additional nodes to be scanned for commit '{}'.", currentCommit,
					e);
			return;
		}

		// Process the nodes in reversed order, finishing with the current commit as the last node to process
		additionalNodes = additionalNodes.reversed();
		additionalNodes.add(commitTreeNode, EChangeEntryOrigin.EXTERNAL_UPLOAD);

		processCommitsForNodes(additionalNodes.getFirstList());

		// Explicitly add the current commit to the processed commits of the repository revision index
		EExternalUploadType uploadType = getUploadType();
		// The current commit is recorded as processed only after processCommitsForNodes returns
		// without throwing, and only for the current commit, not for the additional nodes.
		repositoryRevisionIndex.setProcessedCommit(new RepositoryRevisionIndex.RevisionAndRepository(
				uploadType.getRevisionName(currentCommit), uploadType.getConnectorId()), currentCommit);
	}

	/**
	 * The contract tells static analysis that a false condition never returns normally, which lets
	 * the later requireNonNull be seen as non-failing.
	 */
	@Contract("false, _ -> fail")
	private void assertAndDoFinally(boolean condition, Supplier<String> errorMessage) throws StorageException {
		if (!condition) {
			markUploadAsFailed(errorMessage.get());
			throw new AssertionError(errorMessage.get());
		}
	}

	/**
	 * Marks the processed upload as failed with the given error message.
	 * <p>
	 * By default, does nothing. Subclasses may override this method to provide proper behaviour.
	 */
	protected void markUploadAsFailed(String errorMessage) throws StorageException {
		// do nothing
	}

	/**
	 * Returns the commit tree delta. It must not be empty when this step is executed.
	 */
	protected abstract KeyDelta getCommitTreeDelta();

	/**
	 * Processes the given commit tree nodes, of which the node of the currently scheduled commit is the last one.
	 */
	protected abstract void processCommitsForNodes(List<ICommitTreeNode> nodes) throws StorageException;

	/**
	 * Returns the {@link CommitTreeIndex} for accessing the {@link CommitTree}.
	 */
	protected abstract CommitTreeIndex getCommitTreeIndex();

	/**
	 * Returns the type indicating which uploads are indexed.
	 */
	protected abstract EExternalUploadType getUploadType();

	/** Creates and stores a {@link RepositoryLogEntry} for an upload of the given type at the given commit. */
	protected static void writeRepositoryLogEntry(CommitDescriptor commit, EExternalUploadType uploadType,
			@Nullable String commitMessage, String commitUser, int numAddedFiles, int numEditedFiles,
			int numDeletedFiles, RepositoryLogIndex logIndex, ECommitType commitType) throws StorageException {
		logIndex.setEntry(new RepositoryLogEntry(uploadType.getRevisionName(commit), commit, commitMessage, commitUser,
				numAddedFiles, numEditedFiles, numDeletedFiles, uploadType.getConnectorId(), commitType, null));
	}

	/** Creates and stores a {@link RepositoryLogFileEntry} for each of the given added/changed and deleted files. */
	protected static void writeRepositoryLogFileEntries(CommitDescriptor commit,
			Collection<UniformPath> addedOrChangedFiles, List<UniformPath> deletedFiles, ECommitType commitType,
			RepositoryLogFileIndex logFileIndex) throws StorageException {
		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<>();
		for (UniformPath uniformPath : addedOrChangedFiles) {
			logFileEntries.add(new RepositoryLogFileEntry(commit, uniformPath, commitType, null, false));
		}
		for (UniformPath uniformPath : deletedFiles) {
			logFileEntries.add(new RepositoryLogFileEntry(commit, uniformPath, commitType, null, true));
		}
		logFileIndex.insertEntries(logFileEntries);
	}
}
