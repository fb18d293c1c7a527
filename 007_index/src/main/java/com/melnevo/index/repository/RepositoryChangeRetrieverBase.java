package com.melnevo.index.repository;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.index.model.ProjectBranchingConfiguration;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.IPreAnnouncingAnalysisStep;
import com.melnevo.core.analysis.trigger.RichCommitDescriptor;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.committree.AdjustAllCommits;
import com.melnevo.index.repository.committree.AdjustAllCommitsToOriginalTimestamp;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.committree.ICommitTreeNodeAdjuster;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.repository.status.ProjectConnectorStatus;
import com.melnevo.index.repository.status.ProjectConnectorStatusIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

/** Base class for crawling {@link RepositoryChangeEntry}s of a repository. */
public abstract class RepositoryChangeRetrieverBase extends ChangeRetrieverAnalysisStep
		implements IPreAnnouncingAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Name of the parameter that determines whether this is a hidden element
	 * connector.
	 */
	public static final String HIDDEN_ELEMENT_CONNECTOR_PARAMETER = "hidden-element-connector";

	/** The name of the parameter that indicates whether to keep empty commits. */
	public static final String KEEP_EMPTY_COMMITS_PARAMETER = "keep-empty-commits";

	/**
	 * The name of the parameter that determines the branch names to be
	 * normalized.
	 */
	public static final String BRANCH_RENAME_PATTERN_PARAMETER = "branch-rename-pattern";

	/**
	 * Dummy path entry to be used as {@link RepositoryChangeEntry#getPath()}
	 * for commits without any changed paths.
	 */
	public static final UniformPath EMPTY_CHANGES_DUMMY_PATH = UniformPath.ofSegments("###empty###");

	/** Maps files to changes for single repository analysis. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "single-repositorychanges")
	private RepositoryChangeIndex localChangeIndex;

	/** Stores all known commit descriptors. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected CommitDescriptorIndex commitDescriptorIndex;

	/** Stores the commit tree. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "commit-tree")
	private CommitTreeIndex commitTreeIndex;

	/** Stores the timestamp adjustments of commits. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TimestampAdjustmentIndex timestampAdjustmentIndex;

	/** Stores the first real code commit for a project. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FirstCodeCommitIndex firstCodeCommitIndex;

	/** Stores the repository revisions already processed. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryRevisionIndex revisionIndex;

	/** General data of the project. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected MetaIndex projectMetaIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ProjectConnectorStatusIndex connectorStatusIndex;

	/**
	 * Pairs of revision/repository and commit descriptor that will be
	 * persisted in {@link RepositoryRevisionIndex} at the end of the commit.
	 */
	private final PairList<RepositoryRevisionIndex.RevisionAndRepository, CommitDescriptor> seenRevisions = new PairList<>();

	/**
	 * List of {@link RepositoryChangeEntry}s that will be persisted in the
	 * {@link RepositoryChangeIndex} at the end of the commit.
	 */
	private final List<RepositoryChangeEntry> changeEntriesToAdd = new ArrayList<>();

	@StepParameter(value = HIDDEN_ELEMENT_CONNECTOR_PARAMETER, optional = true)
	protected boolean hiddenElementConnector = false;

	@StepParameter(value = KEEP_EMPTY_COMMITS_PARAMETER, optional = true)
	private boolean keepEmptyCommits = false;

	@StepParameter(value = BRANCH_RENAME_PATTERN_PARAMETER, optional = true)
	private final PairList<String, String> branchTransformationInput = new PairList<>();

	private BranchRenamingCommitTreeFacade branchRenamingFacade;

	private IRepositoryConnection repositoryConnection;

	@TestOnly
	protected BranchRenamingCommitTreeFacade getBranchRenamingFacade() {
		return branchRenamingFacade;
	}

	@TestOnly
	protected IRepositoryConnection getRepositoryConnection() {
		return repositoryConnection;
	}

	@Override
	public boolean shouldRescheduleOnError() {
		// Only runs scheduled with an input commit are rescheduled on error; hint-only runs, which
		// have no scheduling commit, are not.
		return getSchedulingCommit() != null;
	}

	@Override
	protected CommitDescriptor executeAndReturnCommitResult()
			throws StorageException, RepositoryNeedsRescheduleException, RescheduleRequestedException {
		// The scheduling commit is captured once so that every rollback path resets to the same
		// commit, even if the scheduling commit changes during processing.
		CommitDescriptor originalInputCommit = getSchedulingCommit();
		LOGGER.atDebug().log("Scheduled with input commit {}", getSchedulingCommit());
		try {
			repositoryConnection = createRepositoryConnection();
		} catch (RepositoryNeedsRescheduleException e) {
			// passed on without marking the connector as down
			throw e;
		} catch (RepositoryException e) {
			LOGGER.atError().withMarker(LoggingUtils.DOWN_CONNECTOR_STATUS).withThrowable(e)
					.log("Could not create repository connection: {}", e.getMessage());
			LOGGER.atError().log(
					"Repository connection not available (probably a problem during initialization). Resetting commit tree commit {}.",
					originalInputCommit);
			storeConnectorDownStatus(e);

			// Connection failures reset the commit tree to the input commit instead of throwing,
			// so the step still produces an output commit.
			return resetCommitTreeWithOutputCommit(originalInputCommit);
		}
		return retrieveAndReturnChanges(originalInputCommit);
	}

	private CommitDescriptor retrieveAndReturnChanges(CommitDescriptor originalInputCommit)
			throws StorageException, RepositoryNeedsRescheduleException, RescheduleRequestedException {
		storeConnectorInitStatus();
		StringTransformation branchTransformation = prepareBranchTransformationPattern();

		try {
			branchRenamingFacade = new BranchRenamingCommitTreeFacade(branchTransformation, commitTreeIndex);

			// Persisting the seen revisions and the queued change entries only after the next node
			// is found and processed means that a failure anywhere in processing leaves both
			// indexes untouched, and the catch blocks below roll the commit tree back instead.
			RichCommitDescriptor outputCommit = findAndProcessNextCommitNode(isHintsOnly(originalInputCommit));
			revisionIndex.setProcessedCommits(seenRevisions);
			localChangeIndex.addChangedFiles(changeEntriesToAdd);
			// The connector status is derived from the errors and warnings logged during this run,
			// so it has to be evaluated last, after all processing has logged what it will.
			setConnectorStatus();
			return outputCommit;
		} catch (RepositoryNeedsRollbackException e) {
			// roll back without marking the connector as down
			return resetCommitTreeWithOutputCommit(originalInputCommit, e);
		} catch (RepositoryNeedsRescheduleException | RescheduleRequestedException e) {
			// will be handled by caller
			throw e;
		} catch (RepositoryException e) {
			LOGGER.atError().withMarker(LoggingUtils.DOWN_CONNECTOR_STATUS).withThrowable(e).log(e.getMessage());
			storeConnectorDownStatus(e);

			return resetCommitTreeWithOutputCommit(originalInputCommit);
		} catch (Throwable t) {
			LOGGER.atFatal().log(
					"Had a fatal exception that might hint at a systematic bug. This job will be rescheduled, but might fail again!");
			LOGGER.atError().withThrowable(t).log(t.getMessage());
			return resetCommitTreeWithOutputCommit(originalInputCommit);
		} finally {
			// The connection is only assigned after createRepositoryConnection succeeded, which is
			// the only path that reaches this method.
			try {
				repositoryConnection.close();
			} catch (RepositoryException e) {
				LOGGER.atError().withThrowable(e).log("Error while closing repository connection: {}", e.getMessage());
			}
		}
	}

	/**
	 * A null scheduling commit means the step only collects scheduling hints and pre-announcements
	 * and processes no commit.
	 */
	private static boolean isHintsOnly(CommitDescriptor originalInputCommit) {
		return originalInputCommit == null;
	}

	/** Checks if there are any warnings or errors and reflects them in the status. */
	private void setConnectorStatus() throws StorageException {
		// If nothing was logged, the connector is healthy; otherwise a down-marked event outranks
		// plain warnings, and only the first matching message is stored.
		List<LogEvent> errorsAndWarnings = MelnevoLogAppender.getErrorsAndWarnings();
		if (errorsAndWarnings.isEmpty()) {
			storeConnectorUpStatus();
			return;
		}

		// Only events carrying the DOWN_CONNECTOR_STATUS marker count as down; all other errors
		// and warnings lead to the warning status.
		Optional<LogEvent> connectorDownLog = CollectionUtils
				.filter(errorsAndWarnings,
						log -> log.getMarker() != null && log.getMarker().equals(LoggingUtils.DOWN_CONNECTOR_STATUS))
				.stream().findFirst();
		if (connectorDownLog.isPresent()) {
			storeConnectorDownStatus(getConnectionIdentifier(),
					connectorDownLog.get().getMessage().getFormattedMessage());
			return;
		}

		storeConnectorWarningStatus(getConnectionIdentifier(),
				errorsAndWarnings.getFirst().getMessage().getFormattedMessage());
	}

	/** Stores the down status of the {@link ProjectConnectorStatusIndex} in case of {@link RepositoryException}s. */
	protected void storeConnectorDownStatus(RepositoryException e) throws StorageException {
		storeConnectorDownStatus(getConnectionIdentifier(), "Error fetching new revisions: " + e.getMessage());
	}

	/** Stores the new down status of this connector in the connector status index. */
	private void storeConnectorDownStatus(String connectionIdentifier, String errorMessage) throws StorageException {
		connectorStatusIndex.storeConnectorStatus(connectionIdentifier, ProjectConnectorStatus.EConnectorStatus.ERROR,
				errorMessage);
	}

	/** Stores the init status of this connector in the connector status index. */
	private void storeConnectorInitStatus() throws StorageException {
		connectorStatusIndex.storeConnectorStatus(getConnectionIdentifier(),
				ProjectConnectorStatus.EConnectorStatus.INIT, "Analysis not finished.");
	}

	/** Stores the up status of this connector in the connector status index. */
	protected void storeConnectorUpStatus() throws StorageException {
		connectorStatusIndex.storeConnectorStatus(getConnectionIdentifier(),
				ProjectConnectorStatus.EConnectorStatus.HEALTHY, null);
	}

	/** Stores the warning status of this connector in the connector status index. */
	private void storeConnectorWarningStatus(String connectionIdentifier, String warningMessage)
			throws StorageException {
		connectorStatusIndex.storeConnectorStatus(connectionIdentifier, ProjectConnectorStatus.EConnectorStatus.WARNING,
				warningMessage);
	}

	/**
	 * Creates {@link StringTransformation} to transform branch names.
	 */
	private StringTransformation prepareBranchTransformationPattern() {
		StringTransformation branchTransformation = new StringTransformation();
		// Each pair is a pattern and its replacement. An invalid pair is logged and skipped, so
		// one bad entry does not disable the others; with no input the transformation is empty.
		for (int i = 0; i < this.branchTransformationInput.size(); i++) {
			try {
				branchTransformation.add(this.branchTransformationInput.getFirst(i),
						this.branchTransformationInput.getSecond(i));
			} catch (SolmeRioException e) {
				LOGGER.atError().withThrowable(e).log("Skipping invalid branch transformation {} -> {}",
						this.branchTransformationInput.getFirst(i), this.branchTransformationInput.getSecond(i));
			}
		}
		return branchTransformation;
	}

	/**
	 * Connects the repository and instantiates an {@link IRepositoryConnection}. May throw a {@link
	 * RepositoryException} if there was an issue connecting to the repository.
	 */
	protected abstract IRepositoryConnection createRepositoryConnection() throws RepositoryException, StorageException;

	/**
	 * Returns an identifier of the {@link IRepositoryConnection} which is used as key for the connector status.
	 */
	protected abstract String getConnectionIdentifier();

	/**
	 * Rollback the commit tree entirely to the previous output commit.
	 */
	private CommitDescriptor resetCommitTreeWithOutputCommit(CommitDescriptor originalInputCommit,
			RepositoryNeedsRollbackException... previousRollbackExceptions)
			throws StorageException {
		return RepositoryChangeRetrieverUtils.resetCommitTreeWithOutputCommit(originalInputCommit, commitTreeIndex,
				branchRenamingFacade, previousRollbackExceptions);
	}

	@VisibleForTesting
	protected RichCommitDescriptor findAndProcessNextCommitNode(boolean hintsOnly)
			throws RepositoryException, StorageException, RescheduleRequestedException {
		if (hintsOnly) {
			// reset the timestamp of the last crawl iteration such that we always expand the tree if we're not
			// crawling to a next commit
			branchRenamingFacade.resetLastExpandedTimestamp();
		}

		ICommitTreeNodeAdjuster commitTreeNodeAdjuster = getCommitTreeNodeAdjuster();

		/*
		 * If a forced expansion is pending, the commit tree is expanded to
		 * get the most up-to-date tips of all branches.
		 */
		if (branchRenamingFacade.isForceExpansionPending()) {
			// The expansion updates the tips of all branches. The timestamps of all raw nodes are
			// adjusted before persisting, so the new nodes are stored with adjusted timestamps.
			CommitTreeExpansionResult commitTreeExpansionResult = RepositoryChangeRetrieverUtils.expandCommitTree(
                    branchRenamingFacade, repositoryConnection::expandCommitTree);

			// process all newly added commitTreeNodes
			commitTreeNodeAdjuster.adjustTimestamps(branchRenamingFacade.getAllRawNodes());
			branchRenamingFacade.persist();

			// to mark as known
			updateRepositoryRevisionIndex(commitTreeExpansionResult.addedNodes);
		}

		if (hintsOnly) {
			/*
			 * In hint mode we only collect upcoming commits that can be
			 * pre-announced for other connectors.
			 */
			return createHintsOnlyCommitResult();
		}

		CommitTreeNode commitTreeNode = RepositoryChangeRetrieverUtils.extractNextCommitTreeNode(branchRenamingFacade,
				getSchedulingCommit(), repositoryConnection::expandCommitTree, commitTreeNodeAdjuster,
				repositoryConnection.getPollingIntervalSeconds());
		// When there is no processable node, the step still returns the pending hints; this is
		// null if there are none.
		if (commitTreeNode == null) {
			// if the commit tree node is null we can only send hints about upcoming commits
			return createHintsOnlyCommitResult();
		}

		if (processAndStoreCommit(commitTreeNode)) {
			RichCommitDescriptor resultCommit = RepositoryChangeRetrieverUtils.extractResultCommitAndPersist(
					commitTreeNode, branchRenamingFacade, commitTreeNodeAdjuster, buildSkipOracle(),
					repositoryConnection::expandCommitTree, repositoryConnection.getPollingIntervalSeconds());
			// The first commit accepted by the first-code-commit index also triggers external data
			// schedulers.
			if (firstCodeCommitIndex.insertCodeCommit(resultCommit)) {
				// this is the first commit, that we can receive real changes for
				resultCommit.setScheduleExternalDataTriggers(true);
			}
			return resultCommit;
		} else {
			// Skip the empty commit. Don't add it to output list.
			RepositoryChangeRetrieverUtils.extractNextCommitTreeNode(branchRenamingFacade, null,
					commitTree -> repositoryConnection.expandCommitTree(commitTree), commitTreeNodeAdjuster,
					repositoryConnection.getPollingIntervalSeconds());

			return createHintsOnlyCommitResult();
		}
	}

	/** Updates the {@link RepositoryRevisionIndex} and marks given revisions as known. */
	private void updateRepositoryRevisionIndex(Set<ICommitTreeNode> addedNodes) throws RepositoryException {
		PairList<RepositoryRevisionIndex.RevisionAndRepository, CommitDescriptor> pairList = addedNodes.stream().filter(
				node -> node.getAdjustedTimestamp().isPresent()).map(this::createIndexEntryFromNode)
				.collect(PairList.toPairList());

		try {
			revisionIndex.setKnownRepositoryCommits(pairList);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private Pair<RepositoryRevisionIndex.RevisionAndRepository, CommitDescriptor> createIndexEntryFromNode(
			ICommitTreeNode node) {
		return new Pair<>(
				new RepositoryRevisionIndex.RevisionAndRepository(node.getRevision().getRevision(),
						repositoryConnection.getConnectionIdentifier()), node.getAdjustedCommitDescriptor());
	}

	private ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() {
		// Code repositories adjust commit timestamps; other repositories keep the original
		// timestamps, but both record through the adjustment index.
		if (repositoryConnection.isCodeRepository()) {
			// for code repositories we adjust all commits
			return new AdjustAllCommits(timestampAdjustmentIndex);
		}
		// for other repositories we adjust to the original timestamp
		return new AdjustAllCommitsToOriginalTimestamp(timestampAdjustmentIndex);
	}

	/**
	 * Creates a {@link RichCommitDescriptor} without a commit result, but with the connector's current scheduling hints
	 * and pre-announcements.
	 */
	private RichCommitDescriptor createHintsOnlyCommitResult()
			throws StorageException, RepositoryException {
		List<CommitDescriptor> schedulingHints = new ArrayList<>();
		List<CommitDescriptor> schedulingPreAnnouncements = new ArrayList<>();
		branchRenamingFacade.extractAndUpdateSchedulableCommits(schedulingHints, schedulingPreAnnouncements,
				buildSkipOracle());

		// Persist the processed commit tree nodes
		// Otherwise, extractAndUpdateSchedulableCommits will add
		// the same scheduling hints over and over again.
		branchRenamingFacade.persist();
		// With neither hints nor pre-announcements the result is null, meaning there is nothing to
		// schedule.
		if (schedulingHints.isEmpty() && schedulingPreAnnouncements.isEmpty()) {
			return null;
		}
		return RichCommitDescriptor.createHintsOnlyDescriptor(schedulingHints, schedulingPreAnnouncements);
	}

	/**
	 * Builds an oracle predicate that checks whether the node should be skipped.
	 */
	private Predicate<CommitTreeNode> buildSkipOracle() throws StorageException, RepositoryException {
		ProjectBranchingConfiguration branchingConfiguration = projectMetaIndex.getValue(
				ProjectBranchingConfiguration.class);

		// Without a branching configuration no commit is skipped.
		if (branchingConfiguration == null) {
			return x -> false;
		}

		// The head revision is computed once when the oracle is built, not again for each node
		// evaluated.
		String defaultBranchHeadRevision = getLatestRevisionForDefaultBranch();
		return node -> {
			// the head of the default branch should never be skipped
			if (node.getRevision().getRevision().equals(defaultBranchHeadRevision)) {
				return false;
			}

			Optional<ProjectBranchingConfiguration.BranchConfiguration> configuration = branchingConfiguration.getBranchConfiguration(
					node.getBranchName());
			// A branch without its own configuration has start timestamp 0, so none of its commits
			// are skipped. For example, with start 1000, a node at timestamp 999 is skipped and
			// one at 1000 is kept.
			long startTimestamp = configuration.map(ProjectBranchingConfiguration.BranchConfiguration::getStartTimestamp)
					.orElse(0L);
			// The adjusted timestamp takes precedence; the original timestamp is used only when no
			// adjustment exists.
			long timestamp = node.getAdjustedTimestamp().orElse(node.getOriginalTimestamp());
			return timestamp < startTimestamp;
		};
	}

	protected String getLatestRevisionForDefaultBranch() throws StorageException, RepositoryException {
		CommitTree commitTree = commitTreeIndex.loadTree();
		// This is null if the default branch has no contained revision, in which case no node
		// matches as the head.
		return commitTree.getLatestContainedRevisionForBranch(projectMetaIndex.getDefaultBranchName()).orElse(null);
	}

	/**
	 * Determines all changes from the given commit on. Adds the changes to the repository change index and marks them as
	 * known. Returns whether the given commit is considered to be non-empty.
	 */
	private boolean processAndStoreCommit(CommitTreeNode commitTreeNode)
			throws RepositoryException, StorageException {
		// The revision is recorded as seen before processing, so empty commits are also marked as
		// known.
		addToSeenRevisions(commitTreeNode);

		// The first non-empty parent is used as base for the changes
		List<? extends ICommitTreeNode> nonEmptyParents = RepositoryChangeRetrieverUtils.determineNonEmptyParentsIncludingForkInformation(
				commitTreeNode, repositoryConnection, commitDescriptorIndex, branchRenamingFacade);

		boolean hadChanges;
		// Without a non-empty parent there is no base to diff against, so the full contents are
		// crawled as additions. Such a commit always counts as non-empty.
		if (nonEmptyParents.isEmpty()) {
			crawlRootCommit(commitTreeNode);
			hadChanges = true;
		} else {
			hadChanges = processChanges(commitTreeNode, nonEmptyParents.getFirst());
		}
		if (hadChanges) {
			commitTreeNode.setProcessed();
		} else {
			commitTreeNode.setEmpty();
		}

		return hadChanges;
	}

	/** Processes changes from the given commit and returns whether the commit was non-empty. */
	private boolean processChanges(CommitTreeNode commitTreeNode, ICommitTreeNode firstNonEmptyParent)
			throws RepositoryException {
		CommitTreeRevision revision = commitTreeNode.getRevision();
		LOGGER.atInfo().log("Scanning for changes at revision {} in  {}", revision,
				repositoryConnection.getLocationDescription());

		RepositoryChangeSet changeSet = RepositoryChangeRetrieverUtils.determineChangeSet(commitTreeNode,
				firstNonEmptyParent, branchRenamingFacade, repositoryConnection);

		// A null change set counts as empty. An empty one is kept only if configured to keep empty
		// commits or if the commit has a parent on another branch.
		if (changeSet != null && (!changeSet.isEmpty() || shouldKeepEmptyCommit(commitTreeNode))) {
			CommitDescriptor commit = new CommitDescriptor(revision.getBranchName(),
					commitTreeNode.getAdjustedTimestamp().getAsLong());
			changeSet.setCommit(commit);

			List<RepositoryChangeEntry> entries = new ArrayList<>();

			for (String path : changeSet.getChangePaths()) {
				RepositoryChangeInfo changeInfo = changeSet.getChangeInfo(path);

				// Origin commits of copies and moves get their branch renamed with the same
				// transformation that is applied to the commit tree branches.
				if (changeInfo.getOriginCommit() != null) {
					changeInfo = new RepositoryChangeInfo(changeInfo.getOriginPath(),
							new CommitDescriptor(
									branchRenamingFacade.renameBranch(changeInfo.getOriginCommit().getBranchName()),
									changeInfo.getOriginCommit().getTimestamp()), changeInfo.getChangeType());
				}

				RepositoryChangeEntry entry = new RepositoryChangeEntry(UniformPathCompatibilityUtil.convert(path),
						revision.getRevision(), commit, changeInfo, EChangeEntryOrigin.REPOSITORY_COMMIT);
				entries.add(entry);
			}

			ensureEntriesNotEmptyAndAdd(revision, commit, entries);
			return true;
		}
		return false;
	}

	/**
	 * Crawls all resources for the given commit. Crawling gives us a basis that subsequent incremental runs will build
	 * on.
	 */
	private void crawlRootCommit(CommitTreeNode commitTreeNode) throws RepositoryException {
		CommitTreeRevision revision = commitTreeNode.getRevision();
		LOGGER.atInfo().log("Performing full crawl on revision {} in repository {}", revision,
				repositoryConnection.getConnectionIdentifier());
		CommitDescriptor commit = new CommitDescriptor(revision.getBranchName(),
				commitTreeNode.getAdjustedTimestamp().getAsLong());
		// The crawl runs against the repository's real branch name, so the renaming is undone
		// first.
		Set<String> paths = repositoryConnection.crawl(branchRenamingFacade.unrenameBranch(commitTreeNode));
		// Collecting into a set drops duplicate entries produced from the crawled paths.
		Set<RepositoryChangeEntry> entries = paths.stream().map(
				path -> new RepositoryChangeEntry(UniformPath.parse(path), revision.getRevision(),
						ERepositoryChangeType.ADD, commit, null, null, EChangeEntryOrigin.INITIAL_COMMIT)).collect(
				Collectors.toSet());
		ensureEntriesNotEmptyAndAdd(revision, commit, new ArrayList<>(entries));
	}

	/** Whether the given empty commit should be kept for scheduling and processing. */
	private boolean shouldKeepEmptyCommit(CommitTreeNode commitTreeNode) {
		return keepEmptyCommits || commitTreeNode.hasParentOnOtherBranch();
	}

	/**
	 * If no entries are given, a dummy entry is added so that the commit is still recorded. The entries are then queued
	 * for persisting.
	 */
	private void ensureEntriesNotEmptyAndAdd(CommitTreeRevision revision, CommitDescriptor commit,
			List<RepositoryChangeEntry> entries) {
		// A kept commit with no paths still gets one dummy entry under EMPTY_CHANGES_DUMMY_PATH,
		// so the commit is recorded in the change index.
		if (entries.isEmpty()) {
			entries.add(
					new RepositoryChangeEntry(EMPTY_CHANGES_DUMMY_PATH, revision.getRevision(), ERepositoryChangeType.ADD,
							commit, EChangeEntryOrigin.INITIAL_COMMIT));
		}

		// Entries are only queued here and are written to the index after the whole commit has
		// been processed successfully.
		changeEntriesToAdd.addAll(entries);
	}

	private void addToSeenRevisions(CommitTreeNode commitTreeNode) {
		String revision = commitTreeNode.getRevision().getRevision();
		String repositoryIdentifier = repositoryConnection.getConnectionIdentifier();
		CommitDescriptor adjustedCommit = commitTreeNode.getAdjustedCommitDescriptor();
		seenRevisions.add(new RepositoryRevisionIndex.RevisionAndRepository(revision, repositoryIdentifier),
				adjustedCommit);
	}
}
