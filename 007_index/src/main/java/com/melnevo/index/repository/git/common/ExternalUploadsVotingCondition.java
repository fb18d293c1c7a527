/*
 * Decides whether a pull request vote may go ahead by checking that each partition named in the
 * connector's "Partitions Required for Voting" option has an external upload no older than the
 * newest code commit at or before a scheduling commit. The constructor reads the partition
 * last-update index and the newest code commit's timestamp once, both as of the scheduling commit.
 * isFulfilledFor computes the answer on its first call and caches it for later calls.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.resource.TokenElementIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchCommitInfo;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;

public class ExternalUploadsVotingCondition {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Timestamp of the newest code commit at or before the scheduling commit.
	 * Null, if there is no such commit, i.e. all results are OK.
	 */
	private final @Nullable Long latestCodeTimestamp;

	/**
	 * Index of the project at the scheduling commit, which is used to figure out
	 * which partition was uploaded last.
	 */
	private final ExternalResultsPartitionLastUpdateIndex lastUpdateIndex;

	/**
	 * Null until the first isFulfilledFor call; after that, later calls return the cached value
	 * even if they pass a different connector configuration.
	 */
	private @Nullable Boolean areExternalUploadsReady;

	public ExternalUploadsVotingCondition(ProjectStorageSystem projectStorage,
								   CommitDescriptor schedulingCommit) throws StorageException {
		// The index is read as it stood at the scheduling commit's branch and timestamp.
		this.lastUpdateIndex = projectStorage.openProjectIndex(
				ExternalResultsPartitionLastUpdateIndex.class,
				HistoryAccessOption.readTimestamp(
						schedulingCommit.getBranchName(),
						schedulingCommit.getTimestamp()
				));
		// Reads the "content" branching layer of the token element index, so only code commits at
		// or before the scheduling timestamp on that branch count.
		IBranchCommitInfo newestCodeCommit = projectStorage
				.openBranchingLayer("content", TokenElementIndex.class)
				.getNewestCommitBeforeOrAt(schedulingCommit.getBranchName(),
						schedulingCommit.getTimestamp());
		if (newestCodeCommit == null) {
			this.latestCodeTimestamp = null;
		} else {
			this.latestCodeTimestamp = newestCodeCommit.getTimestamp();
		}
	}

	public boolean isFulfilledFor(ConnectorConfiguration connectorConfiguration) throws StorageException {
		// Computed lazily, so the storage lookups run at most once per instance.
		if (areExternalUploadsReady == null) {
			areExternalUploadsReady = computeAreExternalUploadsReady(connectorConfiguration);
		}
		return areExternalUploadsReady;
	}

	/** Returns true if all external uploads can be considered ready. */
	private boolean computeAreExternalUploadsReady(ConnectorConfiguration connector) throws StorageException {
		LOGGER.traceEntry("Checking if external uploads are ready from '{}'.", () -> new Throwable().getStackTrace()[1]);
		String partitionsValue = connector.getOptionValue("Partitions Required for Voting");
		// A null option becomes an empty string, and blank entries are dropped after trimming; for
		// example " a, ,b " yields [a, b].
		List<String> partitions = Arrays.stream(StringUtils.emptyIfNull(partitionsValue).split(","))
				.map(String::trim)
				.filter(s -> !s.isEmpty())
				.collect(Collectors.toList());
		// With no partitions configured there is nothing to wait for, so the condition holds.
		if (partitions.isEmpty()) {
			return LOGGER.traceExit("Found no relevant partitions.", true);
		}

		// Without any code commit, no upload can be older than the code, so every partition counts
		// as ready.
		if (latestCodeTimestamp == null) {
			return LOGGER.traceExit("Found no relevant code.", true);
		}

		// Each entry is matched to the partition at the same position in the list; a null entry
		// means that partition has no upload at all.
		List<CommitDescriptor> lastUpdate = lastUpdateIndex.getLastUpdatedCommits(partitions);
		List<String> missingPartitions = collectMissingPartitions(lastUpdate, latestCodeTimestamp, partitions);
		if (!missingPartitions.isEmpty()) {
			LOGGER.info("Still need to wait on following partitions before voting: " +
					missingPartitions.stream().sorted().collect(Collectors.joining(", ")));
			return LOGGER.traceExit("Waiting for partitions.", false);
		}

		return LOGGER.traceExit("All relevant partitions were updated after the code.", true);
	}

	/** Returns a list of partition names where the last partition upload is absent or older than the code. */
	private static List<String> collectMissingPartitions(List<CommitDescriptor> lastPartitionUpdates,
														 Long latestCodeTimestamp,
														 List<String> partitions) {
		List<String> missingPartitions = new ArrayList<>();
		for (int i = 0; i < lastPartitionUpdates.size(); i++) {
			CommitDescriptor partitionUpdate = lastPartitionUpdates.get(i);
			// Only a strictly older upload counts as missing: with code at 1000, an upload at 999
			// is missing, but an upload at 1000 is ready.
			if (partitionUpdate == null || partitionUpdate.getTimestamp() < latestCodeTimestamp) {
				missingPartitions.add(partitions.get(i));
			}
		}
		return missingPartitions;
	}
}
