/*
 * Administrative endpoints that schedule re-vote jobs for merge requests through the project's
 * voting connectors. The project configuration supplies the voting connectors, and only those with
 * at least one integration enabled are used. Merge requests are matched to a connector by
 * repository name, ignoring case. Each matched merge request gets one external job whose trigger
 * class depends on the connector type. The bulk path also records a voting-relevant change
 * timestamp before it schedules.
 */
package com.melnevo.service.merge_request;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.repository.git.gitea.GiteaMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.github.GitHubMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.mock_connector.ArtificialMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.scm_manager.ScmManagerMergeRequestUpdateTrigger;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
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
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/projects/{project}/merge-requests/re-vote")
public class MergeRequestRevoteService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@POST
	@Operation(summary = "Re-vote on all open merge requests", description = "Re-votes on all open merge requests in the project. " +
		"This can be used to manually trigger voting or commenting.", //
		responses = {
			@ApiResponse(responseCode = "400", description = "No voting connector is configured for the project"), //
			@ApiResponse(responseCode = "502", description = "Retrieving open merge requests failed")}, //
		tags = { "Debugging", "Merge Requests", "Voting Connectors" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void revoteOnAllOpenMergeRequests() throws StorageException {
		// Having no voting connector at all is reported apart from the case at the next check,
		// where connectors exist but every one has its integrations disabled.
		List<ConnectorConfiguration> projectConnectors = getAllProjectVotingConnectors();
		if (projectConnectors.isEmpty()) {
			throw new BadRequestException(
				"No voting connectors configured for project " + serviceInfo.getPrimaryPublicId());
		}
		List<ConnectorConfiguration> connectorConfigurationsToVoteOn = new ArrayList<>();
		for (ConnectorConfiguration connectorConfiguration : projectConnectors) {
			if (CcpIntegrationFeatureEnablements.isAnyIntegrationEnabled(connectorConfiguration)) {
				connectorConfigurationsToVoteOn.add(connectorConfiguration);
			} else {
				LOGGER.info("Voting disabled for " + connectorConfiguration.getType() + " Connector '" +
					connectorConfiguration.getIdentifier() + "'. Skipping.");
			}
		}
		if (connectorConfigurationsToVoteOn.isEmpty()) {
			throw new BadRequestException("Could not re-vote on open merge requests. No voting connector with voting " +
				"enabled was found in project " + serviceInfo.getPrimaryPublicId());
		}
		revoteOnGitVotingConnectors(connectorConfigurationsToVoteOn);
	}

	@POST
	@Path("{idWithRepository}")
	@Operation(summary = "Re-vote on a specific open merge request", description = "Re-votes on a specific open merge request in the project. " +
		"This can be used to manually trigger voting or commenting.", //
		responses = {
			@ApiResponse(responseCode = "400", description = "No voting connector is configured for the project"), //
			@ApiResponse(responseCode = "502", description = "Retrieving open merge requests failed")}, //
		tags = { "Debugging", "Merge Requests", "Voting Connectors" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void revoteOnMergeRequest(@PathParam("idWithRepository") MergeRequestIdentifier identifier) throws StorageException {
		MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);
		// An unknown identifier gives 400 rather than 404, the same status used for missing
		// connectors.
		Optional<MergeRequest> mergeRequest = mergeRequestIndex.getMergeRequest(identifier);
		if (mergeRequest.isEmpty()) {
			throw new BadRequestException("Merge request with id " + identifier.toString() + " does not exist in " +
				"project " + serviceInfo.getPrimaryPublicId());
		}
		// If several enabled connectors share the merge request's repository name, the first one
		// in configuration order wins.
		Optional<ConnectorConfiguration> correspondingConnector = getConnectorCorrespondingToMergeRequest(mergeRequest.get());
		if (correspondingConnector.isEmpty()) {
			throw new BadRequestException("Could not re-vote on merge request with id " + identifier.toString() + ". " +
				"A corresponding connector with voting enabled was not found in project " +
				serviceInfo.getPrimaryPublicId());
		}
		revoteOnMergeRequests(List.of(mergeRequest.get()), correspondingConnector.get());
	}

	private Optional<ConnectorConfiguration> getConnectorCorrespondingToMergeRequest(MergeRequest mergeRequest)
			throws StorageException {
		// Matching here uses the merge request's repository path, while the bulk path matches on
		// identifier.repositoryName. A connector without a "Repository name" option never matches,
		// because equalsIgnoreCase(null) is false.
		return getAllProjectVotingConnectors().stream()
			                              .filter(connector -> mergeRequest.getRepositoryPath()
				                                                   .equalsIgnoreCase(connector.getOptionValue("Repository name")) &&
				                              CcpIntegrationFeatureEnablements.isAnyIntegrationEnabled(connector))
			                              .findFirst();
	}

	private void revoteOnGitVotingConnectors(List<ConnectorConfiguration> connectorConfigurationsToVoteOn) throws StorageException {
		MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);
		// The merge requests are read from the index once and then split per connector, instead of
		// one index query per connector.
		List<MergeRequest> openMergeRequests = mergeRequestIndex.getAllMergeRequests();
		for (ConnectorConfiguration connectorConfiguration : connectorConfigurationsToVoteOn) {
			String repositoryName = connectorConfiguration.getOptionValue("Repository name");
			// A merge request can land in more than one list when two enabled connectors have the
			// same repository name, and it is then scheduled once for each. A null repository name
			// yields an empty list.
			List<MergeRequest> connectorMergeRequests = CollectionUtils.filter(openMergeRequests,
				mr -> mr.identifier.repositoryName.equalsIgnoreCase(repositoryName));
			// The timestamp is written for the whole connector's list before any job is scheduled,
			// and it stays written even if some of those jobs fail to schedule.
			mergeRequestIndex.addVotingRelevantChangeTimestamp(connectorMergeRequests);
			revoteOnMergeRequests(connectorMergeRequests, connectorConfiguration);
		}
	}

	private void revoteOnMergeRequests(List<MergeRequest> mergeRequests, ConnectorConfiguration connectorConfiguration) throws StorageException {
		// The configured type string is mapped to the enum once per connector. getTriggerClass is
		// only reached inside the loop, so an empty list never throws for an unsupported type.
		ERepositoryConnector connectorType = ERepositoryConnector.findByReadableName(connectorConfiguration.getType());
		for (MergeRequest mergeRequest : mergeRequests) {
			@Nullable String extraParam = getExtraJobParameter(connectorConfiguration, connectorType);
			MergeRequestUpdateTriggerBase.JobParameter parameter = new MergeRequestUpdateTriggerBase.JobParameter(
				mergeRequest.identifier, true, extraParam);
			// If the source branch has no known latest commit, the job is scheduled with a null
			// commit instead of being skipped.
			CommitDescriptor schedulingCommit =
				openCommitDescriptorIndex().getLatestCommitForBranch(mergeRequest.sourceBranch).orElse(null);

			JobDescriptor job = new JobDescriptor(
				serviceInfo.getInternalId(),
				serviceInfo.getPrimaryPublicId(),
				getTriggerClass(connectorType),
				schedulingCommit,
				parameter,
				"Re-vote for merge request '" + mergeRequest.identifier.id + "'"
			);
			// Only StorageException is caught here: a failure is logged and the loop moves on to
			// the remaining merge requests. Other exceptions, such as the IllegalArgumentException
			// from getTriggerClass, abort the rest of the loop.
			try {
				ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), job);
			} catch (StorageException e) {
				LOGGER.error("Failed to re-vote on merge request " + mergeRequest.identifier.id + " in repository " + mergeRequest.identifier.repositoryName, e);
			}
		}
	}

	/**
	 * Only GitHub connectors pass an extra value, their configured server URL. All other types get
	 * null.
	 */
	private static @Nullable String getExtraJobParameter(ConnectorConfiguration connectorConfiguration,
														 ERepositoryConnector connectorType) {
		if (connectorType == ERepositoryConnector.GITHUB) {
			return connectorConfiguration.getOptionValue("GitHub Server URL");
		}
		return null;
	}

	/**
	 * The connectors are filtered only by VotingConnectorUtils.isVotingConnector. Whether their
	 * integrations are enabled is checked by the callers.
	 */
	private List<ConnectorConfiguration> getAllProjectVotingConnectors() throws StorageException {
		MetaIndex projectMetaIndex = openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration config = projectMetaIndex.getValue(ProjectConfiguration.class);
		return CollectionUtils.filter(config.getConnectors(), VotingConnectorUtils::isVotingConnector);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends MergeRequestUpdateTriggerBase<?, ?,  ?>>
	getTriggerClass(
		ERepositoryConnector connectorType) {
		// The switch has no default branch, so any new ERepositoryConnector constant must be added
		// here or the code will not compile. Types in the last case throw
		// IllegalArgumentException, which reaches the caller of the endpoint.
		return switch (connectorType) {
			case AZURE_DEVOPS_GIT -> AzureDevOpsGitMergeRequestUpdateTrigger.class;
			case BITBUCKET -> BitbucketCloudMergeRequestUpdateTrigger.class;
			case BITBUCKET_SERVER -> BitbucketServerMergeRequestUpdateTrigger.class;
			case GITEA -> GiteaMergeRequestUpdateTrigger.class;
			case GITHUB -> GitHubMergeRequestUpdateTrigger.class;
			case GITLAB -> GitLabMergeRequestUpdateTrigger.class;
			case SCM_MANAGER -> ScmManagerMergeRequestUpdateTrigger.class;
			case ARTIFICIAL_MERGE_REQUEST -> ArtificialMergeRequestUpdateTrigger.class;
			case GERRIT, TFS, FILE_SYSTEM, GIT, SVN, MULTI_VERSION_FILE_SYSTEM, ARTIFACTORY, S3,
				 S3_EXTERNAL_STORAGE_BACKEND, ABAP_GIT ->
				throw new IllegalArgumentException(
					"Unsupported connector type. It must be one of [" + String.join(", ",
						"AZURE_DEVOPS_GIT", "BITBUCKET", "BITBUCKET_SERVER", "GITEA", "GITHUB",
						"GITLAB", "SCM_MANAGER") + "]");
		};
	}
}
