/*
 * Decides whether a rollback request must wait by running a fixed chain of exemption checks, where
 * the first check that matches returns false and only a request that passes none of them returns
 * true. The index layer is the source for the server-wide rollback limits and for the project's
 * commit storage. The project's public id and the request reach each debug log call as suppliers,
 * so they are only evaluated when debug logging is on.
 */
package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.RollbackLimitOption;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgress;
import com.melnevo.core.runtime.impl.rollback.ForceRollbackTrigger;
import com.melnevo.core.runtime.impl.rollback.RollbackData;
import com.melnevo.core.runtime.impl.rollback.RollbackTrigger;

import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.Nullable;

/**
 * Decides whether a rollback should be postponed.
 */
final class PostponedRollbackDecider {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IndexLayer indexLayer;
	private final ProjectAnalysisProgress progress;
	private final InternalProjectId internalProjectId;
	private final Supplier<PublicProjectId> publicProjectId;

	/**
	 * @param publicProjectId is supplied lazily.
	 */
	PostponedRollbackDecider(IndexLayer indexLayer, InternalProjectId internalProjectId,
			java.util.function.Supplier<PublicProjectId> publicProjectId,
			ProjectAnalysisProgress progress) {
		this.indexLayer = indexLayer;
		this.internalProjectId = internalProjectId;
		// Adapts the java.util.function supplier to Log4j's Supplier so it can be handed to the
		// debug calls as a lazily evaluated parameter.
		this.publicProjectId = publicProjectId::get;
		this.progress = progress;
	}

	/**
	 * Returns whether this rollback should be postponed. This means that it should be executed at some later time and
	 * not now. Rollbacks forced by a user are never postponed.
	 */
	public boolean rollbackShouldBePostponed(RollbackRequest rollbackRequest, @Nullable JobDescriptor rollbackJob)
			throws StorageException {
		// The free checks on the job, the request and the progress state run first. The two checks
		// below open indexes or project storage and may throw StorageException, so they only run
		// when every earlier exemption has failed.
		if (isForcedRollback(rollbackJob)) {
			LOGGER.debug("{}: Not postponing rollback '{}', as it was forced by a user.", publicProjectId,
					() -> rollbackRequest);
			return false;
		} else if (rollbackRequest.neverPostpone()) {
			LOGGER.debug("{}: Not postponing rollback '{}', as it may not be postponed.", publicProjectId,
					() -> rollbackRequest);
			return false;
		} else if (progress.getAnalysisState() == EAnalysisState.HISTORY_ANALYSIS) {
			LOGGER.debug("{}: Not postponing rollback '{}', as we never reached HEAD before.",
					publicProjectId, () -> rollbackRequest);
			return false;
		} else if (isPrecommitOnlyRollback(rollbackRequest)) {
			LOGGER.debug("{}: Not postponing rollback '{}', because only pre-commits are rolled back.",
					publicProjectId, () -> rollbackRequest);
			return false;
		} else if (isSmallRollback(rollbackRequest)) {
			LOGGER.debug("{}: Not postponing rollback '{}', as it is small.",
					publicProjectId, () -> rollbackRequest);
			return false;
		} else if (isWithinAcceptedRollbackTimeWindow(rollbackRequest)) {
			LOGGER.debug("{}: Not postponing rollback '{}', as it is within the accepted rollback time window.",
					publicProjectId, () -> rollbackRequest);
			return false;
		} else {
			return true;
		}
	}

	private static boolean isPrecommitOnlyRollback(RollbackRequest rollbackRequest) {
		return CollectionUtils.allMatch(rollbackRequest.rollbackCommits(),
				PreCommitUtils::isPreCommitBranch);
	}

	private static boolean isForcedRollback(@Nullable JobDescriptor rollbackJob) {
		// A null job is treated as not forced. Otherwise the job's trigger name must equal the
		// fully qualified name of ForceRollbackTrigger.
		return rollbackJob != null && ForceRollbackTrigger.class.getName().equals(rollbackJob.getTriggerName());
	}

	private boolean isWithinAcceptedRollbackTimeWindow(RollbackRequest rollbackRequest) throws StorageException {
		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		int maxHours = RollbackLimitOption.getAgeThresholdHours(serverOptionIndex);

		// orElseThrow makes a request with no rollback commits fail with NoSuchElementException
		// instead of counting as in the window.
		long oldestTimestamp = rollbackRequest.rollbackCommits().stream().mapToLong(CommitDescriptor::getTimestamp)
				.min().orElseThrow();
		long limitTimestamp = DateTimeUtils.now().minus(Duration.ofHours(maxHours)).toEpochMilli();

		// The window is judged by the oldest rolled-back commit only. For example, with a 24-hour
		// threshold checked at 12:00, a limit of 12:00 the previous day and an oldest commit at
		// 13:00 that day, the rollback is not postponed.
		return oldestTimestamp >= limitTimestamp;
	}

	private boolean isSmallRollback(RollbackRequest rollbackRequest) throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = indexLayer
				.openProjectStorageSystem(internalProjectId);
		RollbackData rollbackData = RollbackData.compute(rollbackRequest, projectStorageSystem);
		CounterSet<ECommitTreeNodeState> rolledBackStateCount = RollbackTrigger
				.determineRolledBackStateCount(projectStorageSystem, rollbackData.getTimestampByBranch());
		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		// Only commits in the PROCESSED state are counted, and reaching the threshold exactly
		// still counts as small. For example, with a threshold of 100, 100 processed commits is
		// small and 101 is not.
		if (rolledBackStateCount.getValue(ECommitTreeNodeState.PROCESSED) <= RollbackLimitOption
				.getCommitCountThreshold(serverOptionIndex)) {
			LOGGER.debug("{}: Rollback '{}' has size '{}'",
					publicProjectId, () -> rollbackRequest, () -> rolledBackStateCount.getValue(ECommitTreeNodeState.PROCESSED));
			return true;
		} else {
			return false;
		}
	}

}
