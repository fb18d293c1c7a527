package com.melnevo.index.metrics.assessment.context;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.external.update.ExternalMetricsLastUpdateIndex;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryLastChangeUtils;
import com.melnevo.index.repository.RepositoryLogIndex;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.SetUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Describes how the partitions of a non-code metric were updated at the baseline and the current commit.
 * Used by
 * {@link NonCodeMetricEvaluationContext#getMetricValueAtCurrentHistoryAccessOption(EvaluatedMetricThreshold)}
 * and {@link NonCodeMetricEvaluationContext#getMetricValueAtBaselineHistoryAccessOption(EvaluatedMetricThreshold)}
 */
public enum PartitionUpdateType {
	/**
	 * No partition was directly updated at the baseline or the current commit.
	 */
	NO_UPDATES,
	/**
	 * At least one partition's last update at the current commit is older than the current commit,
	 * i.e. its data is outdated.
	 */
	BRANCH_HEAD_OUTDATED,
	/**
	 * Some partitions updated at the current commit were not updated at the baseline commit.
	 */
	BASELINE_INCOMPLETE,
	/**
	 * All partitions updated at the current commit were also updated at the baseline commit.
	 */
	BOTH_COMPLETE;

	/**
	 * The current option is first moved back to the last code or upload commit, so a later commit
	 * of another kind does not make every partition look outdated.
	 */
	@SuppressWarnings({"PMD.LinguisticNaming", "PMD.TooManyMethods"})
	public static PartitionUpdateType computePartitionUpdateType(
			ProjectStorageSystem projectStorageSystem,
			HistoryAccessOption baselineHistoryAccessOption, HistoryAccessOption currentHistoryAccessOption,
			String metricId, UniformPath thresholdSubPath
	) throws StorageException {
		currentHistoryAccessOption = determineRelevantCommitHistoryAccessOption(projectStorageSystem,
				currentHistoryAccessOption
		);

		ExternalMetricsLastUpdateIndex startExternalMetricsLastUpdateIndex =
				projectStorageSystem.openProjectIndex(ExternalMetricsLastUpdateIndex.class,
						baselineHistoryAccessOption
				);
		ExternalMetricsLastUpdateIndex endExternalMetricsLastUpdateIndex =
				projectStorageSystem.openProjectIndex(ExternalMetricsLastUpdateIndex.class,
						currentHistoryAccessOption
				);

		// Read from the adjusted option, so "directly updated" means updated at that relevant
		// commit.
		long currentReadTimestamp = getCurrentReadTimestamp(projectStorageSystem, currentHistoryAccessOption);

		Set<ExternalMetricsLastUpdateIndex.PartitionUpdateEntry> startPartitionUpdates =
				startExternalMetricsLastUpdateIndex.getLastPartitionUpdates(metricId,
						thresholdSubPath
				);
		Set<ExternalMetricsLastUpdateIndex.PartitionUpdateEntry> endPartitionUpdates =
				endExternalMetricsLastUpdateIndex.getLastPartitionUpdates(metricId,
						thresholdSubPath
				);

		PartitionUpdateResults results = calculatePartitionUpdateResults(startPartitionUpdates, endPartitionUpdates,
				currentReadTimestamp, baselineHistoryAccessOption.getTimestamp()
		);

		return getPartitionUpdateType(results);
	}

	@SuppressWarnings("PMD.LinguisticNaming")
	private static PartitionUpdateResults calculatePartitionUpdateResults(
			Set<ExternalMetricsLastUpdateIndex.PartitionUpdateEntry> startPartitionUpdates,
			Set<ExternalMetricsLastUpdateIndex.PartitionUpdateEntry> endPartitionUpdates,
			long currentReadTimestamp, long baselineTimestamp
	) {
		Set<String> partitionsDirectlyUpdatedInEndCommit = new HashSet<>();
		Set<String> partitionsWithOutdatedData = new HashSet<>();

		for (ExternalMetricsLastUpdateIndex.PartitionUpdateEntry endPartitionUpdate : endPartitionUpdates) {
			// A partition counts as updated at a commit only when its last update timestamp equals
			// that commit's timestamp exactly; any older entry at the current commit marks
			// outdated data.
			if (endPartitionUpdate.timestamp() == currentReadTimestamp) {
				partitionsDirectlyUpdatedInEndCommit.add(endPartitionUpdate.partition());
			} else {
				partitionsWithOutdatedData.add(endPartitionUpdate.partition());
			}
		}
		Set<String> partitionsDirectlyUpdatedInStartCommit = new HashSet<>();

		// At the baseline only direct updates matter; older baseline entries are ignored.
		for (ExternalMetricsLastUpdateIndex.PartitionUpdateEntry startPartitionUpdate : startPartitionUpdates) {
			if (startPartitionUpdate.timestamp() == baselineTimestamp) {
				partitionsDirectlyUpdatedInStartCommit.add(startPartitionUpdate.partition());
			}
		}

		return new PartitionUpdateResults(partitionsDirectlyUpdatedInStartCommit, partitionsDirectlyUpdatedInEndCommit,
				partitionsWithOutdatedData
		);
	}

	private static @NonNull PartitionUpdateType getPartitionUpdateType(PartitionUpdateResults results) {
		// Order matters: no direct updates wins even when outdated entries exist, and outdated
		// data is checked before completeness.
		if (results.partitionsDirectlyUpdatedInStartCommit.isEmpty() && results.partitionsDirectlyUpdatedInEndCommit
				.isEmpty()) {
			return NO_UPDATES;
		} else if (!results.partitionsWithOutdatedData.isEmpty()) {
			return BRANCH_HEAD_OUTDATED;
		} else if (SetUtils.difference(results.partitionsDirectlyUpdatedInEndCommit,
				results.partitionsDirectlyUpdatedInStartCommit
		).isEmpty()) {
			return BOTH_COMPLETE;
		} else {
			return BASELINE_INCOMPLETE;
		}
	}

	/**
	 * Returns the history access option of the last code commit or external analysis commit up to the
	 * current commit, or of the current commit itself if there is none.
	 */
	@SuppressWarnings("PMD.LinguisticNaming")
	private static HistoryAccessOption determineRelevantCommitHistoryAccessOption(
			ProjectStorageSystem projectStorageSystem,
			HistoryAccessOption currentHistoryAccessOption
	) throws StorageException {
		// These indexes are opened with a null option.
		RepositoryLogIndex logIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		CommitDescriptorIndex commitDescriptorIndex =
				projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);

		long currentReadTimestamp = getCurrentReadTimestamp(projectStorageSystem, currentHistoryAccessOption);
		CommitDescriptor currentCommit =
				new CommitDescriptor(currentHistoryAccessOption.getBranchName(), currentReadTimestamp);
		Optional<CommitDescriptor> lastCodeOrUploadCommit =
				RepositoryLastChangeUtils.findLastCommitOfType(currentCommit,
						Set.of(ECommitType.CODE_COMMIT, ECommitType.EXTERNAL_ANALYSIS),
						logIndex, commitDescriptorIndex
				);
		// Falls back to the current commit when no code or upload commit is found.
		if (lastCodeOrUploadCommit.isPresent()) {
			return HistoryAccessOption.readCommit(lastCodeOrUploadCommit.get());
		}
		return HistoryAccessOption.readCommit(currentCommit);
	}

	/**
	 * Returns the timestamp of the latest commit of the branch if the given {@link HistoryAccessOption} reads
	 * the head of a named branch, otherwise the timestamp of the {@link HistoryAccessOption}.
	 */
	private static long getCurrentReadTimestamp(
			ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption
	) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex =
				projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		// Head reads on a named branch resolve to the branch's latest commit timestamp; unbranched
		// or non-head reads, or a branch with no commits, use the option's own timestamp.
		if (historyAccessOption.isReadHead() && !StringUtils.isEmpty(historyAccessOption.getBranchName())) {
			Optional<ParentedCommitDescriptor> branchHead =
					commitDescriptorIndex.getLatestCommitForBranch(historyAccessOption.getBranchName());
			if (branchHead.isPresent()) {
				return branchHead.get().getTimestamp();
			}
		}
		return historyAccessOption.getTimestamp();
	}

	private record PartitionUpdateResults(
			Set<String> partitionsDirectlyUpdatedInStartCommit, Set<String> partitionsDirectlyUpdatedInEndCommit,
			Set<String> partitionsWithOutdatedData
	) {
		
	}
}
