/*
 * Writes migration processing steps into a project's external analysis status index. It handles
 * three cases: a MIGRATING step on a cluster's target commit with CLUSTERED steps on its other
 * commits; a MIGRATED step saying "Nothing to migrate"; and steps for continuous-migration session
 * clones. Each public method does all of its writes inside one runWithLock call. A commit that has
 * no status yet gets a fresh one from a factory lambda before the step is appended. Storage
 * failures are logged through the supplied logger and never rethrown, so callers carry on.
 */
package com.melnevo.index.external.input.external_storage.migration;

import com.melnevo.index.external.input.external_storage.migration.commit_clustering.CommitAndPartition;
import com.melnevo.index.external.input.external_storage.migration.commit_clustering.CommitCluster;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionManager;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Stores status steps for the commit clusters and sessions processed during migration.
 */
class MigrationStatusUpdater {

	private final Logger logger;
	private final ExternalAnalysisStatusIndex statusIndex;

	MigrationStatusUpdater(Logger logger, ExternalAnalysisStatusIndex statusIndex) {
		this.logger = logger;
		this.statusIndex = statusIndex;
	}

	/**
	 * Stores a migrating step for the target commit of the cluster and clustered steps for all other commits of the
	 * cluster.
	 */
	public void updateMigratingStatus(CommitCluster commitCluster, boolean successful) {
		try {
			// The target and clustered writes share one lock, so other writers to the index cannot
			// slip in between them.
			statusIndex.runWithLock(lockedIndexAccess -> {
				// store migration status for the target commit
				updateTargetCommitStatus(commitCluster, successful, lockedIndexAccess);
				// store clustered status for all other commits
				updateClusteredCommitStatuses(commitCluster, successful, lockedIndexAccess);
			});
		} catch (StorageException e) {
			// Only logged; the caller gets no signal that the status write failed.
			logger.atError().withThrowable(e).log("Failed to store status for commit cluster '{}'.", commitCluster);
		}
	}

	/**
	 * Stores a {@link EExternalAnalysisProcessingStatus#MIGRATED} step for the target commit of the cluster, noting
	 * that there was nothing to migrate.
	 */
	public void updateStatusNothingToMigrate(CommitCluster commitCluster) {
		try {
			// Only the target commit gets a step here; the cluster's other commits are left
			// unchanged.
			CommitDescriptor targetCommit = commitCluster.storageTargetCommit();
			statusIndex.runWithLock(lockedIndexAccess -> storeNothingToMigrateStep(lockedIndexAccess, targetCommit));
		} catch (StorageException e) {
			logger.atError().withThrowable(e).log("Failed to store status for commit cluster '{}'.", commitCluster);
		}
	}

	public void updateStatusForContinuousMigration(ExternalAnalysisSessionInfo originalSession,
			ExternalAnalysisSessionInfo migrationSession) {
		try {
			statusIndex.runWithLock(lockedIndexAccess -> {
				// The clone's commit is compared with the original's. When they differ, the
				// original gets a CLUSTERED step pointing at the clone's commit. When they are
				// equal, that step is skipped, since it would point a commit at itself.
				boolean originalSessionMigrated = !originalSession.getCommit().equals(migrationSession.getCommit());
				if (originalSessionMigrated) {
					addClusteredStatusToOriginalSession(originalSession, migrationSession, lockedIndexAccess);
				}
				// either way, the clone gets a migrating step
				updateSessionStatusForMigration(migrationSession, lockedIndexAccess);
			});
		} catch (StorageException e) {
			logger.atError().withThrowable(e)
					.log("Failed to store status for continuous migration session '{}'.", migrationSession);
		}
	}

	/**
	 * Used for continuous migration sessions, this only adds a clustered step to the original session, because the
	 * migration is actually added to the session clone
	 */
	private static void addClusteredStatusToOriginalSession(ExternalAnalysisSessionInfo originalSession,
			ExternalAnalysisSessionInfo migrationSession, ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndexAccess) throws StorageException {
		// The success flag is fixed to true, because here the step only records where the data
		// went.
		storeClusteredStep(originalSession.getCommit(), migrationSession.getCommit(), lockedIndexAccess, true);
	}

