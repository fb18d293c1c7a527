package com.melnevo.core.runtime.impl.rollback;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.RichCommitDescriptor;
import com.melnevo.core.analysis.trigger.RollbackRequestedCommitDescriptor;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.debug.DebugDumperBase;
import com.melnevo.core.debug.DebugDumperRegistry;
import com.melnevo.core.debug.EDebugDumpEvent;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.log.RollbackLogMessage;
import com.melnevo.core.precommit.PreCommitUtils;

import io.prometheus.metrics.core.metrics.Summary;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Rollback trigger.
 */
public final class RollbackTrigger extends PrivilegedTriggerBase implements IRollbackTrigger {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Special branch name signalling that the rollback applies to all branches.
	 */
	private static final String ALL_BRANCHES = "#all-branches#";

	private static final Summary ROLLBACK_SUMMARY = Summary.builder()
			.name("executed_rollback_size")
			.help("The size of rollbacks in commits.")
			.labelNames("project")
			.numberOfAgeBuckets(24)
			.maxAgeSeconds(Duration.ofDays(1).toSeconds())
			.quantile(0.5, 0.005)
			.quantile(0.9, 0.005)
			.quantile(0.95, 0.005)
			.register();

	private static final Summary ROLLBACK_DURATION = Summary.builder()
			.name("executed_rollback_duration_seconds")
			.help("The duration of rollbacks in seconds.")
			.labelNames("project")
			.numberOfAgeBuckets(24)
			.maxAgeSeconds(Duration.ofDays(1).toSeconds())
			.quantile(0.5, 0.005)
			.quantile(0.9, 0.005)
			.quantile(0.95, 0.005)
			.register();

	@Override
	public void execute() throws StorageException {
		long start = System.currentTimeMillis();
		InternalProjectId projectId = jobDescriptor.getInternalProjectId();
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);

		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();
		CCSMAssert.isNotNull(schedulingCommit, "May not perform rollback without commit!");

		ProjectInfo projectInfo = indexLayer.openProjectIndex().resolveProject(projectId);

		signalPreRollback(projectInfo, schedulingCommit, jobDescriptor.getRollbackId());

		// The cut-off map must be final before counting and before the rollback, since both read
		// it.
		Map<String, Long> timestampForBranch = buildRollbackTimestampForBranchMap(schedulingCommit,
				projectStorageSystem);

		// Counted before the rollback, while the nodes to be removed still exist.
		CounterSet<ECommitTreeNodeState> rolledBackStateCount = determineRolledBackStateCount(projectStorageSystem,
				timestampForBranch);

		LOGGER.info(
				new RollbackLogMessage("Performing rollback to " + schedulingCommit, jobDescriptor.getRollbackId()));
		StoreRollbackUtils.performRollback(projectStorageSystem, timestampForBranch,
				jobDescriptor.getRollbackId());

		// The output commit is null when no branch was affected.
		setOutputCommit(buildOutputCommit(schedulingCommit, timestampForBranch));

		// Runs after the rollback so it sees which branches no longer have any commit.
		updateBranchAnalysisStateIndex(projectId, timestampForBranch);

		signalPostRollback(projectInfo, timestampForBranch, jobDescriptor.getRollbackId());

