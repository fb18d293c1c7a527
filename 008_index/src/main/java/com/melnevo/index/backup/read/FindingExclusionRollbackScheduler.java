package com.melnevo.index.backup.read;

import com.melnevo.core.analysis.trigger.RollbackRequestedCommitDescriptor;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.rollback.ForceRollbackTrigger;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryLastChangeUtils;
import com.melnevo.index.repository.RepositoryLogIndex;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.compare.ComparableUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Tracks the {@link FindingBlacklistStagingIndex} per project during a backup import to detect which commits received
 * new finding exclusions from the backup. Reads the staging index from both the transactional layer and the live index
 * so that commits already present before the backup import are not flagged as new. Schedules a rollback for each
 * project where new exclusions were imported, with the earliest such commit per branch as a rollback target.
 * <p>
 * Each staging commit is resolved to its last preceding code commit on the same branch before the rollback is
 * scheduled.
 */
class FindingExclusionRollbackScheduler {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IndexLayer indexLayer;
	/**
	 * Filled inside the transaction and drained after commit; only projects with at least one
	 * rollback commit are stored.
	 */
	private final Map<InternalProjectId, Set<CommitDescriptor>> pendingRollbacks = new HashMap<>();

	FindingExclusionRollbackScheduler(IndexLayer indexLayer) {
		this.indexLayer = indexLayer;
	}

	/**
	 * Must be called inside the transaction, before {@code transactionalLayer}'s storage system is closed. Computes which
	 * commits received new finding exclusions from the backup and stores them as a pending rollback if any were found.
	 */
	public void capturePendingRollbacks(IndexLayer transactionalLayer, Set<InternalProjectId> updatedProjects) {
		for (InternalProjectId project : updatedProjects) {
			try {
				Set<CommitDescriptor> rollbackCommits = computeRollbackCommitsForProject(project, transactionalLayer);
				if (!rollbackCommits.isEmpty()) {
					// A later call for the same project replaces the earlier commit set.
					pendingRollbacks.put(project, rollbackCommits);
				}
			} catch (StorageException e) {
				LOGGER.error(
						"Failed to capture rollback for newly imported finding exclusions in project {}. " +
								"Finding exclusions may not appear until a manual rollback is triggered.",
						project, e
				);
			}
		}
	}

	/**
	 * Must be called after the transaction is committed. Schedules a rollback for each project captured in
	 * {@link #capturePendingRollbacks}.
	 */
	public void scheduleCapturedRollbacks() {
		for (Map.Entry<InternalProjectId, Set<CommitDescriptor>> entry : pendingRollbacks.entrySet()) {
			try {
				scheduleRollbackForProject(entry.getKey(), entry.getValue());
			} catch (StorageException e) {
				LOGGER.error(
						"Failed to schedule rollback for newly imported finding exclusions in project {}. " +
								"Finding exclusions may not appear until a manual rollback is triggered.",
						entry.getKey(), e
				);
			}
		}
		pendingRollbacks.clear();
	}

	private Set<CommitDescriptor> computeRollbackCommitsForProject(
			InternalProjectId project, IndexLayer transactionalLayer
	) throws StorageException {
		// The live layer shows the pre-import state and the transactional layer the post-import
		// state, so their difference is what the backup added.
		Set<CommitDescriptor> preImportCommits = readStagingCommits(indexLayer, project);
		Set<CommitDescriptor> postImportCommits = readStagingCommits(transactionalLayer, project);
		Set<CommitDescriptor> tolerationCommits = computeRollbackCommitsFromDiff(preImportCommits, postImportCommits);
		// Avoids opening the commit indexes when nothing new was imported.
		if (tolerationCommits.isEmpty()) {
			return Set.of();
		}
		return resolveToCodeCommits(transactionalLayer, project, tolerationCommits);
	}

	/**
	 * Computes the set of commits for which a rollback is required: the earliest newly imported tolerating commit per
	 * branch (newly imported commits minus already existing ones, reduced to the earliest per branch).
	 */
	@VisibleForTesting
	static Set<CommitDescriptor> computeRollbackCommitsFromDiff(
			Set<CommitDescriptor> preImportCommits, Set<CommitDescriptor> postImportCommits
	) {
		// E.g. new commits {main@5, main@9, dev@3} give {main@5, dev@3}, so one rollback per
		// branch covers all later new exclusions.
		return reduceToEarliestPerBranch(CollectionUtils.differenceSet(postImportCommits, preImportCommits));
	}

	/**
	 * Maps each tolerating commit to the last code commit on its branch within {@code indexLayer}, falling back to the
	 * tolerating commit itself if no code commit is found.
	 */
	private static Set<CommitDescriptor> resolveToCodeCommits(
			IndexLayer indexLayer, InternalProjectId project, Set<CommitDescriptor> tolerationCommits
	) throws StorageException {
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(project);
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(
				CommitDescriptorIndex.class, null);
		RepositoryLogIndex repositoryLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		// Two tolerating commits may map to the same code commit; the set keeps it once.
		Set<CommitDescriptor> codeCommits = new HashSet<>();
		for (CommitDescriptor tolerationCommit : tolerationCommits) {
			// Falls back to the tolerating commit itself when no earlier code commit exists on the
			// branch.
			CommitDescriptor codeCommit = RepositoryLastChangeUtils.findLastRepositoryEntryOfTypeOnBranch(
							tolerationCommit, ECommitType.CODE_COMMIT, commitDescriptorIndex, repositoryLogIndex)
					.map(CommitAssociatedObjectBase::getCommit)
					.orElse(tolerationCommit);
			codeCommits.add(codeCommit);
		}
		return codeCommits;
	}

	/**
	 * Returns the set of commits present in the {@link FindingBlacklistStagingIndex} for the given project.
	 */
	private static Set<CommitDescriptor> readStagingCommits(IndexLayer indexLayer, InternalProjectId project)
			throws StorageException {
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(project);
		FindingBlacklistStagingIndex stagingIndex = projectStorageSystem.openProjectIndex(
				FindingBlacklistStagingIndex.class, null);
		return stagingIndex.getCommits();
	}

	/**
	 * Reduces a collection of tolerating commits to one commit descriptor per branch, keeping the earliest one.
	 */
	private static Set<CommitDescriptor> reduceToEarliestPerBranch(Collection<CommitDescriptor> commits) {
		return new HashSet<>(commits.stream()
				.collect(Collectors.toMap(CommitDescriptor::getBranchName, Function.identity(),
						(first, second) -> ComparableUtils.min(first, second))).values());
	}

	private void scheduleRollbackForProject(InternalProjectId project, Set<CommitDescriptor> rollbackCommits)
			throws StorageException {
		String reason = "Reapply finding exclusions imported via backup";
		// Rolling back to just before each commit includes the commit itself in the re-analysis.
		JobDescriptor job = new JobDescriptor(project, indexLayer.resolveToPrimaryPublicProjectId(project),
				ForceRollbackTrigger.class, new RollbackRequestedCommitDescriptor(
						CollectionUtils.map(rollbackCommits, CommitDescriptor::cloneWithDecrementedTimestamp), reason),
				reason, UUID.randomUUID());
		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, job);
		LOGGER.info("Scheduled rollback for project {} on {} branch(es) due to imported finding exclusions.", project,
				rollbackCommits.size());
	}

}