	/**
	 * Used for continuous migration sessions, this adds a migrating step to the session clone.
	 */
	private static void updateSessionStatusForMigration(ExternalAnalysisSessionInfo migrationSession, ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndexAccess) throws StorageException {
		// The status read here is passed back to updateStatusWithKnownOldStatus, so the write is
		// made against the value this method saw.
		ExternalAnalysisStatusInfo oldStatus = lockedIndexAccess.getStatus(migrationSession.getCommit());
		// The supplier builds a new status keyed by the clone's commit.
		ExternalAnalysisStatusInfo newStatus = ExternalAnalysisStatusInfo.copy(oldStatus,
				() -> new ExternalAnalysisStatusInfo(migrationSession.getCommit(), true, DateTimeUtils.millisNow(), true));
		newStatus.addProcessingStep(new ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus.MIGRATING, true));
		lockedIndexAccess.updateStatusWithKnownOldStatus(oldStatus, newStatus);
	}

	private static void storeClusteredStep(CommitDescriptor originalCommit, CommitDescriptor targetCommit,
										   ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndexAccess,
										   boolean successful) throws StorageException {
		// The first lambda creates a status when the commit has none; the second appends the step
		// to whichever status is found or created.
		lockedIndexAccess.updateStatus(originalCommit,
				() -> new ExternalAnalysisStatusInfo(originalCommit, true, DateTimeUtils.millisNow(), true),
				status -> {
					// add a step that says the data at originalCommit was migrated as part of the target commit
					ExternalAnalysisProcessingStepInfo clusteredStep = new ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus.CLUSTERED, successful);
					// Names the target commit, so a reader of the original commit's status can
					// find where its data was migrated.
					clusteredStep.addMessage("This upload was clustered with other uploads to commit '%s' during migration.".formatted(targetCommit));
					status.addProcessingStep(clusteredStep);
				});
	}

	private static void storeNothingToMigrateStep(ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndexAccess,
												  CommitDescriptor targetCommit) throws StorageException {
		lockedIndexAccess.updateStatus(targetCommit,
				() -> new ExternalAnalysisStatusInfo(targetCommit, true, DateTimeUtils.millisNow(), true),
				status -> {
					ExternalAnalysisProcessingStepInfo migratingStep = new ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus.MIGRATED, true);
					migratingStep.addMessage("Nothing to migrate.");
					status.addProcessingStep(migratingStep);
				});
	}

	private static void updateTargetCommitStatus(CommitCluster commitCluster, boolean successful,
													   ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndexAccess) throws StorageException {
		CommitDescriptor targetCommit = commitCluster.storageTargetCommit();
		// Only the timestamp is rounded; the branch stays the same.
		CommitDescriptor roundedTargetCommit = new CommitDescriptor(targetCommit.getBranchName(),
				ExternalAnalysisImportSessionManager.roundTimestampToRelatedCodeCommit(targetCommit.getTimestamp()));
		// If rounding changes the timestamp, the unrounded commit gets a CLUSTERED step pointing
		// at the rounded one. If it does not, only the MIGRATING step below is written.
		if (!targetCommit.equals(roundedTargetCommit)) {
			storeClusteredStep(targetCommit, roundedTargetCommit, lockedIndexAccess, successful);
		}
		// The MIGRATING step always goes on the rounded commit, whether or not rounding changed
		// anything.
		storeMigratingStep(roundedTargetCommit, lockedIndexAccess, successful);
	}

	private static void storeMigratingStep(CommitDescriptor targetCommit,
												 ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndexAccess,
												 boolean successful) throws StorageException {
		lockedIndexAccess.updateStatus(targetCommit,
				() -> new ExternalAnalysisStatusInfo(targetCommit, true, DateTimeUtils.millisNow(), true),
				status -> status.addProcessingStep(new ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus.MIGRATING, successful)));
	}

	private static void updateClusteredCommitStatuses(CommitCluster commitCluster, boolean successful,
																ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndexAccess) throws StorageException {
		for (CommitAndPartition commitAndPartition : commitCluster.commits()) {
			// The comparison uses the unrounded target and ignores the partition. Every entry on
			// the target commit is skipped, whatever its partition, because
			// updateTargetCommitStatus already covers it. A non-target commit listed under two
			// partitions gets two CLUSTERED steps.
			if (commitAndPartition.commit().equals(commitCluster.storageTargetCommit())) {
				continue;
			}
			storeClusteredStep(commitAndPartition.commit(), commitCluster.storageTargetCommit(), lockedIndexAccess, successful);
		}
	}
}
