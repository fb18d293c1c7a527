/*
 * Executes a rollback job. It reads the RollbackRequest from the job, computes RollbackData
 * against the project's storage system and, if that data is non-empty, rolls the stores back and
 * queues post-trigger actions that discard scheduled jobs, prune unreachable pre-announcements and
 * schedule change retrievers. Debug dump events are signalled before and after the store rollback,
 * one entry is added to the RollbackLogIndex, and two per-project Prometheus summaries record how
 * many processed commits were rolled back and how long it took. If the data is empty, the same
 * three kinds of actions are still queued, keyed by the request's own commits.
 */
package com.melnevo.core.runtime.impl.rollback;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.debug.DebugDumperBase;
import com.melnevo.core.debug.DebugDumperRegistry;
import com.melnevo.core.debug.EDebugDumpEvent;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;

import io.prometheus.metrics.core.metrics.Summary;

import java.io.PrintWriter;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.Nullable;

/** Trigger responsible for performing rollback actions. */
public final class RollbackTrigger extends PrivilegedTriggerBase implements IRollbackTrigger {

	/** The statically bound {@link TriggerId} of this trigger. */
	public static final TriggerId<RollbackTrigger> TRIGGER_ID = TriggerId
			.ofPrivilegedTrigger(RollbackTrigger.class);
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Both summaries use a one-day sliding window in 24 age buckets, track the median, 90th and
	 * 95th percentiles with 0.005 allowed error, and are labelled by project.
	 */
	private static final Summary ROLLBACK_SUMMARY = Summary.builder().name("executed_rollback_size")
			.help("The size of rollbacks in commits.")
			.labelNames("project")
			.numberOfAgeBuckets(24)
			.maxAgeSeconds(Duration.ofDays(1).toSeconds())
			.quantile(0.5, 0.005)
			.quantile(0.9, 0.005)
			.quantile(0.95, 0.005)
			.register();
	private static final Summary ROLLBACK_DURATION = Summary.builder().name("executed_rollback_duration_seconds")
			.help("The duration of rollbacks in seconds.")
			.labelNames("project")
			.numberOfAgeBuckets(24)
			.maxAgeSeconds(Duration.ofDays(1).toSeconds())
			.quantile(0.5, 0.005)
			.quantile(0.9, 0.005)
			.quantile(0.95, 0.005)
			.register();

	@Override
	public int getExecutionOrderIndex() {
		return -2;
	}

	@Override
	public void execute() throws StorageException, JsonSerializationException {
		// The start time is taken before storage is opened, so the recorded duration includes
		// computing RollbackData as well as the store rollback.
		Instant start = DateTimeUtils.now();

		InternalProjectId projectId = jobDescriptor.getInternalProjectId();
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);

		RollbackRequest rollbackRequest = jobDescriptor.getParameterObject(RollbackRequest.class);
		LOGGER.info("Performing rollback " + "{}", rollbackRequest);
		var rollbackData = RollbackData.compute(rollbackRequest, projectStorageSystem);

		LOGGER.debug("Calculated RollbackData: {}", rollbackData);

		// Example for the empty case: requested commits main@200, main@150 and dev@90 give the
		// discard map {main -> 150, dev -> 90}, because Long::min merges timestamps on the same
		// branch.
		if (rollbackData.isEmpty()) {
			// Case: A rollback request has been issued, but no rollback is to be performed.
			LOGGER.info("Rollback {} resulted in empty rollback data.", rollbackRequest);
			// Discard scheduled jobs from the earliest requested rollback commit of each branch on.
			addPostTriggerAction(new IPostTriggerAction.DiscardScheduledJobs(
					rollbackRequest.rollbackCommits().stream()
							.collect(Collectors.toMap(CommitDescriptor::getBranchName, CommitDescriptor::getTimestamp,
									Long::min))));
			addPostTriggerAction(new IPostTriggerAction.PruneUnreachablePreAnnouncements());
			// As there might now be changes (to be retrieved), schedule a new ChangeRetriever round.
			addPostTriggerAction(new IPostTriggerAction.ScheduleChangeRetrievers());
			// Returns before any debug signal, store change, log entry or metric, so empty
			// rollbacks leave no RollbackLogIndex entry.
			return;
		}

		ProjectInfo projectInfo = indexLayer.openProjectIndex().resolveProject(projectId);
		// Signalled before the states are counted and before any store is rolled back.
		signalPreRollback(projectInfo, rollbackRequest, jobDescriptor.getRollbackId());

		// States are counted before the store rollback, while the commit trees are still in their
		// pre-rollback form.
		CounterSet<ECommitTreeNodeState> rolledBackStateCount = determineRolledBackStateCount(projectStorageSystem,
				rollbackData);

		StoreRollbackUtils.performRollback(projectStorageSystem, rollbackData,
				jobDescriptor.getRollbackId());

