/*
 * Decides whether a rollback request for one project should be deferred by running a chain of
 * checks, any of which rules out postponement. The first check that matches returns false, in this
 * order: forced by the force-rollback trigger, flagged as never postponed, project still in
 * history analysis, only pre-commit branches rolled back, small by processed-commit count, oldest
 * rolled-back commit within the accepted age. Only when none matches is the rollback postponed.
 * The size and age thresholds are read from the server options in the global index on every call.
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
 * Determines whether a rollback should be postponed.
 */
final class PostponedRollbackDecider {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IndexLayer indexLayer;
	private final ProjectAnalysisProgress progress;
	private final InternalProjectId internalProjectId;
	private final Supplier<PublicProjectId> publicProjectId;

	PostponedRollbackDecider(IndexLayer indexLayer, InternalProjectId internalProjectId,
							 java.util.function.Supplier<PublicProjectId> publicProjectId,
							 ProjectAnalysisProgress progress) {
		this.indexLayer = indexLayer;
		this.internalProjectId = internalProjectId;
		// Adapted to log4j's Supplier type so it can be passed alongside the lambda arguments of
		// the debug calls, which then evaluate all their suppliers only when debug logging is
		// enabled.
		this.publicProjectId = publicProjectId::get;
		this.progress = progress;
	}

	/**
	 * Determines whether the rollback should be postponed.
	 *
	 * @param rollbackRequest the rollback to postpone
	 * @param rollbackJob     the job which originated the rollback
	 * @return true if the rollback should be postponed, otherwise false
	 */
	public boolean rollbackShouldBePostponed(RollbackRequest rollbackRequest, @Nullable JobDescriptor rollbackJob)
			throws StorageException {

		// A null job never counts as forced, so requests without an originating job go on to the
		// remaining checks.
		if (isForcedRollback(rollbackJob)) {
			LOGGER.debug("{}: Not postponing rollback '{}', as it was forced by a user.", publicProjectId,
					() -> rollbackRequest);
			return false;
		}

		if (rollbackRequest.neverPostpone()) {
			LOGGER.debug("{}: Not postponing rollback '{}', as it may not be postponed.", publicProjectId,
					() -> rollbackRequest);
			return false;
		}

		if (progress.getAnalysisState() == EAnalysisState.HISTORY_ANALYSIS) {
			LOGGER.debug("{}: Not postponing rollback '{}', as we never reached HEAD before.", publicProjectId,
					() -> rollbackRequest);
			return false;
		}

		if (isPrecommitOnlyRollback(rollbackRequest)) {
			LOGGER.debug("{}: Not postponing rollback '{}', because only pre-commits are rolled back.", publicProjectId,
					() -> rollbackRequest);
			return false;
		}

		// Unlike the checks above, this one opens the project storage system and computes the full
		// rollback data, so it does the most work of the chain.
		if (isSmallRollback(rollbackRequest)) {
			LOGGER.debug("{}: Not postponing rollback '{}', as it is small.", publicProjectId, () -> rollbackRequest);
			return false;
		}

		// Reached only for large rollbacks; a large rollback of recent commits is still applied
		// immediately.
		if (isWithinAcceptedRollbackTimeWindow(rollbackRequest)) {
			LOGGER.debug("{}: Not postponing rollback '{}', as it is within the accepted rollback time window.",
					publicProjectId, () -> rollbackRequest);
			return false;
		}

		return true;
	}

	private static boolean isPrecommitOnlyRollback(RollbackRequest rollbackRequest) {
		return CollectionUtils.allMatch(rollbackRequest.rollbackCommits(), PreCommitUtils::isPreCommitBranch);
	}

	/**
	 * Returns whether the rollback was forced, i.e. the originating job was triggered by the
	 * {@link ForceRollbackTrigger}.
	 */
	private static boolean isForcedRollback(@Nullable JobDescriptor rollbackJob) {
		return rollbackJob != null && ForceRollbackTrigger.TRIGGER_ID.equals(rollbackJob.getTriggerId());
	}

	/**
	 * Checks whether a rollback is inside a time window for which it should be applied immediately (if the rollback is
	 * longer ago than this time window, we postpone it).
	 */
	private boolean isWithinAcceptedRollbackTimeWindow(RollbackRequest rollbackRequest) throws StorageException {
		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		int maxHours = RollbackLimitOption.getAgeThresholdHours(serverOptionIndex);

		// Uses the oldest commit, so a single old commit is enough to fail the window check. An
		// empty commit list makes orElseThrow throw NoSuchElementException, so callers must pass
		// at least one commit.
		long oldestTimestamp = rollbackRequest.rollbackCommits().stream()
				.mapToLong(CommitDescriptor::getTimestamp)
				.min()
				.orElseThrow();
		// Timestamps are compared as epoch milliseconds; e.g. with a threshold of 24 hours, a
		// commit from 25 hours ago lies before the limit and the rollback is postponed, while one
		// from 23 hours ago does not.
		long limitTimestamp = DateTimeUtils.now().minus(Duration.ofHours(maxHours)).toEpochMilli();
		return oldestTimestamp >= limitTimestamp;
	}

	/** Returns whether the rollback is small enough not to postpone it. */
	private boolean isSmallRollback(RollbackRequest rollbackRequest) throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(internalProjectId);
		RollbackData rollbackData = RollbackData.compute(rollbackRequest, projectStorageSystem);
		CounterSet<ECommitTreeNodeState> rolledBackStateCount = RollbackTrigger
				.determineRolledBackStateCount(projectStorageSystem, rollbackData);

		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		// Only rolled-back nodes in PROCESSED state count toward the size, and the comparison is
		// inclusive: with a threshold of 10, exactly 10 processed commits still counts as small.
		if (rolledBackStateCount.getValue(ECommitTreeNodeState.PROCESSED) <= RollbackLimitOption
				.getCommitCountThreshold(serverOptionIndex)) {
			LOGGER.debug("{}: Rollback '{}' has size '{}'", publicProjectId, () -> rollbackRequest,
					() -> rolledBackStateCount.getValue(ECommitTreeNodeState.PROCESSED));
			return true;
		}
		return false;
	}

}
