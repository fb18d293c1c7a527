package com.melnevo.index.repository;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.IPreAnnouncingAnalysisStep;
import com.melnevo.core.committree.CommitSchedulingResult;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.status.DefaultProjectConnectorStatusUpdater;
import com.melnevo.index.repository.status.IProjectConnectorStatusUpdater;
import com.melnevo.index.repository.status.ProjectConnectorStatusIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Writes changed files based on the supplied {@link IRepositoryConnection}. */
public abstract class RepositoryChangePersisterBase extends ChangePersisterAnalysisStep implements IPreAnnouncingAnalysisStep {

	/** log */
	private static final Logger LOGGER = LogManager.getLogger();

	/** keep-empty-commit parameter. */
	public static final String KEEP_EMPTY_COMMITS_PARAMETER = "keep-empty-commits";

	/** The index used to store the repository changes. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private RepositoryChangeIndex localChangeIndex;

	/** the {@link CommitDescriptor} index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected CommitDescriptorIndex commitDescriptorIndex;

	/**
	 * the commit tree index. This is used to find the commit to process for the
	 * scheduled input commit.
	 */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private CommitTreeIndex commitTreeIndex;

	/** Stores first code commits (commits with at least one update). */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FirstCodeCommitIndex firstCodeCommitIndex;

	/**
	 * Read by the skip oracle used when extracting schedulable commits.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected MetaIndex projectMetaIndex;

	/** Stores the status of the project connector */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected ProjectConnectorStatusIndex connectorStatusIndex;

	/**
	 * Whether to keep empty commits in the index. Normally empty commits are not interesting, as they did not result
	 * in file updates.
	 */
	@StepParameter(value = KEEP_EMPTY_COMMITS_PARAMETER, optional = true)
	private boolean keepEmptyCommits = false;

	/** The change retriever class that is used for scheduling this persister */
	@StepParameter("change-persister-class")
	private Class<? extends ChangeRetrieverAnalysisStep> changeRetrieverClass;

	/** Facade on the commit tree that takes branch renamings into account. */
	private BranchRenamingCommitTreeFacade branchRenamingFacade;

	/**
	 * The repository adapter, used to interact with the version control system to retrieve information
	 * like file addition/changes for the commits.
	 */
	private IRepositoryConnection repositoryConnection;

	/**
	 * Class responsible for handling the project status depending on the issues found during repository connection
	 * initialization or crawling.
	 */
	private IProjectConnectorStatusUpdater projectConnectorStatusUpdater;

	@Override
	public @NonNull Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> executeChangePersister()
			throws Exception {

		// Every later step resolves the commit tree node and writes indexes for this commit, so a
		// missing scheduling commit is rejected up front.
		CCSMAssert.isNotNull(getSchedulingCommit(), "Scheduling commit must not be null");
		LOGGER.atDebug().log("Scheduled with input commit {}", getSchedulingCommit());

		// Must be assigned before the connection is created, because the error path of connection
		// creation records an error status through it.
		projectConnectorStatusUpdater = getProjectConnectorStatusUpdater();

		repositoryConnection = createConnectionWithErrorLogging();
		// The try starts only after creation succeeded, so the finally never closes a connection
		// that does not exist.
		try {
			projectConnectorStatusUpdater.storeConnectorInitStatus();
			branchRenamingFacade = new BranchRenamingCommitTreeFacade(repositoryConnection.getBranchTransformations(),
					commitTreeIndex);
			Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> postTriggerActions = persistChangesWithErrorHandling();

			// Runs only on success; the failure paths store their own status in
			// persistChangesWithErrorHandling.
			projectConnectorStatusUpdater.setConnectorStatusFromLogs();
			return withRequestedRateLimiting(postTriggerActions);
		} finally {
			// Closing failures are only logged so they cannot hide the result or the original
			// exception.
			closeRepositoryConnection();
		}
	}

	/**
	 * If a rate limit is requested by the repository, adds an appropriate action to the given list.
	 *
	 * @param postTriggerActions the previous repositoryConnection actions to be executed for the change persister
	 * @return The post trigger actions, potentially extended by rate limiting information.
	 */
	private Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> withRequestedRateLimiting(
			Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> postTriggerActions) {
		// The retry time, if any, is appended after the other post trigger actions.
		return Stream.concat(postTriggerActions.stream(), repositoryConnection.getRequestedRetryAfter()
				.map(IPostTriggerAction.ApplyRateLimitingToTriggerResource::new).stream()).toList();
	}

