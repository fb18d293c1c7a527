package com.melnevo.index.external.update;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.index.external.ExternalUploadIndexBase;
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
import com.melnevo.index.repository.history.ElementHistoryIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.Contract;

/**
 * Base class for all analysis steps that process external uploads.
 */
public abstract class ExternalUploadPersisterBase<T extends Serializable> extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The index that contains the commit descriptors of the repository.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected CommitDescriptorIndex commitDescriptorIndex;

	/**
	 * The element history index.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected ElementHistoryIndex elementHistoryIndex;

	/** Index to save log entries. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryLogIndex logIndex;

	/** Index to save log file entries. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryLogFileIndex logFileIndex;

	/** The project meta index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected MetaIndex projectMetaIndex;

	/** Index to save repository revisions. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryRevisionIndex repositoryRevisionIndex;

	/**
	 * Set by execute() from the commit descriptor index and only non-null after that succeeds;
	 * subclasses read it while processing nodes.
	 */
	protected ParentedCommitDescriptor parentedSchedulingCommit;

	@Override
	public final void execute() throws StorageException, RepositoryException {
		CommitDescriptor currentCommit = getSchedulingCommit();
		// Scheduling with an empty commit tree delta is treated as a fatal inconsistency; the
		// upload is marked failed before the error is raised.
		assertAndDoFinally(!getCommitTreeDelta().isEmpty(),
				() -> "May not schedule with empty delta", currentCommit);

		CommitTree commitTree = getCommitTreeIndex().loadTree();
		// Nodes are looked up by adjusted timestamp because the scheduling commit carries the
		// adjusted, not the original, upload time.
		ICommitTreeNode commitTreeNode = commitTree
				.getNodeByBranchAndAdjustedTimestamp(currentCommit.getBranchName(), currentCommit.getTimestamp());
		assertAndDoFinally(commitTreeNode != null,
				() -> "Expected commit tree to contain node for " + currentCommit, currentCommit);

		// Nothing to process for skipped commit tree nodes.
		if (Objects.requireNonNull(commitTreeNode).getState() == ECommitTreeNodeState.SKIPPED) {
			return;
		}

		parentedSchedulingCommit = commitDescriptorIndex.getCommit(currentCommit);
		// A missing pre-commit triggers a rollback of that branch instead of an assertion failure;
		// other missing commits fail below.
		if (parentedSchedulingCommit == null && PreCommitUtils.isPreCommitBranch(currentCommit)) {
			throw new RepositoryNeedsRollbackException(
					"The injected commit " + currentCommit + " does not exist! Resetting pre-commits on branch " +
							currentCommit.getBranchName(),
					Collections.singletonMap(currentCommit.getBranchName(), 1L));
		}

		assertAndDoFinally(parentedSchedulingCommit != null,
				() -> "Expected commit " + currentCommit + " to be present in commit descriptor index!",
				currentCommit);

		PairList<ICommitTreeNode, EChangeEntryOrigin> additionalNodes;
		try {
			// Additional nodes are earlier commits whose changes must be scanned together with
			// this one, for instance after merges or branch renames.
			additionalNodes = RepositoryContentUpdaterUtils.determineRequiredAdditionalNodesToBeScanned(
					parentedSchedulingCommit, commitTreeNode, new BranchRenamingCommitTreeFacade(commitTree,
							new StringTransformation(), getCommitTreeIndex()), commitDescriptorIndex, false);
		} catch (CommitResolutionException e) {
			// Resolution failures are logged and the commit is left unprocessed rather than
			// failing the step.
			LOGGER.error("Failed to determine required additional nodes to be scanned for commit '{}'.", currentCommit, e);
			return;
		}

		// We need to reverse the list because ordering is reverse chronological at this point but we want to process commits
		// chronologically.
		additionalNodes = additionalNodes.reversed();
		// The current node is appended last so it is processed after all of its required
		// predecessors.
		additionalNodes.add(commitTreeNode, EChangeEntryOrigin.EXTERNAL_UPLOAD);

		processCommitsForNodes(additionalNodes.extractFirstList());
	}

	/**
	 * The contract tells nullness checkers that a false condition never returns, which makes later
	 * non-null uses valid.
	 */
	@Contract("false, _, _ -> fail")
	private void assertAndDoFinally(boolean condition, Supplier<String> errorMessage, CommitDescriptor currentCommit)
			throws StorageException {
		if (!condition) {
			// The failure hook runs before throwing; the message supplier is called twice, once
			// for each use.
			markUploadAsFailed(errorMessage.get(), currentCommit);
			throw new AssertionError(errorMessage.get());
		}
	}

	/**
	 * Hook producing and maybe submitting a failure notification.
	 */
	protected void markUploadAsFailed(String errorMessage, CommitDescriptor currentCommit) throws StorageException {
		// Nothing by default, implement this hook in subclasses if you want to produce failure notifications for user.
	}

	/**
	 * Returns the delta of the commit tree.
	 */
	protected abstract KeyDelta getCommitTreeDelta();

	/**
	 * @return the {@link IBranchingLayer} for the external upload index containing the current uploads.
	 */
	protected abstract IBranchingLayer getExternalUploadBranchingLayer();

	/**
	 * Get the external upload index at the revision of the given node.
	 */
	protected ExternalUploadIndexBase<T> getExternalUploadIndex(ICommitTreeNode node) throws StorageException {
		// The upload index is read at the original timestamp, since the store holds uploads at
		// their unadjusted times.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(node.getRevision().getBranchName(),
				node.getOriginalTimestamp());
		return createExternalUploadIndex(getExternalUploadBranchingLayer().openStore(historyAccessOption));
	}

	protected ExternalUploadIndexBase<T> getExternalUploadIndex(CommitDescriptor commitDescriptor)
			throws StorageException {
		// Unlike the node variant, this reads at the descriptor's own timestamp, which is the
		// adjusted one for scheduled commits.
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readTimestamp(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp());
		return createExternalUploadIndex(getExternalUploadBranchingLayer().openStore(historyAccessOption));
	}

	/**
	 * Creates a {@link ExternalUploadIndexBase}.
	 */
	abstract protected ExternalUploadIndexBase<T> createExternalUploadIndex(IStore store);

	/**
	 * This method is called to process the commits for the {@link ICommitTreeNode} nodes. All required indexes are
	 * already opened.
	 */
	protected abstract void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException;

	/**
	 * @returns the index containing the CommitTree.
	 */
	protected abstract CommitTreeIndex getCommitTreeIndex();

	/**
	 * @returns identifier of the repository for which this analysis step runs.
	 */
	protected abstract String getRepositoryIdentifier();

	/**
	 * @returns the commit type used for the commits processed by this analysis step.
	 */
	protected abstract ECommitType getCommitType();

	/**
	 * Create a new entry in the log for a repository collector.
	 *
	 * @param commit             Commit descriptor.
	 * @param commitMessage      Commit message.
	 * @param addedFilesCount    Amount of added files during the commit.
	 * @param changedFilesCount  Amount of changed files during the commit.
	 * @param deletedFilesCount  Amount of deleted files during the commit.
	 * @param revisionPrefix     Prefix used to construct the revision identifier.
	 */
	protected void writeRepositoryLogEntry(CommitDescriptor commit, String revisionPrefix, String commitMessage,
										   String commitUser, int addedFilesCount, int changedFilesCount,
										   int deletedFilesCount) throws StorageException {
		writeRepositoryLogEntry(commit, revisionPrefix, commitMessage, commitUser, addedFilesCount, changedFilesCount,
				deletedFilesCount, null);
	}

	/**
	 * Create a new entry in the log for a repository collector.
	 *
	 * @param commit            Commit descriptor.
	 * @param commitMessage     Commit message.
	 * @param addedFilesCount   Amount of added files during the commit.
	 * @param changedFilesCount Amount of changed files during the commit.
	 * @param deletedFilesCount Amount of deleted files during the commit.
	 * @param revisionPrefix    Prefix used to construct the revision identifier.
	 * @param uploadDateTimestamp Additionally to the commitDate timestamp, here is the timestamp when commit was scheduled
	 *                            for processing. This is used mainly by external uploads to get time when they were uploaded
	 */
	protected void writeRepositoryLogEntry(CommitDescriptor commit, String revisionPrefix, @Nullable String commitMessage,
										   String commitUser, int addedFilesCount, int changedFilesCount,
										   int deletedFilesCount, @Nullable Long uploadDateTimestamp) throws StorageException {
		// The revision is the prefix, a colon and the commit's string form; a null commit fails
		// here with the given message.
		String rev = revisionPrefix + ":" + Objects.requireNonNull(commit, "Must pass a non-null commit to store a " +
				"log entry.");

		String repositoryIdentifier = getRepositoryIdentifier();
		RepositoryLogEntry logEntry = new RepositoryLogEntry(
				rev, commit, commitMessage, commitUser, addedFilesCount, changedFilesCount, deletedFilesCount,
				repositoryIdentifier, getCommitType(), uploadDateTimestamp
		);

		// The revision is recorded as processed before the log entry is written, keyed by revision
		// and repository.
		repositoryRevisionIndex.setProcessedCommit(
				new RepositoryRevisionIndex.RevisionAndRepository(rev, repositoryIdentifier), commit
		);

		logIndex.setEntry(logEntry);
	}

	/**
	 * Create entries in the log file entries index for added or changed files and deleted files of the current commit.
	 *
	 * @param commit              Commit descriptor.
	 * @param addedOrChangedFiles The files added or changed.
	 * @param deletedFiles        The deleted files.
	 */
	protected void writeRepositoryLogFileEntries(CommitDescriptor commit, Collection<UniformPath> addedOrChangedFiles,
												 List<UniformPath> deletedFiles, ECommitType commitType) throws StorageException {
		// Added and changed files get a deletion flag of false, deleted files true; all entries
		// are inserted in one call.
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
