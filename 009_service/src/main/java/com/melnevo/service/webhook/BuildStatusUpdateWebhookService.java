/*
 * Exposes a per-project POST endpoint that platforms call when a build job for a revision starts
 * or finishes. It validates the query parameters, then looks up the merge request for that
 * revision in the project's merge request index. If one is found, it schedules an external job
 * whose trigger class depends on the platform. Missing required parameters fail the precondition
 * checks. An unknown revision yields 400 with a message. Scheduling failures are only logged, and
 * the response is still 200 OK.
 */
package com.melnevo.service.webhook;

import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.gitea.GiteaMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.github.GitHubMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.scm_manager.ScmManagerMergeRequestUpdateTrigger;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Provides an endpoint for reporting an updated status of build jobs received from code collaboration platforms.
 */
@Path("api/projects/{project}/build-web-hook")
public class BuildStatusUpdateWebhookService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Looks up the merge request belonging to the given revision and schedules an update trigger for it.
	 */
	@POST
	@Operation(summary = "Handles the incoming requests from code collaboration platforms signaling an update in the status of build jobs.",
			description = "Handles the incoming requests from code collaboration platforms signaling the start or completion of a build job."
					+ "The service identifies the merge request corresponding to the provided revision and triggers the merge request update process.",
			tags = "Voting Connectors")
	@RequiresNoLogin
	public Response processBuildWebhookEvent(
			@QueryParam("revision") @Parameter(required = true, description = "Git revision for which the build job is running.")
			String revision,
			@QueryParam("repository-url") @Parameter(required = true, description = "Git repository URL for which the build job is running.")
			String repositoryUrl,
			@QueryParam("repository-platform")
			@Parameter(required = true, description = "Git repository's platform. It must be one of [AZURE_DEVOPS_GIT, BITBUCKET, BITBUCKET_SERVER, " +
					"GITEA, GITHUB, GITLAB, SCM_MANAGER]")
			ERepositoryConnector connectorType,
			@QueryParam("github-server-url")
			@Parameter(description = "The URL the GitHub instance is reachable at. This parameter is required and used only if repository-platform is set to GITHUB.")
			String githubServerUrl
	) throws StorageException {
		// Validation runs before the index is opened, so bad requests never touch storage.
		checkRequiredArguments(revision, repositoryUrl, connectorType, githubServerUrl);

		// The lookup uses the revision alone within this project's index.
		Optional<MergeRequest> mergeRequest =
				openProjectIndex(MergeRequestIndex.class, null).getMergeRequest(revision);

		// An unknown revision is answered with 400 and the message as body instead of an
		// exception.
		if (mergeRequest.isEmpty()) {
			String message = "Could not find a merge request corresponding to the provided revision: " + revision + " in " +
					"project: " + serviceInfo.getPrimaryPublicId();
			LOGGER.error(message);
			return Response.status(Response.Status.BAD_REQUEST.getStatusCode()).entity(message).build();
		}

		scheduleMergeRequestUpdateTriggerForMergeRequest(mergeRequest.get(), connectorType,
				githubServerUrl);
		return Response.ok().build();
	}

	private static void checkRequiredArguments(
			String revision, String repositoryUrl, ERepositoryConnector type, String githubServerUrl
	) {
		// Preconditions throws IllegalArgumentException when a check fails.
		Preconditions.checkArgument(revision != null,
				"Revision parameter is required. Please provide a valid git revision.");
		Preconditions.checkArgument(repositoryUrl != null,
				"Repository URL parameter is required. Please provide a valid repository URL.");
		// The GitHub server URL is needed only for GitHub, where it becomes the trigger's extra
		// job parameter.
		if (type == ERepositoryConnector.GITHUB) {
			Preconditions.checkArgument(
					githubServerUrl != null, "GitHub server URL is required for GitHub repositories.");
		}
	}

	/**
	 * Maps a platform to its update trigger class, plus an extra parameter used only for GitHub.
	 * For example, GITLAB maps to the GitLab trigger with null, and GITHUB maps to the GitHub
	 * trigger with the server URL. Other enum values throw IllegalArgumentException.
	 */
	private static Pair<Class<? extends MergeRequestUpdateTriggerBase<?, ?, ?>>, String> determineMergeRequestUpdateTriggerClassAndExtraParam(
			ERepositoryConnector ccp, String githubServerUrl
	) {
		return switch (ccp) {
			case BITBUCKET -> Pair.createPair(BitbucketCloudMergeRequestUpdateTrigger.class, null);
			case BITBUCKET_SERVER -> Pair.createPair(BitbucketServerMergeRequestUpdateTrigger.class, null);
			case AZURE_DEVOPS_GIT ->
					Pair.createPair(AzureDevOpsGitMergeRequestUpdateTrigger.class, null);
			case SCM_MANAGER -> Pair.createPair(ScmManagerMergeRequestUpdateTrigger.class, null);
			case GITEA -> Pair.createPair(GiteaMergeRequestUpdateTrigger.class, null);
			case GITHUB -> Pair.createPair(GitHubMergeRequestUpdateTrigger.class, githubServerUrl);
			case GITLAB -> Pair.createPair(GitLabMergeRequestUpdateTrigger.class, null);
			default ->
					throw new IllegalArgumentException(
							"Unsupported connector type: " + ccp + ". It must be one of [AZURE_DEVOPS_GIT, BITBUCKET, " +
									"BITBUCKET_SERVER, GITEA, GITHUB, GITLAB, SCM_MANAGER]");
		};
	}

	private void scheduleMergeRequestUpdateTriggerForMergeRequest(
			MergeRequest mergeRequest,
			ERepositoryConnector connectorType,
			String githubServerUrl
	) {
		Pair<Class<? extends MergeRequestUpdateTriggerBase<?, ?, ?>>, String> jobTriggerClassAndExtraParam =
				determineMergeRequestUpdateTriggerClassAndExtraParam(connectorType, githubServerUrl);
		// Null for every platform except GitHub.
		@Nullable String extraParam = jobTriggerClassAndExtraParam.getSecond();
		MergeRequestUpdateTriggerBase.JobParameter parameter =
				new MergeRequestUpdateTriggerBase.JobParameter(mergeRequest.identifier, false,
						extraParam);

		// The job runs under the project's internal and public ids. Its description names the
		// merge request id so the scheduled job can be traced to this webhook.
		JobDescriptor job = new JobDescriptor(
				serviceInfo.getInternalId(),
				serviceInfo.getPrimaryPublicId(),
				jobTriggerClassAndExtraParam.getFirst(),
				null,
				parameter,
				"Update for build job status belonging to merge request '" + mergeRequest.identifier.id + "' received " +
						"via web hook."
		);
		// A storage failure while scheduling is logged only, so the caller still receives 200 OK.
		try {
			ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), job);
		} catch (StorageException e) {
			LOGGER.error("Failed to run build job update belonging to merge request " + mergeRequest.identifier.id + " in " +
					"repository " + mergeRequest.getRepositoryPath(), e);
		}
	}
}
