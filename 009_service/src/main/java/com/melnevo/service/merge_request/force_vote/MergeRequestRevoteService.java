/*
 * Exposes two POST endpoints under a project's merge-requests path that re-trigger voting: one for
 * every merge request the index returns, one for a single merge request given by its composite
 * identifier. Both read the connectors from the project configuration stored in the meta index and
 * pick an IMergeRequestForceVoteStrategy per connector from its repository type. Each strategy
 * then receives the merge requests and filters them to its own connector. Failed preconditions
 * become BadRequestException, so callers see a 400 rather than a silent no-op.
 */
package com.melnevo.service.merge_request.force_vote;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerScheduler;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.merge_request.force_vote.strategy.GerritMergeRequestVoteStrategy;
import com.melnevo.service.merge_request.force_vote.strategy.GitMergeRequestVoteStrategy;
import com.melnevo.service.merge_request.force_vote.strategy.IMergeRequestForceVoteStrategy;
import com.melnevo.service.merge_request.force_vote.strategy.NoOpMergeRequestVoteStrategy;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The {project} path segment selects the project whose indexes and configuration the inherited
 * openProjectIndex and serviceInfo calls resolve against.
 */
@Path("api/projects/{project}/merge-requests/re-vote")
public class MergeRequestRevoteService extends ApiBase {

