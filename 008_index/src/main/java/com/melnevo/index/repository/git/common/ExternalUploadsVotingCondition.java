/*
 * Decides whether every partition named in the connector's "Partitions Required for Voting" option
 * was uploaded no earlier than the newest code commit at or before the scheduling commit. The
 * constructor opens the last-update index as of the scheduling commit's branch and timestamp and
 * looks up that code timestamp. isFulfilledFor computes the answer on its first call and caches
 * it. Voting is held back only when some listed partition has no upload or an older one.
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
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Checks if all external uploads required for voting have occurred after the code relevant for the voting was
 * available.
 */
public class ExternalUploadsVotingCondition {

	private static final Logger LOGGER = LogManager.getLogger();

	private final @Nullable Long latestCodeTimestamp;
	private final ExternalResultsPartitionLastUpdateIndex lastUpdateIndex;

	/**
	 * Null until the first isFulfilledFor call; after that it holds that call's result and is
	 * returned for every later call, whatever connector is passed.
	 */
	private @Nullable Boolean areExternalUploadsReady;

	public ExternalUploadsVotingCondition(
			ProjectStorageSystem projectStorage, CommitDescriptor schedulingCommit
	) throws StorageException {
		lastUpdateIndex = projectStorage.openProjectIndex(
				ExternalResultsPartitionLastUpdateIndex.class,
				HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp())
		);
		// Null when the "content" layer has no commit at or before the scheduling commit; in that
		// case the check passes.
		latestCodeTimestamp = projectStorage.openBranchingLayer("content", TokenElementIndex.class)
				.getNewestCommitBeforeOrAt(schedulingCommit)
				.map(CommitDescriptor::getTimestamp)
				.orElse(null);
	}

	/**
	 * Check if all external data uploads exist that are required before voting is supported.
	 */
	public boolean isFulfilledFor(ConnectorConfiguration connectorConfiguration) throws StorageException {
		if (areExternalUploadsReady == null) {
			areExternalUploadsReady = computeAreExternalUploadsReady(connectorConfiguration);
		}
		return areExternalUploadsReady;
	}

	private boolean computeAreExternalUploadsReady(ConnectorConfiguration connector)
			throws StorageException {
		LOGGER.traceEntry("Checking if external uploads are ready from '{}'.",
				() -> new Throwable().getStackTrace()[1]);

		String partitionsValue = connector.getOptionValue("Partitions Required for Voting");
		// Example: " a, ,b " becomes ["a", "b"]. A null or blank option gives an empty list, and
		// the check then passes.
		List<String> partitions = Arrays.stream(StringUtils.emptyIfNull(partitionsValue).split(","))
				.map(String::trim)
				.filter(s -> !s.isEmpty()).collect(Collectors.toList());

		if (partitions.isEmpty()) {
			return LOGGER.traceExit("Found no relevant partitions.", true);
		}

		if (latestCodeTimestamp == null) {
			return LOGGER.traceExit("Found no relevant code.", true);
		}

		// collectMissingPartitions reads this list by position, so entry i is taken to belong to
		// partitions.get(i).
		List<CommitDescriptor> lastUpdate = lastUpdateIndex.getLastUpdatedCommits(partitions);

		List<String> missingPartitions = collectMissingPartitions(lastUpdate, latestCodeTimestamp, partitions);
		if (!missingPartitions.isEmpty()) {
			LOGGER.info("Still need to wait on following partitions before voting: "
					+ missingPartitions.stream().sorted().collect(Collectors.joining(", ")));
			return LOGGER.traceExit("Waiting for partitions.", false);
		}

		return LOGGER.traceExit("All relevant partitions were updated after the code.", true);
	}

	private static List<String> collectMissingPartitions(
			List<CommitDescriptor> lastPartitionUpdates, Long latestCodeTimestamp,
			List<String> partitions) {
		List<String> missingPartitions = new ArrayList<>();
		for (int i = 0; i < lastPartitionUpdates.size(); i++) {
			CommitDescriptor partitionUpdate = lastPartitionUpdates.get(i);
			// A null entry means the partition was never updated. Equal timestamps pass: with code
			// at 100, an upload at 100 is accepted and one at 99 is missing.
			if (partitionUpdate == null || partitionUpdate.getTimestamp() < latestCodeTimestamp) {
				missingPartitions.add(partitions.get(i));
			}
		}
		return missingPartitions;
	}
}
