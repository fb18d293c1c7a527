package com.melnevo.index.repository.git.common.merge_request_statistics;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.repository.git.common.IVotingInput;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Sealed to the collector that writes statistics and the one that does nothing, so callers built
 * via create never need a null check.
 */
public sealed interface IMergeRequestStatisticsCollector permits MergeRequestStatisticsCollector, NoOpMergeRequestStatisticsCollector {

	/** Creates an instance depending on whether the merge request statistics collector is enabled. */
	static IMergeRequestStatisticsCollector create(
			IndexLayer indexLayer,
			InternalProjectId projectId,
			IVotingInput votingInput) throws StorageException {
		// Checked first so that no storage systems are opened when the statistics logger is off.
		if (!MergeRequestStatisticsCollector.isEnabled()) {
			return new NoOpMergeRequestStatisticsCollector();
		}
		// Only this input type carries the findings, coverage and metric data the rows are built
		// from.
		if (votingInput instanceof MergeRequestAnnotationInput mergeRequestAnnotationInput) {
			return new MergeRequestStatisticsCollector(indexLayer, projectId, mergeRequestAnnotationInput);
		} else {
			// Statistics are only collected for merge request annotation inputs
			return new NoOpMergeRequestStatisticsCollector();
		}
	}

	/** Logs information that were available on why voting was skipped/failed. */
	void logVotingException(VotingException e) throws StorageException;

	/** Logs statistics for the state the voting was successful with. */
	void logVote(VotingRecord.EVotingState successState) throws StorageException;
}