		// Whole seconds only: toSeconds truncates, so a 1999 ms rollback is recorded as 1.0.
		double rollbackDurationInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - start);
		logRollbackInfo(projectStorageSystem, timestampForBranch, rollbackDurationInSeconds, rolledBackStateCount,
				jobDescriptor.getRollbackId());

		// Records only the count of rolled-back nodes in PROCESSED state as the rollback size.
		ROLLBACK_SUMMARY.labelValues(projectInfo.getPrimaryPublicId().projectId)
				.observe(rolledBackStateCount.getValue(ECommitTreeNodeState.PROCESSED));
		ROLLBACK_DURATION.labelValues(projectInfo.getPrimaryPublicId().projectId).observe(rollbackDurationInSeconds);
	}

	/**
	 * Logs information about the performed rollback
	 */
	private static void logRollbackInfo(
			ProjectStorageSystem projectStorage,
			Map<String, Long> timestampForBranch,
			double executionTime,
			CounterSet<ECommitTreeNodeState> rolledBackStateCount,
			UUID rollbackId) throws StorageException {
		// earliest rollback timestamp, or the current time if no branch is affected
		long minimalTimestamp = timestampForBranch.values().stream().mapToLong(x -> x).min()
				.orElse(System.currentTimeMillis());

		RollbackLogIndex.RollbackLogEntry logEntry = new RollbackLogIndex.RollbackLogEntry(
				timestampForBranch.keySet(), rolledBackStateCount, minimalTimestamp, executionTime, rollbackId);

		projectStorage.openProjectIndex(RollbackLogIndex.class, null).addLogEntry(logEntry);
	}

	/**
	 * Counts how many {@link ECommitTreeNodeState} were filtered out by the rollback, so they can be logged for
	 * statistical reasons.
	 */
	public static CounterSet<ECommitTreeNodeState> determineRolledBackStateCount(
			ProjectStorageSystem projectStorage,
			Map<String, Long> timestampForBranch) throws StorageException {
		CounterSet<ECommitTreeNodeState> rolledBackStateCount = new CounterSet<>();
		CommitTreeIndex.listCommitTrees(projectStorage).forEach((storeName, commitTree) -> {
			for (ICommitTreeNode node : commitTree.getAllNodes()) {
				// A branch without an entry gets Long.MAX_VALUE, so none of its nodes count; a
				// node without an adjusted timestamp is treated as 0 and never counts either.
				if (timestampForBranch.getOrDefault(node.getBranchName(), Long.MAX_VALUE) < node
						.getAdjustedTimestamp().orElse(0L)) {
					rolledBackStateCount.inc(node.getState());
				}
			}
		});
		return rolledBackStateCount;
	}

	private void signalPreRollback(
			ProjectInfo projectInfo,
			CommitDescriptor schedulingCommit,
			@Nullable UUID rollbackId) {
		// The dumper reads schedulingCommit at dump time, printing it and any scheduling hints.
		DebugDumperBase inputCommitDumper = new DebugDumperBase("input-commit", true) {
			@Override
			public void dump(IndexLayer indexLayer, InternalProjectId projectId,
					java.io.PrintWriter writer) {
				dumpSchedulingCommit(schedulingCommit, writer);
			}
		};
		DebugDumperRegistry.getInstance().signalEvent(EDebugDumpEvent.PRE_ROLLBACK, projectInfo, indexLayer,
				rollbackId, inputCommitDumper);
	}

	private static void dumpSchedulingCommit(CommitDescriptor schedulingCommit, java.io.PrintWriter writer) {
		writer.println(schedulingCommit);
		if (schedulingCommit instanceof RichCommitDescriptor) {
			for (CommitDescriptor hint : ((RichCommitDescriptor) schedulingCommit).getSchedulingHints()) {
				writer.println("hint: " + hint);
			}
		}
	}

	private void signalPostRollback(
			ProjectInfo projectInfo,
			Map<String, Long> timestampForBranch,
			@Nullable UUID rollbackId) {
		DebugDumperBase timestampForBranchDumper = new DebugDumperBase("rollback-map", true) {
			@Override
			public void dump(IndexLayer indexLayer, InternalProjectId projectId, java.io.PrintWriter writer) {
				timestampForBranch.forEach((key, value) -> writer.println(key + " -> " + value));
			}
		};
		DebugDumperRegistry.getInstance().signalEvent(EDebugDumpEvent.POST_ROLLBACK, projectInfo, indexLayer,
				rollbackId, timestampForBranchDumper);
	}

	/**
	 * Resets the state of the branch analysis index for all branches that are no longer present in the commit
	 * descriptor index after a rollback.
	 */
	private void updateBranchAnalysisStateIndex(
			InternalProjectId internalProjectId,
			Map<String, Long> timestampForBranch) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = CommitDescriptorIndex.open(indexLayer, internalProjectId);
		for (Map.Entry<String, Long> branchAndTimestamp : timestampForBranch.entrySet()) {
			String branch = branchAndTimestamp.getKey();

			Optional<ParentedCommitDescriptor> latestCommitForBranch = commitDescriptorIndex
					.getLatestCommitForBranch(branch);
			if (latestCommitForBranch.isEmpty()) {
				// The branch no longer exists in the commit index, i.e. it has been fully rolled back
				indexLayer.openBranchAnalysisStateIndex(internalProjectId).setBranchToLive(branch,
						branchAndTimestamp.getValue());
			}
		}
	}

	private static CommitDescriptor buildOutputCommit(CommitDescriptor schedulingCommit,
			Map<String, Long> timestampForBranch) {
		// No affected branch means nothing was rolled back and there is no output commit.
		if (timestampForBranch.isEmpty()) {
			return null;
		}
		return new PostRollbackCommitDescriptor(schedulingCommit, timestampForBranch);
	}

	/**
	 * Builds a map from branch name to timestamp indicating up to which commit in which branch we need to perform the
	 * rollback.
	 * <p>
	 * This may be determined either from commit metadata, in case an index triggered the rollback, or for pre-commit
	 * builds be just taking the commit timestamp of the triggering commit as the rollback point.
	 */
	public static Map<String, Long> buildRollbackTimestampForBranchMap(
			CommitDescriptor schedulingCommit,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		// Pre-commit branches are rolled back on their own branch only; no consistency pass runs
		// for them.
		if (PreCommitUtils.isPreCommitBranch(schedulingCommit.getBranchName())) {
			return Collections.singletonMap(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());
		} else {
			CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
					.openProjectIndex(CommitDescriptorIndex.class, null);

			// Commits from the commit descriptor index and from the commit trees are considered together
			List<ParentedCommitDescriptor> allCommits = commitDescriptorIndex.getAllCommits();
			// Adds to the list returned by the index, so that list must be mutable; the combined
			// list is later sorted in place.
			allCommits.addAll(extractCommitsFromCommitTrees(projectStorageSystem));

			Map<String, Long> timestampForBranch = prepareTimestampByBranchName(schedulingCommit, allCommits);

			ensureRollbackConsistency(timestampForBranch, allCommits);

			return timestampForBranch;
		}
	}

	private static List<ParentedCommitDescriptor> extractCommitsFromCommitTrees(ProjectStorageSystem projectStorage)
			throws StorageException {
		List<ParentedCommitDescriptor> allCommits = new ArrayList<>();
		CommitTreeIndex.listCommitTrees(projectStorage).forEach((storeName, commitTree) -> {
			for (ICommitTreeNode node : commitTree.getAllNodes()) {
				// Nodes without an adjusted timestamp are skipped as commits, though they may
				// still appear as parents of other nodes.
				if (node.getAdjustedTimestamp().isPresent()) {
					LOGGER.debug("Trying to create a parented commit descriptor for node: {}", node.toString());
					ParentedCommitDescriptor commit = new ParentedCommitDescriptor(
							getAdjustedCommitDescriptor(node),
							CollectionUtils.map(node.getParents(), RollbackTrigger::getAdjustedCommitDescriptor));
					allCommits.add(commit);
				}
			}
		});
		return allCommits;
	}

	/**
	 * Returns the adjusted {@link CommitDescriptor} of a node if it has an adjusted timestamp, otherwise returns an
	 * {@link CommitDescriptor} with the original timestamp.
	 */
	private static CommitDescriptor getAdjustedCommitDescriptor(ICommitTreeNode node) {
		if (node.getAdjustedTimestamp().isPresent()) {
			return node.getAdjustedCommitDescriptor();
		}
		// Falls back to the original timestamp so a parent not yet adjusted can still be compared
		// against the cut-offs.
		return new CommitDescriptor(node.getRevision().getBranchName(), node.getOriginalTimestamp());
	}

	private static Map<String, Long> prepareTimestampByBranchName(CommitDescriptor schedulingCommit,
			List<ParentedCommitDescriptor> allCommits) {
		Map<String, Long> timestampForBranch = new HashMap<>();
		if (ALL_BRANCHES.equals(schedulingCommit.getBranchName())) {
			// Every branch seen in either source gets the same cut-off, the scheduling commit's
			// timestamp.
			allCommits.stream().map(CommitDescriptor::getBranchName).distinct()
					.forEach(branchName -> timestampForBranch.put(branchName, schedulingCommit.getTimestamp()));
		} else {
			// For requested rollbacks only the scheduling hints determine the rollback points
			if (!(schedulingCommit instanceof RollbackRequestedCommitDescriptor)) {
				timestampForBranch.put(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());
			}
			if (schedulingCommit instanceof RichCommitDescriptor) {
				for (CommitDescriptor hint : ((RichCommitDescriptor) schedulingCommit).getSchedulingHints()) {
					// Several hints on one branch keep the earliest timestamp, which rolls back
					// the most.
					timestampForBranch.merge(hint.getBranchName(), hint.getTimestamp(), Math::min);
				}
			}
		}
		return timestampForBranch;
	}

	/**
	 * For every commit we check, if it or its parents will be deleted. If that is the case we move the desired
	 * timestamp of that branch in front of this commit, as this will lead to a consecutive rollback. This has to be
	 * done iteratively, as it might concern a parent commit that still has to be examined. We repeat it until nothing
	 * changed in a iteration.
	 */
	private static void ensureRollbackConsistency(Map<String, Long> timestampForBranch,
			List<ParentedCommitDescriptor> allCommits) {
		// Sorting by commit order lets most parents be settled before their children within a
		// single pass, which keeps the number of passes low; correctness comes from repeating the
		// passes.
		allCommits.sort(CommitDescriptor::compareTo);

		boolean changed = true;
		// Moving one branch's cut-off can orphan commits on other branches that were already
		// visited in this pass, so passes repeat until one changes nothing.
		while (changed) {
			changed = false;
			for (ParentedCommitDescriptor commit : allCommits) {
				// A commit already past its branch's cut-off needs nothing; a kept commit whose
				// parents are all kept is consistent. Only a kept commit with a deleted parent
				// forces a change.
				if (shouldBeDeleted(commit, timestampForBranch) ||
						!shouldAnyBeDeleted(commit.getParentCommits(), timestampForBranch)) {
					// If the commit will be deleted anyway we are fine or if no parent
					// will be deleted we can continue to the next commit
					continue;
				}
				changed = true;

				// A parent of this commit will be deleted, but this commit
				// won't! Thus, we need to enforce that this commit is
				// deleted as well. Therefore, we set the rolling back
				// timestamp for this branch before this commit.
				timestampForBranch.merge(commit.getBranchName(), commit.getTimestamp() - 1, Math::min);
			}
		}
	}

	private static boolean shouldAnyBeDeleted(
			Collection<CommitDescriptor> commits,
			Map<String, Long> timestampForBranch) {
		for (CommitDescriptor commit : commits) {
			if (shouldBeDeleted(commit, timestampForBranch)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getExecutionOrderIndex() {
		// A negative index lets this trigger run ahead of triggers using the default ordering.
		return -2;
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.ROLLBACK_ISOLATED;
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

	/**
	 * Returns whether the given commit should be deleted by the rollback. The information is stored in the map
	 * timestampByBranch, where not containing a branch means that no commits of this branch will be deleted. Having a
	 * map entry for a branch means all commits before and at the given timestamp will be available, everything later
	 * will be deleted.
	 */
	public static boolean shouldBeDeleted(CommitDescriptor commit, Map<String, Long> timestampByBranch) {
		Long cutOffTimestamp = timestampByBranch.get(commit.getBranchName());
		// Strictly greater: a commit exactly at the cut-off survives. A branch without an entry is
		// never touched.
		return cutOffTimestamp != null && commit.getTimestamp() > cutOffTimestamp;
	}

	/**
	 * Commit descriptor recording more information about a performed rollback operation.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class PostRollbackCommitDescriptor extends CommitDescriptor {

		private static final long serialVersionUID = -1;

		/** The timestampForBranch map. */
		private final Map<String, Long> timestampForBranch;

		/** Constructor. */
		public PostRollbackCommitDescriptor(CommitDescriptor outputCommit,
				Map<String, Long> timestampForBranch) {
			super(outputCommit.getBranchName(), outputCommit.getTimestamp());
			this.timestampForBranch = timestampForBranch;
		}

		/** Returns the timestampForBranch map. */
		public Map<String, Long> getTimestampForBranch() {
			// Returns the stored map itself; callers see the same instance the trigger built.
			return timestampForBranch;
		}
	}
}
