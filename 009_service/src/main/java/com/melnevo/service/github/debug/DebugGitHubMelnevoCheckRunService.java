/*
 * Serves administrative endpoints under a project path that clean up GitHub check runs: two
 * conclude Melnevo's in-progress runs on GitHub, and the others read or delete entries in the
 * project's check-run index. For explicit refs, the "owner/repository" name is split, the
 * project's GitHub connector for that repository is found and loaded, and a pull request client
 * built from its server URL fetches the in-progress runs of each ref. Those runs recognised as
 * Melnevo's are then marked skipped and that revision's entries are dropped from the index.
 * Per-item work is gathered as runnables and handed to runAllAndAddAsSuppressed together. Every
 * endpoint requires the administrative-services global permission.
 */
package com.melnevo.service.github.debug;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.ECheckRunType;
import com.melnevo.index.repository.git.github.GitHubAppBasedRepositoryAccessHelper;
import com.melnevo.index.repository.git.github.GitHubCheckRunMaintenanceTrigger;
import com.melnevo.index.repository.git.github.GitHubRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.index.GitHubCheckRunIndex;
import com.melnevo.index.repository.git.github.index.GitHubCheckRunInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.error.ExceptionUtils;
import org.solmerio.lib.commons.function.RunnableWithException;

/**
 * These endpoints can be used on live systems to clean up dead check-runs.
 */
@Path("api/projects/{project}/github/debug/check-runs")
public class DebugGitHubMelnevoCheckRunService extends ApiBase {

	/**
	 * Used to log index-removal failures and handed to the GitHub access helper when the client is
	 * built.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@POST
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Cancels in-progress check runs", description = "Cancels all check runs for the given Git refs which were posted by Melnevo and are still in progress. This does *not* cancel any ongoing pull request analyses but only concludes the preliminary check run.",
			tags = { "Debugging", "Merge Requests", "Voting Connectors" })
	@Path("cancel")
	public Response cancelMelnevoInProgressCheckRuns(
			@Parameter(description = "The repository name consisting of the owner and the repository separated by a slash.", required = true)
			@QueryParam("repository")
			String repositoryName,
			@Parameter(description = "The Git refs whose check runs should be cancelled. Can be a commit SHA, branch name (heads/\\<branch name\\>) or tag (tags/\\<tag name\\>).", required = true)
			@QueryParam("refs")
			List<String> gitRefs
	) throws StorageException, ServiceCallException, ProjectConfigurationException {
		// The exception factory passed here makes a repository name that cannot be split fail the
		// request as a 400 Bad Request.
		Pair<String, String> ownerAndRepository = GitRepositoryManagementConnectorDescriptorBase
				.splitRepositoryName(repositoryName, BadRequestException::new);
		PlatformRepositoryIdentifier repositoryIdentifier = new PlatformRepositoryIdentifier(
				ownerAndRepository.getFirst(), ownerAndRepository.getSecond());
		// One client is built per request and reused for every ref; serviceInfo's internal id
		// serves as the project id when looking up the connector.
		GitHubPullRequestClient client = createGitHubClient(getIndexLayer(), getGlobalStorageSystem(),
				repositoryIdentifier, serviceInfo.getInternalId());
		// Refs are handled in order and an exception thrown for one ref ends the request, so later
		// refs are not processed; an empty ref list just returns OK.
		for (String ref : gitRefs) {
			cancelMelnevoInProgressCheckRuns(repositoryIdentifier, ref, client);
		}
		return Response.ok().build();
	}

	@POST
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Cancels all in-progress check runs for a project", description = "Cancels all check runs for a project which were posted by Melnevo and are still in progress. This does *not* cancel any ongoing pull request analyses but only concludes the preliminary check run. Melnevo will open new check runs if required.",
			tags = { "Debugging", "Merge Requests", "Voting Connectors" })
	@Path("cancel-all")
	public Response cancelAllMelnevoInProgressCheckRunsForProject() throws StorageException, ProjectConfigurationException, InterruptedException {
		// Unlike the ref-based endpoint, no repository or refs are given; the trigger works from
		// the index layer and the project id alone.
		GitHubCheckRunMaintenanceTrigger.closeCheckRunsInProject(getIndexLayer(), serviceInfo.getInternalId());
		return Response.ok().build();
	}

	private void cancelMelnevoInProgressCheckRuns(PlatformRepositoryIdentifier repositoryIdentifier, String ref,
													GitHubPullRequestClient client) throws ServiceCallException {
		// Runs that are in progress but were not posted by Melnevo are left untouched.
		List<CheckRun> pendingMelnevoCheckRuns = fetchPendingMelnevoCheckRunsForGitRef(repositoryIdentifier, ref,
				client);
		// Each close is wrapped as a runnable so that all of them go to runAllAndAddAsSuppressed
		// at once, with ServiceCallException as the failure type.
		List<RunnableWithException<ServiceCallException>> runnables = new ArrayList<>();
		for (CheckRun checkRun : pendingMelnevoCheckRuns) {
			runnables.add(() -> closeSingleCheckRun(client, repositoryIdentifier, checkRun));
		}
		ExceptionUtils.runAllAndAddAsSuppressed(ServiceCallException.class,
				runnables.toArray(RunnableWithException[]::new));

		// The runs were fetched for a single ref, so the head SHA of any one of them names the
		// revision whose index entries are removed; with no pending Melnevo runs the index is not
		// touched. A storage failure here is only logged, so the request still returns OK.
		pendingMelnevoCheckRuns.stream().findAny().map(CheckRun::headSha).ifPresent(revision -> {
			try {
				openProjectIndex(GitHubCheckRunIndex.class, null).removeAllCheckRunsForRevision(revision,
						repositoryIdentifier);
			} catch (StorageException e) {
				LOGGER.atError().withThrowable(e)
						.log("Failed to remove check runs for revision '{}' from index.", revision);
			}
		});
	}

	private static void closeSingleCheckRun(GitHubPullRequestClient client,
											PlatformRepositoryIdentifier repositoryId, CheckRun checkRun)
			throws ServiceCallException {
		// Copies the fetched run, then sets conclusion SKIPPED and the title "Manually stopped";
		// the result is sent under the original run's id.
		CheckRun updatedCheckRun = CheckRun.builder(checkRun).withConclusion(CheckRun.Conclusion.SKIPPED)
				.withOutputTitle("Manually stopped")
				.build();
		client.updateCheckRun(repositoryId, checkRun.id(), updatedCheckRun);
	}

	/**
	 * Yields an empty list when the ref has no in-progress runs or none of them is recognised as
	 * Melnevo's.
	 */
	private static List<CheckRun> fetchPendingMelnevoCheckRunsForGitRef(
			PlatformRepositoryIdentifier repositoryId, String ref, GitHubPullRequestClient client) throws ServiceCallException {
		// The status filter is applied by GitHub; the Melnevo filter is applied locally
		// afterwards.
		return client.getCheckRuns(repositoryId, ref, "in_progress")
				.stream()
				.filter(DebugGitHubMelnevoCheckRunService::isMelnevoCheckRun)
				.toList();
	}