	/**
	 * Handed to every strategy built here, so strategy log lines appear under this class's logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Unlike the single-request endpoint, this bulk endpoint needs the global administrative
	 * permission, not just project VIEW.
	 */
	@POST
	@Operation(summary = "Re-vote on all open merge requests", description = "Re-votes on all open merge requests in the project. This can be used to manually trigger voting or commenting.", responses = {
			@ApiResponse(responseCode = "400", description = "No voting connector is configured for the project"),
			@ApiResponse(responseCode = "502", description = "Retrieving open merge requests failed")}, tags = {
			"Debugging", "Merge Requests", "Voting Connectors"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void revoteOnAllOpenMergeRequests() throws StorageException {
		// First filter: keep only connectors that VotingConnectorUtils classifies as voting
		// connectors; the rest of the project's connectors are ignored.
		List<ConnectorConfiguration> projectVotingConnectors = CollectionUtils.filter(getAllProjectConnectors(),
				VotingConnectorUtils::isVotingConnector);

		// Two distinct 400 errors follow: this one when no voting connector exists at all, the
		// next when some exist but none has an integration enabled.
		if (projectVotingConnectors.isEmpty()) {
			throw new BadRequestException("No voting connectors configured for project " + serviceInfo.getPrimaryPublicId());
		}

		List<ConnectorConfiguration> connectorConfigurationsToVoteOn = new ArrayList<>();
		for (ConnectorConfiguration connectorConfiguration : projectVotingConnectors) {
			// A connector with no enabled integration is skipped with an info log instead of
			// failing, so one disabled connector does not block voting on the others.
			if (CcpIntegrationFeatureEnablements.isAnyIntegrationEnabled(connectorConfiguration)) {
				connectorConfigurationsToVoteOn.add(connectorConfiguration);
			} else {
				LOGGER.atInfo().log("Voting disabled for {} Connector '{}'. Skipping.",
						connectorConfiguration.getType(),
						connectorConfiguration.getIdentifier());
			}
		}

		if (connectorConfigurationsToVoteOn.isEmpty()) {
			throw new BadRequestException(
					"Could not re-vote on open merge requests. No voting connector with voting enabled was found in project "
							+ serviceInfo.getPrimaryPublicId());
		}

		// Opened once and passed into each strategy, so all connectors work against the same index
		// instance.
		MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);

		// Loaded once and given unchanged to every connector's strategy; each strategy narrows it,
		// the Git one by repository path and the Gerrit one by change number.
		List<MergeRequest> openMergeRequests = mergeRequestIndex.getAllMergeRequests();

		// A fresh strategy, and for Git types a fresh MergeRequestUpdateTriggerScheduler, is built
		// per connector; an exception from one connector stops the remaining ones.
		for (ConnectorConfiguration connectorConfiguration : connectorConfigurationsToVoteOn) {
			IMergeRequestForceVoteStrategy strategy = getVotingStrategyForConnector(connectorConfiguration,
					mergeRequestIndex);
			strategy.forceVoteOnMergeRequests(openMergeRequests, connectorConfiguration);
		}
	}

	/**
	 * Needs only project VIEW permission, a lower bar than the bulk endpoint above.
	 */
	@POST
	@Path("{idWithRepository}")
	@Operation(summary = "Re-vote on a specific open merge request", description = "Re-votes on a specific open merge request in the project. This can be used to manually trigger voting or commenting.", responses = {
			@ApiResponse(responseCode = "400", description = "No voting connector is configured for the project"),
			@ApiResponse(responseCode = "502", description = "Retrieving open merge requests failed")}, tags = {
			"Merge Requests"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public void revoteOnMergeRequest(@PathParam(
			"idWithRepository") @Parameter(description = "The unique merge request composite identifier used in Melnevo.\nIt must be composed of the Repository Name (from the connector config), a forward slash (/), and the actual merge request ID.\nExample: If the Repository Name is 'my-project/my-repo' and the merge request ID is 1234, then the required value is 'my-project/my-repo/1234'.") MergeRequestIdentifier identifier)
			throws StorageException {
		MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);
		// An identifier the index does not know yields a 400, not a 404.
		Optional<MergeRequest> mergeRequest = mergeRequestIndex.getMergeRequest(identifier);

		if (mergeRequest.isEmpty()) {
			throw new BadRequestException(
					"Merge request with id " + identifier.toString() + " does not exist in project " + serviceInfo.getPrimaryPublicId());
		}

		// The connector is found by the merge request's repository path, e.g. 'my-project/my-repo'
		// for the identifier 'my-project/my-repo/1234'.
		Optional<ConnectorConfiguration> correspondingConnector = findVotingConnectorForMergeRequest(
				mergeRequest.get());

		if (correspondingConnector.isEmpty()) {
			throw new BadRequestException("Could not re-vote on merge request with id " + identifier
					.toString() + ". A corresponding connector with voting enabled was not found in project " + serviceInfo.getPrimaryPublicId());
		}

		IMergeRequestForceVoteStrategy strategy = getVotingStrategyForConnector(correspondingConnector.get(),
				mergeRequestIndex);
		// Wrapping the single request in a one-element list lets it reuse the same strategy path
		// as the bulk endpoint.
		strategy.forceVoteOnMergeRequests(List.of(mergeRequest.get()), correspondingConnector.get());
	}

	private Optional<ConnectorConfiguration> findVotingConnectorForMergeRequest(MergeRequest mergeRequest)
			throws StorageException {
		return VotingConnectorUtils.findVotingConnectorForRepository(getAllProjectConnectors(),
				mergeRequest.getRepositoryPath());
	}

	/**
	 * Each call opens the meta index and reads the stored ProjectConfiguration again; nothing is
	 * cached between calls.
	 */
	private List<ConnectorConfiguration> getAllProjectConnectors() throws StorageException {
		MetaIndex projectMetaIndex = openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration config = projectMetaIndex.getValue(ProjectConfiguration.class);

		return config.getConnectors();
	}

	private IMergeRequestForceVoteStrategy getVotingStrategyForConnector(
			ConnectorConfiguration connectorConfiguration,
			MergeRequestIndex mergeRequestIndex
	) throws StorageException {
		// A connector whose repository type cannot be resolved makes the whole request fail with a
		// 400 naming the connector's type.
		ERepositoryConnector connector = connectorConfiguration.getRepositoryType()
				.orElseThrow(() -> new BadRequestException(
						"Fetching voting strategy failed: Could not find connector of type '%s'."
								.formatted(connectorConfiguration.getType())));
		return switch (connector) {
			// All listed Git hosting types share one strategy that schedules forced-vote update
			// triggers through the merge request index.
			case ARTIFICIAL_MERGE_REQUEST, AZURE_DEVOPS_GIT, BITBUCKET, BITBUCKET_SERVER, GITEA, GITHUB, GITLAB, SCM_MANAGER -> new GitMergeRequestVoteStrategy(
					mergeRequestIndex,
					new MergeRequestUpdateTriggerScheduler(
							serviceInfo.getInternalId(),
							openCommitDescriptorIndex(),
							getIndexLayer()
					),
					LOGGER
			);
			// Gerrit needs the repository log and revision indexes to map a change's revision to a
			// branch and its last real commit.
			case GERRIT -> {
				RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
				RepositoryRevisionIndex repositoryRevisionIndex = openProjectIndex(RepositoryRevisionIndex.class, null);
				yield new GerritMergeRequestVoteStrategy(serviceInfo.getInternalId(), openCommitDescriptorIndex(),
						repositoryLogIndex, repositoryRevisionIndex, getIndexLayer(), LOGGER);
			}
			// Any other repository type gets a strategy that does nothing, so the request returns
			// success without voting for that connector.
			default -> new NoOpMergeRequestVoteStrategy();
		};
	}

}
