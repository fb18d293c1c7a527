/*
 * Re-votes on merge requests of Git-hosted connectors. It keeps only those whose identifier
 * repository path equals the connector's "Repository Path" option ignoring case, so 'My-Org/Repo'
 * matches 'my-org/repo'. For them it records a voting-relevant change timestamp in the index, then
 * schedules a forced-vote update trigger for each. A storage failure for one request is logged and
 * the loop moves on to the next.
 */
package com.melnevo.service.merge_request.force_vote.strategy;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.merge_request.EMergeRequestUpdateTriggerSchedulingReason;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerScheduler;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class GitMergeRequestVoteStrategy implements IMergeRequestForceVoteStrategy {

	private final MergeRequestIndex mergeRequestIndex;
	private final MergeRequestUpdateTriggerScheduler updateTriggerScheduler;
	private final Logger logger;

	public GitMergeRequestVoteStrategy(
			MergeRequestIndex mergeRequestIndex,
			MergeRequestUpdateTriggerScheduler updateTriggerScheduler,
			Logger logger
	) {
		this.mergeRequestIndex = mergeRequestIndex;
		this.updateTriggerScheduler = updateTriggerScheduler;
		this.logger = logger;
	}

	@Override
	public void forceVoteOnMergeRequests(
			List<MergeRequest> mergeRequests,
			ConnectorConfiguration connectorConfiguration
	) throws StorageException {
		String repositoryPath = connectorConfiguration.getOptionValue("Repository Path");
		List<MergeRequest> connectorMergeRequests = CollectionUtils.filter(mergeRequests,
				mr -> mr.identifier.repositoryPath().equalsIgnoreCase(repositoryPath));
		// The timestamp is written for the whole filtered batch before any trigger is scheduled; a
		// failure here throws and schedules nothing.
		mergeRequestIndex.addVotingRelevantChangeTimestamp(connectorMergeRequests);
		scheduleUpdateTriggersWithForcedVote(connectorMergeRequests, connectorConfiguration);
	}

	private void scheduleUpdateTriggersWithForcedVote(
			List<MergeRequest> mergeRequests,
			ConnectorConfiguration connectorConfiguration
	) {
		for (MergeRequest mergeRequest : mergeRequests) {
			// The try sits inside the loop so one failing merge request does not stop scheduling
			// for the rest.
			try {
				updateTriggerScheduler.scheduleUpdateTriggerWithForcedVote(mergeRequest, connectorConfiguration,
						EMergeRequestUpdateTriggerSchedulingReason.FORCE_VOTE);
			} catch (StorageException e) {
				logger.atError().withThrowable(e)
						.log("Failed to re-vote on merge request {} in repository {}",
								mergeRequest.identifier.id(), mergeRequest.identifier.repositoryPath());
			}
		}
	}
}