	/**
	 * Example: a title "Melnevo Findings" matches, a title "MelnevoFindings" does not, yet a name
	 * "MelnevoBot" matches because the name test has no space.
	 */
	private static boolean isMelnevoCheckRun(CheckRun checkRun) {
		// A run counts as Melnevo's if either its output title starts with "Melnevo " (with a
		// space) or its name starts with "Melnevo".
		return checkRun.output().title().startsWith("Melnevo ") || checkRun.name().startsWith("Melnevo");
	}

	/**
	 * The GitHub server URL is taken from the connector found for this repository; the helper also
	 * receives the repository path, global storage, a StorageException factory for its errors and
	 * this class's logger.
	 */
	private GitHubPullRequestClient createGitHubClient(IndexLayer indexLayer,
													   GlobalStorageSystem globalStorage,
													   PlatformRepositoryIdentifier repositoryIdentifier,
													   IProjectId projectId)
			throws StorageException, ProjectConfigurationException, ServiceCallException {
		GitHubRepositoryConnectorDescriptor githubConnectorDescriptor =
				guessConnectorForRepository(indexLayer, globalStorage, repositoryIdentifier, projectId);
		return new GitHubAppBasedRepositoryAccessHelper(
				githubConnectorDescriptor.getGitHubServerUrl().url(),
				repositoryIdentifier.asRepositoryPath(),
				globalStorage,
				StorageException::new,
				LOGGER).createGitHubPullRequestClient();
	}

