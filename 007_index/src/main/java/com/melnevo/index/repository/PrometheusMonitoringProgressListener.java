/*
 * Records, for each completed commit analysis, the seconds since the commit tree first discovered
 * that commit, in one shared Prometheus histogram labelled by project, commit type and analysis
 * state. reportCompletedRevision is the entry point: it skips calls without a storage system and
 * logs storage or runtime failures instead of passing them on. A sample is recorded only when both
 * a processed commit tree node (for the discovery timestamp) and a repository log entry (for the
 * commit type) exist.
 */
package com.melnevo.index.repository;

import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.api.progress.IProjectAnalysisProgressListener;

import io.prometheus.metrics.core.datapoints.DistributionDataPoint;
import io.prometheus.metrics.core.metrics.Histogram;
import io.prometheus.metrics.model.snapshots.Unit;

import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Listener for Prometheus monitoring metrics.
 */
public class PrometheusMonitoringProgressListener implements IProjectAnalysisProgressListener {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Built and registered once when the class loads, so every listener instance writes to the
	 * same histogram and only the labels separate projects.
	 */
	private static final Histogram ANALYSIS_PERFORMANCE_HISTOGRAM = createHistogram();

	/** Create a histogram for the analysis performance metrics. */
	private static Histogram createHistogram() {
		Histogram.Builder builder = Histogram.builder()
				.name("commit_analysis_duration_seconds")
				.help("Time it takes to analyze a commit, from the first time it was discovered by Melnevo to " +
						"the last trigger execution.");
		// The order of these label names must match the order of the values passed to labelValues
		// when observing.
		builder.labelNames("project", "type", "analysis_state");
		builder.withExemplars();
		// Bucket bounds run from 10 seconds to 8 hours; for example, five minutes becomes the
		// bound 300.0.
		builder.classicUpperBounds(
				durationToSeconds(
						Duration.ofSeconds(10), Duration.ofSeconds(30),
						Duration.ofMinutes(1), Duration.ofMinutes(5), Duration.ofMinutes(10), Duration.ofMinutes(30),
						Duration.ofHours(1), Duration.ofHours(2), Duration.ofHours(4), Duration.ofHours(8)
				)
		);
		builder.unit(Unit.SECONDS);
		return builder.register();
	}

	/** Transform the given time {@link Duration} objects into an array containing the seconds. */
	private static double[] durationToSeconds(Duration ... durations) {
		return Arrays.stream(durations).mapToDouble(Duration::toSeconds).toArray();
	}

	@Override
	public void reportCompletedRevision(EAnalysisState analysisState, CommitDescriptor completedCommit,
			@Nullable ProjectStorageSystem projectStorageSystem, @Nullable PublicProjectId primaryProjectId) {
		// Without a storage system, neither the commit trees nor the repository log index can be
		// read.
		if (projectStorageSystem == null) {
			return;
		}
		try {
			reportMetricsToPrometheus(analysisState, completedCommit, projectStorageSystem, primaryProjectId);
		} catch (StorageException | RuntimeException e) {
			// Logging instead of rethrowing keeps a metrics failure from breaking the caller's
			// progress reporting.
			LOGGER.error("Could not report revision completion to Prometheus", e);
		}
	}

	/** Reports the currently required metrics to prometheus. */
	private static void reportMetricsToPrometheus(EAnalysisState analysisState, CommitDescriptor completedCommit,
			ProjectStorageSystem projectStorageSystem, PublicProjectId primaryProjectId) throws StorageException {
		// Checking first means the log index is only opened for projects that have one.
		if (!projectStorageSystem.hasIndex(RepositoryLogIndex.class)) {
			return;
		}

		ICommitTreeNode commitTreeNode = getCommitTreeNode(completedCommit, projectStorageSystem);
		if (commitTreeNode == null) {
			return;
		}

		RepositoryLogIndex index = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		RepositoryLogEntryAggregate entry = index.getEntry(completedCommit);
		if (entry == null) {
			return;
		}

		String commitType;
		// Pre-commit branches get a fixed label; otherwise the greatest commit type in the enum's
		// declaration order is used, and an entry with no types falls back to code commit.
		if (PreCommitUtils.isPreCommitBranch(completedCommit)) {
			commitType = "Pre-Commit";
		} else {
			commitType = entry.getCommitTypes().stream().max(Comparator.naturalOrder()).orElse(ECommitType.CODE_COMMIT).readableName;
		}

		// Milliseconds become seconds, e.g. discovery 90,500 ms ago gives 90.5; a null project ID
		// becomes the label "null".
		ANALYSIS_PERFORMANCE_HISTOGRAM.labelValues(
				String.valueOf(primaryProjectId), commitType, analysisState.name()
		).observe((System.currentTimeMillis() - commitTreeNode.getDiscoveryTimestamp()) / 1000.0);
	}

	/** Returns the commit tree node which is corresponding to the completed commit. */
	private static @Nullable ICommitTreeNode getCommitTreeNode(CommitDescriptor completedCommit,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		List<ICommitTree> commitTrees = CommitTreeIndex.listCommitTrees(projectStorageSystem).extractSecondList();
		for (ICommitTree commitTree : commitTrees) {
			// Unprocessed nodes are skipped, matching uses the adjusted commit descriptor, and the
			// first match in listing order wins.
			Optional<? extends ICommitTreeNode> first = commitTree.getAllNodes().stream()
					.filter(node -> node.getState() != ECommitTreeNodeState.UNPROCESSED)
					.filter(node -> node.getAdjustedCommitDescriptor().equals(completedCommit))
					.findFirst();

			if (first.isPresent()) {
				return first.get();
			}
		}
		// Null makes the caller skip recording.
		return null;
	}

}