	/**
	 * Creates a repository connection and updates the connector status with the result.
	 */
	private IRepositoryConnection createConnectionWithErrorLogging() throws StorageException, RepositoryException {
		try {
			return createRepositoryConnection();
		} catch (RepositoryNeedsRescheduleException e) {
			// Reschedule requests pass through without being logged as errors or stored as
			// connector error status.
			throw e;
		} catch (RepositoryException e) {
			LOGGER.atError().withMarker(LoggingUtils.ERROR_CONNECTOR_STATUS).withThrowable(e)
					.log("Could not create repository connection: {}", e.getMessage());

			LOGGER.atError().log(
					"Repository connection not available (probably a problem during initialization). Resetting commit tree commit {}.",
					getSchedulingCommit());
			projectConnectorStatusUpdater.storeConnectorErrorStatus(e);

			// The status is stored before rethrowing so the failure stays visible after the job
			// ends.
			throw e;
		}
	}

	/**
	 * Tries to close the repository connection and handles a possible exeption.
	 */
	private void closeRepositoryConnection() {
		try {
			repositoryConnection.close();
		} catch (RepositoryException e) {
			LOGGER.atError().withThrowable(e).log("Error while closing repository connection: {}", e.getMessage());
		}
	}

	/**
	 * Retrieves changes and schedules this and other triggers, with error handling.
	 */
	private Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> persistChangesWithErrorHandling()
			throws StorageException, RepositoryException, RescheduleRequestedException {
		try {
			return persistChanges();
		} catch (RepositoryNeedsRollbackException e) {
			// A rollback is handled as a normal result: a warning is stored and a rollback request
			// is returned instead of propagating the exception.
			projectConnectorStatusUpdater.storeConnectorWarningStatus(e.getMessage());

			/*
			 * If the repository needs a rollback, the commit tree is reset starting
			 * from the scheduling commit and a rollback is requested.
			 */
			return ChangeRetrieverUtils.resetCommitTreeAndCreateRollbackRequest(getSchedulingCommit(),
					commitTreeIndex, branchRenamingFacade, e);
		} catch (RepositoryNeedsRescheduleException | RescheduleRequestedException e) {
			// Reschedules are stored as warnings, not errors, and rethrown so the scheduler can
			// run the job again.
			projectConnectorStatusUpdater.storeConnectorWarningStatus(e.getMessage());

			throw e;
		} catch (RepositoryException e) {
			LOGGER.atError().withMarker(LoggingUtils.ERROR_CONNECTOR_STATUS).withThrowable(e).log(e.getMessage());
			projectConnectorStatusUpdater.storeConnectorErrorStatus(e);

			throw e;
		} catch (Throwable t) {
			LOGGER.atFatal().log(
					"Had a fatal exception that might hint at a systematic bug. This " +
							"job will be rescheduled, but might fail again!");
			LOGGER.atError().withThrowable(t).log(t.getMessage());
			projectConnectorStatusUpdater.storeConnectorErrorStatus(t);

			throw t;
		}
	}

	/**
	 * Gets and creates all commits from the repository.
	 *
	 * @return The post trigger actions to be executed after this persister.
	 */
	private Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> persistChanges()
			throws RepositoryException, StorageException, RescheduleRequestedException {
		CommitTreeNode commitTreeNode = branchRenamingFacade.findScheduledNodeByAdjustedCommitDescriptor(getSchedulingCommit());

		// If the scheduling commit has no scheduled node in the commit tree, the tree is reset
		// from that commit and a rollback is requested instead of persisting anything.
		if (commitTreeNode == null) {
			return ChangeRetrieverUtils.resetCommitTreeAndCreateRollbackRequest(getSchedulingCommit(),
					commitTreeIndex, branchRenamingFacade);
		}

		RepositoryChangeSetCalculator.Result processingResult = RepositoryChangeSetCalculator.calculateChangeSet(
				commitDescriptorIndex,
				RepositoryChangeSetCalculator.EEmptyCommitsStrategy.of(keepEmptyCommits),
				branchRenamingFacade,
				repositoryConnection,
				getSchedulingCommit(),
				commitTreeNode
		);

		// The node state must be set before schedulable commits are extracted, since extraction
		// depends on which nodes are already processed or empty.
		setCommitTreeNodeState(commitTreeNode, processingResult.wasEmpty());

		CommitSchedulingResult commitSchedulingResult = branchRenamingFacade.extractAndUpdateSchedulableCommits(ChangeRetrieverUtils.buildSkipOracle(projectMetaIndex, this::getLatestRevisionForDefaultBranch));

		// Indexes are written only after scheduling has been computed, so the commit tree changes
		// from both steps are persisted together.
		boolean needsRescheduleExternalDataTriggers = writeToIndexes(processingResult);

		return calculatePostTriggerActions(commitSchedulingResult, needsRescheduleExternalDataTriggers);
	}