		// Unlike the empty case, jobs are discarded from the per-branch timestamps of the computed
		// RollbackData, not from the requested commits.
		addPostTriggerAction(
				new IPostTriggerAction.DiscardScheduledJobs(rollbackData.getTimestampByBranch()));

		addPostTriggerAction(new IPostTriggerAction.PruneUnreachablePreAnnouncements());
		addPostTriggerAction(new IPostTriggerAction.ScheduleChangeRetrievers());

		signalPostRollback(projectInfo, rollbackData, jobDescriptor.getRollbackId());

		Duration rollbackDuration = Duration.between(start, DateTimeUtils.now());
		logRollbackInfo(projectStorageSystem, rollbackData, rollbackDuration, rolledBackStateCount,
				jobDescriptor.getRollbackId());

		// The size metric counts only rolled-back nodes in the PROCESSED state. toSeconds
		// truncates the duration to whole seconds, so a 1.8 s rollback records 1.
		ROLLBACK_SUMMARY
				.labelValues(projectInfo.getPrimaryPublicId().projectId)
				.observe(rolledBackStateCount.getValue(ECommitTreeNodeState.PROCESSED));
		ROLLBACK_DURATION
				.labelValues(projectInfo.getPrimaryPublicId().projectId)
				.observe(rollbackDuration.toSeconds());
	}

	private static void logRollbackInfo(ProjectStorageSystem projectStorage, RollbackData rollbackData,
			Duration executionTime, CounterSet<ECommitTreeNodeState> rolledBackStateCount, UUID rollbackId)
			throws StorageException {
		// Collections.min picks the least commit under CommitDescriptor's natural ordering, and
		// that commit's timestamp is logged; it throws on an empty commit collection.
		long minimalTimestamp = Collections.min(rollbackData.getCommits()).getTimestamp();

		RollbackLogIndex.RollbackLogEntry logEntry = new RollbackLogIndex.RollbackLogEntry(
				rollbackData.getTimestampByBranch().keySet(), rolledBackStateCount, minimalTimestamp, executionTime,
				rollbackId);

		// One log entry is appended for each rollback that got past the empty check.
		projectStorage.openProjectIndex(RollbackLogIndex.class, null).addLogEntry(logEntry);
	}

	/**
	 * Counts the states of the commit tree nodes of all commits that are rolled back. Commits without a node in a
	 * commit tree are ignored.
	 */
	public static CounterSet<ECommitTreeNodeState> determineRolledBackStateCount(ProjectStorageSystem projectStorage,
			RollbackData rollbackData) throws StorageException {
		CounterSet<ECommitTreeNodeState> rolledBackStateCount = new CounterSet<>();
		// Every commit tree is searched for every rolled-back commit, so a commit with a node in
		// several trees counts once per tree. For example, two trees each holding a PROCESSED node
		// for the same commit add 2 to PROCESSED.
		CommitTreeIndex.listCommitTrees(projectStorage).forEach((s, commitTree) -> {
			for (CommitDescriptor rollbackCommit : rollbackData.getCommits()) {
				ICommitTreeNode commitTreeNode = commitTree
						.getNodeByBranchAndAdjustedTimestamp(rollbackCommit.getBranchName(),
								rollbackCommit.getTimestamp());
				if (commitTreeNode != null) {
					rolledBackStateCount.inc(commitTreeNode.getState());
				}
			}
		});
		return rolledBackStateCount;
	}

	private void signalPreRollback(ProjectInfo projectInfo, RollbackRequest rollbackRequest,
			@Nullable UUID rollbackId) {
		// The anonymous dumper captures the request and prints its string form when the registry
		// calls it for the PRE_ROLLBACK event.
		DebugDumperBase inputCommitDumper = new DebugDumperBase("rollback-request", true) {
			@Override
			public void dump(IndexLayer indexLayer, InternalProjectId projectId, PrintWriter writer) {
				writer.println(rollbackRequest);
			}
		};
		DebugDumperRegistry.getInstance().signalEvent(EDebugDumpEvent.PRE_ROLLBACK,
				projectInfo, indexLayer, rollbackId, inputCommitDumper);
	}

	private void signalPostRollback(ProjectInfo projectInfo, RollbackData rollbackData,
			@Nullable UUID rollbackId) {
		// Prints one "branch -> timestamp" line per entry of the rollback map.
		DebugDumperBase timestampForBranchDumper = new DebugDumperBase("rollback-map", true) {
			@Override
			public void dump(IndexLayer indexLayer, InternalProjectId projectId, PrintWriter writer) {
				rollbackData.getTimestampByBranch().forEach((key, value) -> writer.println(key + " -> " + value));
			}
		};
		DebugDumperRegistry.getInstance()
				.signalEvent(EDebugDumpEvent.POST_ROLLBACK, projectInfo, indexLayer, rollbackId,
						timestampForBranchDumper);
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.ROLLBACK_ISOLATED;
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}
}
