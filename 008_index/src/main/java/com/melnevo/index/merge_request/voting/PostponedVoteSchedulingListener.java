/*
 * Reacts to a branch entering live analysis by scheduling update triggers with a forced vote for
 * merge requests that have a postponed vote and whose source branch is that branch. The handler
 * first filters the state change. It then opens the project's storage to read the postponed-vote
 * identifiers, the merge request index and the configured connectors. Each identifier is checked
 * against its merge request and a matching voting connector. Storage failures are logged rather
 * than thrown, both for the whole pass and for each merge request on its own.
 */
package com.melnevo.index.merge_request.voting;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.api.progress.IBranchAnalysisStateChangeListener;
import com.melnevo.index.merge_request.EMergeRequestUpdateTriggerSchedulingReason;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerScheduler;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Listens for branch analysis state changes and, when a branch transitions to
 * {@link EAnalysisState#LIVE_ANALYSIS}, schedules an update trigger for all
 * merge requests with a postponed vote whose source branch is that branch.
 */
public class PostponedVoteSchedulingListener implements IBranchAnalysisStateChangeListener {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Without a project context there is no project id or index layer to work with, so the change
	 * is ignored.
	 */
	@Override
	public void onBranchAnalysisStateChange(String branchName, @Nullable EAnalysisState previousState,
			EAnalysisState newState, @Nullable ProjectContext projectContext) {
		if (projectContext == null) {
			return;
		}

		// Only react to transitions into live analysis.
		if (newState != EAnalysisState.LIVE_ANALYSIS || previousState == EAnalysisState.LIVE_ANALYSIS) {
			// Reached for any target state other than LIVE_ANALYSIS, and when the branch was
			// already live. A null previous state passes and counts as an entry into live
			// analysis.
			return;
		}

		InternalProjectId projectId = projectContext.projectId();
		// A StorageException while opening indexes or reading the postponed votes ends the pass
		// for this branch and is only logged, so the listener never throws it to its caller.
		try {
			scheduleUpdateTriggersForPostponedVotesOnBranch(branchName, projectId, projectContext.indexLayer());
		} catch (StorageException e) {
			LOGGER.error("Failed to schedule postponed votes after branch '{}' of project {} transitioned to live analysis.",
					branchName, projectId, e);
		}
	}

	private static void scheduleUpdateTriggersForPostponedVotesOnBranch(String branchName,
			InternalProjectId projectId, IndexLayer indexLayer) throws StorageException {
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		// Projects without a postponed voting index have nothing to schedule, and the remaining
		// indexes are not opened.
		if (!projectStorageSystem.hasIndex(PostponedVotingIndex.class)) {
			return;
		}

		PostponedVotingIndex postponedVotingIndex = projectStorageSystem.openProjectIndex(PostponedVotingIndex.class,
				null);
		List<MergeRequestIdentifier> postponedVoteMergeRequestIdentifiers = postponedVotingIndex
				.getAllPostponedVoteIdentifiers();
		// An empty list also returns before the merge request index, the project configuration and
		// the scheduler are set up.
		if (postponedVoteMergeRequestIdentifiers.isEmpty()) {
			return;
		}

		MergeRequestIndex mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
		List<ConnectorConfiguration> connectors = projectStorageSystem
				.openProjectIndex(MetaIndex.class, null)
				.getValue(ProjectConfiguration.class)
				.getConnectors();
		// One scheduler is built and reused for every postponed vote in the loop below.
		MergeRequestUpdateTriggerScheduler updateTriggerScheduler = new MergeRequestUpdateTriggerScheduler(projectId,
				CommitDescriptorIndex.open(indexLayer, projectId), indexLayer);

		for (MergeRequestIdentifier identifier : postponedVoteMergeRequestIdentifiers) {
			scheduleUpdateTriggerForPostponedVote(identifier, branchName, projectId, mergeRequestIndex, connectors,
					updateTriggerScheduler);
		}
	}

	private static void scheduleUpdateTriggerForPostponedVote(MergeRequestIdentifier identifier, String branchName,
			InternalProjectId projectId, MergeRequestIndex mergeRequestIndex, List<ConnectorConfiguration> connectors,
			MergeRequestUpdateTriggerScheduler updateTriggerScheduler) {
		// Failures are caught per merge request, so a StorageException for one identifier is
		// logged and the loop goes on with the next.
		try {
			Optional<SchedulableVote> schedulableVote = resolveSchedulableVote(identifier, branchName, projectId,
					mergeRequestIndex, connectors);
			if (schedulableVote.isEmpty()) {
				return;
			}

			// Uses the forced-vote variant with reason POSTPONED_VOTE. This listener does not
			// remove the identifier from the postponed voting index.
			updateTriggerScheduler.scheduleUpdateTriggerWithForcedVote(schedulableVote.get().mergeRequest(),
					schedulableVote.get().connector(),
					EMergeRequestUpdateTriggerSchedulingReason.POSTPONED_VOTE);
			LOGGER.info("Scheduled update trigger to consume the postponed vote for merge request '{}' in project {}.",
					identifier, projectId);
		} catch (StorageException e) {
			LOGGER.error("Failed to schedule the postponed vote for merge request '{}' in project {}.", identifier,
					projectId, e);
		}
	}

	/**
	 * Resolves the vote to forcefully schedule for the given merge request, returning it
	 * if and only if it actually belongs to the transitioned branch and a voting-capable
	 * connector (excluding Gerrit, unsupported by update triggers) for its repository is configured.
	 */
	private static Optional<SchedulableVote> resolveSchedulableVote(MergeRequestIdentifier identifier,
			String branchName, InternalProjectId projectId, MergeRequestIndex mergeRequestIndex,
			List<ConnectorConfiguration> connectors) throws StorageException {
		Optional<MergeRequest> mergeRequest = mergeRequestIndex.getMergeRequest(identifier);
		if (mergeRequest.isEmpty()) {
			LOGGER.warn("Not scheduling postponed vote for unknown merge request '{}' in project {}.", identifier,
					projectId);
			return Optional.empty();
		}
		// Postponed votes whose merge request has a different source branch are skipped without
		// logging, since every stored postponed vote is checked on each branch transition.
		if (!mergeRequest.get().sourceBranch.equals(branchName)) {
			return Optional.empty();
		}
		Optional<ConnectorConfiguration> connector = VotingConnectorUtils
				.findVotingConnectorForRepository(connectors, identifier.repositoryPath());
		if (connector.isEmpty()) {
			LOGGER.warn("Not scheduling postponed vote for merge request '{}' in project {}, as no matching connector "
					+ "with enabled merge request integration was found.", identifier, projectId);
			return Optional.empty();
		}
		// A connector without a repository type maps to null and is therefore not treated as
		// Gerrit.
		if (connector.get().getRepositoryType().orElse(null) == ERepositoryConnector.GERRIT) {
			LOGGER.debug("Not scheduling postponed vote for merge request '{}' in project {}, as Gerrit connectors"
					+ " do not support update triggers.", identifier, projectId);
			return Optional.empty();
		}
		return Optional.of(new SchedulableVote(mergeRequest.get(), connector.get()));
	}

	/** A merge request whose postponed vote can be forcefully scheduled. */
	private record SchedulableVote(MergeRequest mergeRequest, ConnectorConfiguration connector) {
	}
}