	/**
	 * Marks the commit tree node as empty or as processed.
	 *
	 * @param commitTreeNode The commit tree node.
	 * @param wasEmpty Indicates whether the commit associated with the commit tree node had modifications that should be processed.
	 */
	private static void setCommitTreeNodeState(CommitTreeNode commitTreeNode, boolean wasEmpty) {
		if (wasEmpty) {
			commitTreeNode.setEmpty();
		} else {
			commitTreeNode.setProcessed();
		}
	}

	/**
	 * Updates and persists all necessary indexes.
	 *
	 * @return Indicates whether the commit needs rescheduling for external data schedulables.
	 */
	private boolean writeToIndexes(RepositoryChangeSetCalculator.Result processingResult) throws StorageException {
		// The commit tree state is persisted first, followed by the change entries.
		branchRenamingFacade.persist();
		localChangeIndex.addChangedFiles(processingResult.changeEntriesToAdd());
		if (!processingResult.wasEmpty()) {
			// Only the first code commit of a branch makes external data triggers reschedule;
			// empty commits never do.
			return firstCodeCommitIndex.insertCodeCommit(getSchedulingCommit());
		}
		return false;
	}

	/**
	 * Calculates the action to be triggered following the commit processing jobs.
	 *
	 * @param commitSchedulingResult      The commits that were scheduled following the commit tree change.
	 * @param needsRescheduleExternalData Whether external data triggers must be scheduled.
	 * @return The actions to be used for triggering the following analysis steps.
	 */
	private List<IPostTriggerAction.IChangePersisterPostTriggerAction> calculatePostTriggerActions(
			CommitSchedulingResult commitSchedulingResult, boolean needsRescheduleExternalData) {
		List<IPostTriggerAction.IChangePersisterPostTriggerAction> actions = new ArrayList<>();

		List<IPostTriggerAction.IChangePersisterPostTriggerAction> schedulingResultTriggerActions =
				commitSchedulingResult.changePersisterPostTriggerActions(getClass(), getConnectionIdentifier());

		// External data triggers are added regardless of which branch of the condition below
		// applies.
		if (needsRescheduleExternalData) {
			actions.add(new IPostTriggerAction.ScheduleExternalDataTriggers());
		}

		// An exhausted commit tree means no commits are left to persist, so the change retriever
		// is scheduled to fetch new ones instead of the scheduling result's actions.
		if (branchRenamingFacade.isExhausted() && shouldScheduleChangeRetrieverOnExhaustedCommitTree()) {
			actions.add(new IPostTriggerAction.ScheduleChangeRetriever<>(changeRetrieverClass, getConnectionIdentifier()));
		} else {
			actions.addAll(schedulingResultTriggerActions);
		}

		return actions;
	}

	/**
	 * @return Whether the change retriever should be scheduled if the commit tree is exhausted (should most of the time, except when branches are renamed or deleted).
	 * Is {@code true} by default.
	 */
	protected boolean shouldScheduleChangeRetrieverOnExhaustedCommitTree() {
		return true;
	}

	/**
	 * Returns the latest revision contained in the commit tree for the default branch, or {@code null} if there is
	 * none.
	 */
	protected @Nullable String getLatestRevisionForDefaultBranch() throws StorageException, RepositoryException {
		// Returns null when the default branch has no revision in the commit tree.
		return branchRenamingFacade.getLatestContainedRevisionForBranch(repositoryConnection.getDefaultBranchName()).orElse(null);
	}

	/**
	 * @return The {@link IProjectConnectorStatusUpdater} to be used by this persister.
	 */
	protected @NonNull IProjectConnectorStatusUpdater getProjectConnectorStatusUpdater() {
		return new DefaultProjectConnectorStatusUpdater(connectorStatusIndex, getConnectionIdentifier());
	}

	/**
	 * Creates a new instance of the repository connection that is used to interact with the VC system.
	 */
	protected abstract IRepositoryConnection createRepositoryConnection()
			throws RepositoryException, StorageException;

	/**
	 * Returns the unique identifier of the project connector that uses this persister, to differentiate between
	 * different repositories.
	 */
	protected abstract String getConnectionIdentifier();

	/** {@inheritDoc} */
	@Override
	public final boolean shouldRescheduleOnError() {
		// Final so that subclasses cannot turn off rescheduling after errors.
		return true;
	}
}
