/*
 * Accepts both logging calls and ignores them; the interface's create method returns it when
 * collection is disabled or the input is not a merge request annotation input.
 */
package com.melnevo.index.repository.git.common.merge_request_statistics;

import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord;

public final class NoOpMergeRequestStatisticsCollector implements IMergeRequestStatisticsCollector {
	@Override
	public void logVotingException(VotingException e) {
		// No-op
	}

	@Override
	public void logVote(VotingRecord.EVotingState successState) {
		// No-op
	}
}
