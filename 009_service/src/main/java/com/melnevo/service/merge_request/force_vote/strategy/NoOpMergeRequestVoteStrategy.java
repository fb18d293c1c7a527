/*
 * Strategy for repository types without re-vote support: it ignores both arguments and returns, so
 * such connectors produce no votes.
 */
package com.melnevo.service.merge_request.force_vote.strategy;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.merge_request.MergeRequest;

import java.util.List;

public class NoOpMergeRequestVoteStrategy implements IMergeRequestForceVoteStrategy {

	@Override
	public void forceVoteOnMergeRequests(
			List<MergeRequest> mergeRequests,
			ConnectorConfiguration connectorConfiguration
	) {
	}
}
