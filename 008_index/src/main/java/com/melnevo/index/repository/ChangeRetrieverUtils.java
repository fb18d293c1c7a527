package com.melnevo.index.repository;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.configuration.index.model.ProjectBranchingConfiguration;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.SupplierWithTwoExceptions;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

public final class ChangeRetrieverUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Creates a rollback action for a {@link RepositoryNeedsRollbackException} or multiple exceptions.
	 *
	 * @param branchRenamingFacade
	 * 		The branch renaming facade to rename the branch. If present, the rollback commits are additionally
	 * 		added with their renamed branch names.
	 * @param firstException
	 * 		The exception that triggered the rollback.
	 * @param additionalLoggedExceptions
	 * 		Any additional exceptions whose rollback targets and messages are included in the request.
	 */
	public static Collection<IPostTriggerAction.RequestRollback> createRollbackRequestForExceptions(
			@Nullable BranchRenamingCommitTreeFacade branchRenamingFacade,
			RepositoryNeedsRollbackException firstException,
			RepositoryNeedsRollbackException... additionalLoggedExceptions) {
		// The first exception is put first, so its message leads the joined rollback reason.
		List<RepositoryNeedsRollbackException> allRollbackExceptions = Stream
				.concat(Stream.of(firstException), Stream.of(additionalLoggedExceptions))
				.collect(Collectors.toList());

		// All exceptions share one id so their rollbacks are treated as a single request; a new
		// random id is used only when none carries one.
		UUID rollbackId = extractRollbackId(allRollbackExceptions);

		RollbackRequest rollbackRequest = buildRollbackRequest(allRollbackExceptions, rollbackId, branchRenamingFacade);

		return List.of(new IPostTriggerAction.RequestRollback(rollbackRequest));
	}

	/**
	 * Resets the commit tree if the {@link CommitDescriptor} was scheduled in the {@link CommitTree} and creates a
	 * rollback request for all collected rollback exceptions.
	 *
	 * @return empty if there is nothing to roll back
	 */
	public static Collection<IPostTriggerAction.RequestRollback> resetCommitTreeAndCreateRollbackRequest(
			CommitDescriptor originalInputCommit, CommitTreeIndex commitTreeIndex,
			@Nullable BranchRenamingCommitTreeFacade branchRenamingFacade,
			RepositoryNeedsRollbackException... previousRollbackExceptions)
			throws StorageException {

		// A mutable copy, because the reset below may add one more exception.
		List<RepositoryNeedsRollbackException> allRollbackExceptions = new ArrayList<>(
				Arrays.asList(previousRollbackExceptions));

		UUID rollbackId = extractRollbackId(allRollbackExceptions);

		// The reset runs before the empty check so the commit tree is persisted even when there is
		// nothing to roll back.
		try {
			resetCommitTree(originalInputCommit, commitTreeIndex, rollbackId);
		} catch (RepositoryNeedsRollbackException e) {
			allRollbackExceptions.add(e);
		} catch (StorageException e) {
			LOGGER.atError().withThrowable(e)
					.log("StorageException while resetting commit tree for rollback of commit {}. " +
							"The rollback will not be scheduled by this trigger run.", originalInputCommit);
			// Storage failures propagate so the caller sees that neither reset nor rollback
			// happened.
			throw e;
		}

		if (allRollbackExceptions.isEmpty()) {
			return Collections.emptyList();
		}

		RollbackRequest rollbackRequest = buildRollbackRequest(allRollbackExceptions, rollbackId, branchRenamingFacade);

		return List.of(new IPostTriggerAction.RequestRollback(rollbackRequest));
	}

	private static UUID extractRollbackId(List<RepositoryNeedsRollbackException> rollbackExceptions) {
		Set<UUID> rollbackIds = CollectionUtils.mapToSet(rollbackExceptions,
				RepositoryNeedsRollbackException::getRollbackId);

		// An empty set means no exceptions were given; a fresh id keeps the request identifiable.
		if (rollbackIds.isEmpty()) {
			return UUID.randomUUID();
		} else if (rollbackIds.size() > 1) {
			// With clashing ids an arbitrary one is chosen, and the others are only logged.
			LOGGER.warn("Clashing rollback IDs: {}", StringUtils.concat(rollbackIds, ", "));
		}
		return CollectionUtils.getAny(rollbackIds);
	}

	/**
	 * Create a RollbackRequest for all the RepositoryNeedsRollbackException that exist
	 *
	 * @param branchRenamingCommitTreeFacade if present the facade will be used to rename branches so that the rollback is possible with the renamed branch name
	 */
	private static RollbackRequest buildRollbackRequest(List<RepositoryNeedsRollbackException> exceptions,
			UUID rollbackId, @Nullable BranchRenamingCommitTreeFacade branchRenamingCommitTreeFacade) {
		// A set, so commits named by several exceptions are requested only once.
		Set<CommitDescriptor> rollbackCommits = exceptions.stream()
				.flatMap(e -> e.getRollbackToAsSchedulingHints().stream())
				.collect(Collectors.toSet());

		if (branchRenamingCommitTreeFacade != null) {
			// Provide an additional rollback hint with the renamed branch name for each rollback commit,
			// added alongside the original ones.
			Set<CommitDescriptor> renamedCommitDescriptors = HashSet.newHashSet(rollbackCommits.size());
			for (CommitDescriptor commitDescriptor : rollbackCommits) {
				String renamedBranch = branchRenamingCommitTreeFacade.renameBranch(commitDescriptor.getBranchName());
				renamedCommitDescriptors
						.add(new CommitDescriptor(renamedBranch, commitDescriptor.getTimestamp()));
			}
			rollbackCommits.addAll(renamedCommitDescriptors);
		}

		String rollbackReason = exceptions.stream().map(Throwable::getMessage)
				.collect(Collectors.joining("\n"));
		return RollbackRequest.builder()
				.withRollbackCommits(rollbackCommits, RollbackRequest.ERollbackInclusiveness.EXCLUSIVE)
				.withReason(rollbackReason)
				.withId(rollbackId)
				.build();
	}

	/**
	 * If the commit is scheduled, resets its scheduled node in the commit tree, then persists the tree.
	 */
	private static void resetCommitTree(CommitDescriptor originalInputCommit, CommitTreeIndex commitTreeIndex,
			UUID rollbackId) throws StorageException, RepositoryNeedsRollbackException {
		CommitTree commitTree = commitTreeIndex.loadTree();
		if (commitTree.hasScheduledAdjustedCommit(originalInputCommit)) {
			CommitTreeNode scheduledNode = commitTree.findScheduledNodeByAdjustedCommitDescriptor(originalInputCommit,
					rollbackId);
			scheduledNode.resetScheduledNode();
		}
		// Persisted even when no node was reset.
		commitTree.persist();
	}

	/**
	 * Build a function that returns true on any CommitTreeNode nodes that are a predecessor of the {@link ProjectBranchingConfiguration} start timestamps.
	 */
	public static Predicate<CommitTreeNode> buildSkipOracle(MetaIndex projectMetaIndex,
			SupplierWithTwoExceptions<@Nullable String, StorageException, RepositoryException> defaultBranchRevisionResolver)
			throws StorageException, RepositoryException {

		ProjectBranchingConfiguration branchingConfiguration = projectMetaIndex
				.getValue(ProjectBranchingConfiguration.class);
		if (branchingConfiguration == null) {
			// Without a branching configuration no node is ever skipped.
			return (node) -> false;
		}

		String defaultBranchRevision = defaultBranchRevisionResolver.get();
		return (node) -> {
			// the default branch revision is never skipped, even if its timestamp is before the branching config
			if (node.getRevision().getRevision().equals(defaultBranchRevision)) {
				return false;
			}

			Optional<ProjectBranchingConfiguration.BranchConfiguration> configuration = branchingConfiguration
					.getBranchConfiguration(node.getBranchName());
			long startTimestamp = configuration
					.map(ProjectBranchingConfiguration.BranchConfiguration::getStartTimestamp).orElse(0L);
			// The adjusted timestamp is preferred, so comparison uses the same time the commit was
			// scheduled with.
			long timestamp = node.getAdjustedTimestamp().orElse(node.getOriginalTimestamp());

			// skip commits that are predecessors of branch config start timestamps
			return timestamp < startTimestamp;
		};
	}

	private ChangeRetrieverUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