	private GitHubRepositoryConnectorDescriptor guessConnectorForRepository(IndexLayer indexLayer,
																			GlobalStorageSystem globalStorage,
																			PlatformRepositoryIdentifier repositoryIdentifier,
																			IProjectId projectId)
			throws StorageException, ProjectConfigurationException {
		// Only configurations from which a GitHub repository connector descriptor can be created
		// pass the predicate, so connectors for other platforms on the same repository path are
		// ignored.
		Optional<ConnectorConfiguration> connectorConfiguration = MergeRequestUtils.guessConnectorFromProject(
				indexLayer, projectId,
				repositoryIdentifier.asRepositoryPath(),
				List.of((Predicate<ConnectorConfiguration>) configuration -> ConnectorUtils.tryCreateConnectorDescriptor(configuration)
						.filter(descriptor -> (Object) descriptor instanceof GitHubRepositoryConnectorDescriptor)
						.isPresent()));

		// A project without a matching GitHub connector is reported as a 400 Bad Request before
		// any call to GitHub is made.
		if (connectorConfiguration.isEmpty()) {
			throw new BadRequestException("Could not find GitHub connector for the given repository name.");
		}

		// The matched configuration is loaded into a connector with the index layer and the
		// external credentials index as context, then cast to the GitHub descriptor type the
		// predicate above filtered for.
		return (GitHubRepositoryConnectorDescriptor) (Object) ConnectorUtils.loadConnector(connectorConfiguration.get(),
				new ConfigurationInitializationContext(indexLayer,
						(IExternalCredentialsProvider) globalStorage.openGlobalIndex(ExternalCredentialsIndex.class)),
				serviceInfo.getInternalId());
	}

	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get all check runs stored in the GitHubCheckRunIndex", tags = { "Debugging", "Merge Requests", "Voting Connectors" })
	public List<GitHubCheckRunInfo> getAllCheckRunsInIndex() throws StorageException {
		// Returns every entry in the project's check-run index, across all repositories and
		// revisions.
		return openProjectIndex(GitHubCheckRunIndex.class, null).readAll();
	}

	@DELETE
	@Operation(summary = "Deletes all stored check runs", tags = { "Debugging", "Merge Requests", "Voting Connectors" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void clearCheckRunIndex() throws StorageException {
		// Empties only the local index; check runs on GitHub keep their state.
		openProjectIndex(GitHubCheckRunIndex.class, null).clear();
	}

	@DELETE
	@Operation(summary = "Deletes all check runs that are stored for the given revisions in the given repository", tags = { "Debugging", "Merge Requests", "Voting Connectors" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Path("revisions")
	public void removeCheckRunsForRevisions(
			@Parameter(description = "The repository name consisting of the owner and the repository separated by a slash.", required = true)
			@QueryParam("repository")
			String repositoryName,
			@Parameter(description = "The revisions whose check runs should be deleted.", required = true)
			@QueryParam("revisions") List<String> revisions
	) throws StorageException {
		Pair<String, String> ownerAndRepository = GitRepositoryManagementConnectorDescriptorBase
				.splitRepositoryName(repositoryName, BadRequestException::new);
		PlatformRepositoryIdentifier repositoryIdentifier = new PlatformRepositoryIdentifier(
				ownerAndRepository.getFirst(), ownerAndRepository.getSecond());
		// One deletion runnable per revision, all passed together to runAllAndAddAsSuppressed with
		// StorageException as the failure type; an empty revision list queues nothing.
		List<RunnableWithException<StorageException>> runnables = new ArrayList<>();
		GitHubCheckRunIndex checkRunIndex = openProjectIndex(GitHubCheckRunIndex.class, null);
		for (String revision : revisions) {
			runnables.add(() -> checkRunIndex.removeAllCheckRunsForRevision(revision, repositoryIdentifier));
		}
		ExceptionUtils.runAllAndAddAsSuppressed(StorageException.class,
				runnables.toArray(RunnableWithException[]::new));
	}

	@DELETE
	@Operation(summary = "Deletes the check run for the given revision in the given repository with the given type", tags = { "Debugging", "Merge Requests", "Voting Connectors" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Path("revision-and-type")
	public void removeCheckRun(
			@Parameter(description = "The repository name consisting of the owner and the repository separated by a slash.", required = true)
			@QueryParam("repository")
			String repositoryName,
			@Parameter(description = "The revision of the check run.", required = true)
			@QueryParam("revision") String revision,
			@Parameter(description = "The type of the check run: FINDINGS, TEST_GAPS or TEST_COVERAGE.", required = true)
			@QueryParam("type") ECheckRunType checkRunType
	) throws StorageException {
		Pair<String, String> ownerAndRepository = GitRepositoryManagementConnectorDescriptorBase
				.splitRepositoryName(repositoryName, BadRequestException::new);
		PlatformRepositoryIdentifier repositoryIdentifier = new PlatformRepositoryIdentifier(
				ownerAndRepository.getFirst(), ownerAndRepository.getSecond());
		// Unlike the revisions endpoint, the check-run type narrows the removal to the entry of
		// that type for the revision and repository.
		openProjectIndex(GitHubCheckRunIndex.class, null).removeCheckRun(revision,
				repositoryIdentifier, checkRunType);
	}

}
