package com.melnevo.index.repository;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction.ApplyRateLimitingToTriggerResource;
import com.melnevo.core.analysis.trigger.IPostTriggerAction.IChangeRetrieverPostTriggerAction;
import com.melnevo.core.analysis.trigger.IPostTriggerAction.RequestRollback;
import com.melnevo.core.analysis.trigger.IPreAnnouncingAnalysisStep;
import com.melnevo.core.committree.CommitSchedulingResult;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.repository.RepositoryRevisionIndex.RevisionAndRepository;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.committree.AdjustAllCommits;
import com.melnevo.index.repository.committree.AdjustAllCommitsToOriginalTimestamp;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.committree.ICommitTreeNodeAdjuster;
import com.melnevo.index.repository.status.DefaultProjectConnectorStatusUpdater;
import com.melnevo.index.repository.status.IProjectConnectorStatusUpdater;
import com.melnevo.index.repository.status.ProjectConnectorStatusIndex;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Base class for change retrievers that browse some kind of repository.
 * Implementations are expected to implement
 * {@link #createRepositoryConnection()} and {@link #getConnectionIdentifier()}.
 */
public abstract class RepositoryChangeRetrieverBase extends ChangeRetrieverAnalysisStep implements
		IPreAnnouncingAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The commit tree index that denotes commit successor-predecessor relations.
	 */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private CommitTreeIndex commitTreeIndex;

	/**
	 * The index storing timestamp adjustments.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TimestampAdjustmentIndex timestampAdjustmentIndex;

	/**
	 * The repository revision index is used to keep track of all previously
	 * indexed revisions.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryRevisionIndex revisionIndex;

	/**
	 * The meta index used to build the skip oracle when scheduling commits.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected MetaIndex projectMetaIndex;

	/** The index storing the status of the connector. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected ProjectConnectorStatusIndex connectorStatusIndex;

	/** The change persister for repositories. */
	@StepParameter("change-persister-class")
	private Class<? extends ChangePersisterAnalysisStep> changePersisterClass;

	private BranchRenamingCommitTreeFacade branchRenamingFacade;

	private IRepositoryConnection repositoryConnection;
	private IProjectConnectorStatusUpdater projectConnectorStatusUpdater;

	@Override
	protected Collection<? extends IChangeRetrieverPostTriggerAction> executeChangeRetriever()
			throws Exception {
		// The updater is created first because the connection error path below already writes
		// connector status through it.
		projectConnectorStatusUpdater = getProjectConnectorStatusUpdater();

		return switch (createConnectionWithErrorHandling()) {
			case ConnectionCreationResult.Failed(Collection<RequestRollback> rollbackActions) -> rollbackActions;
			case ConnectionCreationResult.Created(IRepositoryConnection connection) -> {
				this.repositoryConnection = connection;
				try {
					projectConnectorStatusUpdater.storeConnectorInitStatus();

					branchRenamingFacade = new BranchRenamingCommitTreeFacade(
							repositoryConnection.getBranchTransformations(), commitTreeIndex);
					Collection<? extends IChangeRetrieverPostTriggerAction> postTriggerActions =
							expandCommitTreeWithErrorHandling();

					// Reached only when expansion returns normally; on a propagated reschedule the
					// warning status set earlier stays in place.
					projectConnectorStatusUpdater.setConnectorStatusFromLogs();
					yield withRequestedRateLimiting(postTriggerActions);
				} finally {
					closeRepositoryConnection();
				}
			}
		};
	}

	private Collection<? extends IChangeRetrieverPostTriggerAction> withRequestedRateLimiting(
			Collection<? extends IChangeRetrieverPostTriggerAction> postTriggerActions) {
		// A retry-after the connection requested during this run is appended as a rate-limiting
		// action after the other actions, keeping their order.
		return Stream.concat(postTriggerActions.stream(),
				repositoryConnection.getRequestedRetryAfter().map(ApplyRateLimitingToTriggerResource::new).stream()
		).toList();
	}

	private Collection<? extends IChangeRetrieverPostTriggerAction> expandCommitTreeWithErrorHandling()
			throws StorageException, RepositoryNeedsRescheduleException, RescheduleRequestedException {
		try {
			return expandCommitTree();
		} catch (RepositoryNeedsRollbackException e) {
			projectConnectorStatusUpdater.storeConnectorWarningStatus(e.getMessage());
			return ChangeRetrieverUtils.createRollbackRequestForExceptions(branchRenamingFacade, e);
		} catch (RepositoryNeedsRescheduleException | RescheduleRequestedException e) {
			projectConnectorStatusUpdater.storeConnectorWarningStatus(e.getMessage());
			throw e;
		} catch (RepositoryException e) {
			LOGGER.atError()
					.withMarker(LoggingUtils.ERROR_CONNECTOR_STATUS).withThrowable(e).log(e.getMessage());
			projectConnectorStatusUpdater.storeConnectorErrorStatus(e);
			return Collections.emptyList();
		} catch (Throwable t) {
			LOGGER.atFatal()
					.log("Had a fatal exception that might hint at a systematic bug. This job will be rescheduled, but " +
							"might fail again!");
			LOGGER.atError().withThrowable(t).log(t.getMessage());
			projectConnectorStatusUpdater.storeConnectorErrorStatus(t);
			return Collections.emptyList();
		}
	}

	/**
	 * Expands the commit tree using the given
	 * {@link BranchRenamingCommitTreeFacade} and the repository connection.
	 *
	 * @return an ordered list of {@link IChangeRetrieverPostTriggerAction}s to execute
	 */
	protected Collection<IChangeRetrieverPostTriggerAction> expandCommitTree()
			throws RepositoryException, StorageException, RescheduleRequestedException {
		// Only revisions whose repository identifier equals this connector's are kept, since the
		// revision index is shared by all connectors of the project.
		List<String> knownConnectorRevisionsBeforeExpansion = revisionIndex.getAllKnownRepositoryRevisions()
				.filter((descriptor, revAndRepo) -> revAndRepo.repositoryIdentifier().equals(getConnectionIdentifier()))
				.mapSecond(RevisionAndRepository::revision)
				.getSecondList();

		CommitTreeExpansionResult expansionResult = repositoryConnection.expandCommitTree(branchRenamingFacade);

		// Timestamps are adjusted before the revision index is updated, because
		// updateRepositoryRevisionIndex only stores nodes that already have an adjusted timestamp.
		getCommitTreeNodeAdjuster().adjustTimestamps(branchRenamingFacade.getAllRawNodes());
		updateRepositoryRevisionIndex(expansionResult.addedNodes);
		// The set is captured before expandCommitTree runs, so subclasses can tell which revisions
		// this run added; collecting it afterwards would make every revision look previously
		// known.
		recordChangeRetrieverRunForWebhookHealthMonitoring(new HashSet<>(knownConnectorRevisionsBeforeExpansion),
				expansionResult);

		Collection<IChangeRetrieverPostTriggerAction> postTriggerActions = scheduleNextCommits();
		// Persisting happens after scheduling because extractAndUpdateSchedulableCommits updates
		// the facade's state; persisting earlier would drop those scheduling updates.
		branchRenamingFacade.persist();

		return postTriggerActions;
	}

	/**
	 * @return a sealed interface with either the {@link IRepositoryConnection} to use, or the
	 * {@link RequestRollback} actions to execute when the connection could not be built.
	 */
	private ConnectionCreationResult createConnectionWithErrorHandling() throws StorageException,
			RepositoryNeedsRescheduleException {
		try {
			return new ConnectionCreationResult.Created(createRepositoryConnection());
		} catch (RepositoryNeedsRescheduleException e) {
			throw e;
		} catch (RepositoryException e) {
			LOGGER.atError()
					.withMarker(LoggingUtils.ERROR_CONNECTOR_STATUS).withThrowable(e)
					.log("Could not create repository connection: {}", e.getMessage());
			LOGGER.atError()
					.log("Repository connection not available (probably a problem during initialization). " +
							"Waiting for the next periodic run.");
			projectConnectorStatusUpdater.storeConnectorErrorStatus(e);
			// The failure returns an empty rollback list, so the run does nothing further until
			// the next periodic trigger.
			return new ConnectionCreationResult.Failed(Collections.emptyList());
		}
	}

	private void closeRepositoryConnection() {
		try {
			repositoryConnection.close();
		} catch (RepositoryException e) {
			LOGGER.atError()
					.withThrowable(e).log("Error while closing repository connection: {}", e.getMessage());
		}
	}

	/**
	 * Extracts and updates the schedulable commits, marks the skipped ones as processed and returns the actions
	 * for the scheduled ones.
	 */

	private @NonNull Collection<IChangeRetrieverPostTriggerAction> scheduleNextCommits()
			throws StorageException, RepositoryException {
		CommitSchedulingResult commitSchedulingResult = branchRenamingFacade.extractAndUpdateSchedulableCommits(
				ChangeRetrieverUtils.buildSkipOracle(projectMetaIndex, this::getLatestRevisionForDefaultBranch));

		// Skipped commits are marked as processed here, so they count as done without ever
		// reaching the change persister.
		for (CommitSchedulingResult.SkippedCommit skipped : commitSchedulingResult.skippedCommits()) {
			revisionIndex.setProcessedCommit(
					new RevisionAndRepository(skipped.revision(), getConnectionIdentifier()),
					skipped.commitDescriptor());
		}

		// Only the scheduled commits produce actions; skipped ones were already handled above.
		return commitSchedulingResult.changeRetrieverActions(changePersisterClass, getConnectionIdentifier());
	}

	/**
	 * Allows subclasses to record the run for webhook health monitoring
	 *
	 * @param expansionResult the result of expanding the commit tree
	 */
	protected void recordChangeRetrieverRunForWebhookHealthMonitoring(
			Set<String> previouslyKnownConnectorRevisions,
			CommitTreeExpansionResult expansionResult) throws StorageException {
		// default implementation does nothing
	}

	/**
	 * Updates the {@link RepositoryRevisionIndex} with the newly added nodes.
	 *
	 * @param addedNodes the commit nodes that were added to the commit tree
	 */
	protected void updateRepositoryRevisionIndex(Set<ICommitTreeNode> addedNodes) throws RepositoryException {
		PairList<RevisionAndRepository, CommitDescriptor> pairList = addedNodes.stream()
				.filter(node -> node.getAdjustedTimestamp().isPresent())
				.map(this::createIndexEntryFromNode)
				.collect(PairList.toPairList());
		try {
			revisionIndex.setKnownRepositoryCommits(pairList);

			// Active revisions are taken from all nodes of the facade, not only the added ones, so
			// the stored set reflects the whole current tree of this connector.
			HashSet<String> activeRevisions = branchRenamingFacade.getAllNodes().stream()
					.map(node -> node.getRevision().getRevision())
					.collect(Collectors.toCollection(HashSet::new));
			revisionIndex.setActiveRevisions(getConnectionIdentifier(), activeRevisions);

		} catch (StorageException e) {
			// Storage failures are wrapped so callers see a RepositoryException and the run is
			// recorded as a connector error instead of propagating as a storage failure.
			throw new RepositoryException(e);
		}
	}

	/**
	 * Create the (key, value) pair for insertion into the repository revision index for a {@link ICommitTreeNode}.
	 */
	private Pair<RevisionAndRepository, CommitDescriptor> createIndexEntryFromNode(ICommitTreeNode node) {
		// The identifier comes from the connection here, while the rest of the class uses
		// getConnectionIdentifier(); both must agree for the revision filter above to find these
		// entries again.
		return new Pair<>(new RevisionAndRepository(node.getRevision().getRevision(),
				repositoryConnection.getConnectionIdentifier()), node.getCommitDescriptorWithAdjustedTimestamp());
	}

	private ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() {
		// Code repositories get all timestamps adjusted; other repositories keep commits at their
		// original timestamps.
		if (repositoryConnection.isCodeRepository()) {
			return new AdjustAllCommits(timestampAdjustmentIndex);
		}
		return new AdjustAllCommitsToOriginalTimestamp(timestampAdjustmentIndex);
	}

	/**
	 * @return The latest revision contained in the default branch of the repository or null if this is not (yet)
	 * available.
	 */
	protected @Nullable String getLatestRevisionForDefaultBranch() throws StorageException, RepositoryException {
		// Used by the skip oracle; null means the default branch has no contained revision yet.
		return branchRenamingFacade.getLatestContainedRevisionForBranch(repositoryConnection.getDefaultBranchName())
				.orElse(null);
	}

	/**
	 * @return a {@link BranchRenamingCommitTreeFacade}
	 */
	@TestOnly
	protected BranchRenamingCommitTreeFacade getBranchRenamingFacade() {
		return branchRenamingFacade;
	}

	/**
	 * @return the established {@link IRepositoryConnection}.
	 */
	protected IRepositoryConnection getRepositoryConnection() {
		return repositoryConnection;
	}

	/**
	 * @return A {@link DefaultProjectConnectorStatusUpdater} with the correct connector identifier for the current analysis.
	 */
	protected @NonNull IProjectConnectorStatusUpdater getProjectConnectorStatusUpdater() {
		// A new updater is built on each call, bound to this connector's identifier.
		return new DefaultProjectConnectorStatusUpdater(connectorStatusIndex, getConnectionIdentifier());
	}

	/**
	 * Gets a connection to a specific location within a repository. Each
	 * {@link RepositoryChangeRetrieverBase} implementation must provide
	 * information on how to obtain such a connection.
	 *
	 * @throws RepositoryNeedsRescheduleException If connecting to the repository failed but
	 *                                            should be tried again later.
	 * @throws RepositoryException                If connecting to the repository failed.
	 *                                            The error is recorded and the run ends
	 *                                            without further changes.
	 */
	protected abstract IRepositoryConnection createRepositoryConnection()
			throws RepositoryException, StorageException;

	/**
	 * @return The identifier of this connection.
	 */
	protected abstract String getConnectionIdentifier();

	/** Result of trying to create a repository connection. Either a successful {@link IRepositoryConnection} or a
	 * {@link RequestRollback} collection. */
	@NullMarked
	private sealed interface ConnectionCreationResult
			permits ConnectionCreationResult.Created, ConnectionCreationResult.Failed {
		/**
		 * The repository connection was successfully created and has the given {@link #connection}.
		 */
		record Created(IRepositoryConnection connection) implements ConnectionCreationResult {
		}

		/**
		 * Creating the repository connection failed, the given {@link #rollbackActions} are returned as the
		 * result of the run.
		 */
		record Failed(Collection<RequestRollback> rollbackActions) implements ConnectionCreationResult {
		}
	}

}
