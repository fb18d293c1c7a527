/*
 * Provides three admin-only POST endpoints that conclude GitHub check runs Melnevo left in
 * progress. The per-ref endpoint parses an owner/repo name and finds a GitHub connector in the
 * project's configuration to learn the server URL. It then builds a GitHub client and check run
 * service, and for each ref fetches in-progress runs, keeps those that look posted by Melnevo, and
 * updates each to SKIPPED. The two cancel-all endpoints hand the work to
 * GitHubCheckRunMaintenanceTrigger, either for the current project or for every project in the
 * global ProjectIndex. A malformed repository name or a project with no matching GitHub connector
 * ends in a BadRequestException instead.
 */
package com.melnevo.service.debug;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.git.github.GitHubCheckRunMaintenanceTrigger;
import com.melnevo.index.repository.git.github.GitHubClientHelper;
import com.melnevo.index.repository.git.github.GitHubRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.services.ExtendedGitHubClient;
import com.melnevo.index.repository.git.github.services.GitHubCheckRunService;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.github.GitHubRepositoryIdentifier;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.eclipse.egit.github.core.IRepositoryIdProvider;
import org.eclipse.egit.github.core.RepositoryId;

/**
 * Debug endpoints that conclude GitHub check runs Melnevo left in progress. Only the preliminary
 * check run is closed; analyses keep running.
 */
public class DebugGitHubMelnevoCheckRunService extends ApiBase {
	/**
	 * Logger handed to GitHubClientHelper when the GitHub client is built for the per-ref
	 * endpoint.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@POST
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Cancels in-progress check runs", description = "Cancels all check runs for the given Git refs which were posted by Melnevo and are still in progress. This does *not* cancel any ongoing pull request analyses but only concludes the preliminary check run.", tags = {
			"Debugging", "Merge Requests", "Voting Connectors" })
	@Path("api/projects/{project}/debug/github/check-runs/cancel")
	public Response cancelMelnevoInProgressCheckRuns(
			@Parameter(description = "The repository name consisting of the owner and the repository separated by a slash.", required = true) @QueryParam("repository") String repositoryName,
			@Parameter(description = "The Git refs whose check runs should be cancelled. Can be a commit SHA, branch name (heads/\\<branch name\\>) or tag (tags/\\<tag name\\>).", required = true) @QueryParam("refs") List<String> gitRefs)
			throws StorageException, IOException, ServiceCallException, ProjectConfigurationException {
		// A name fromRepositoryPath cannot parse becomes a BadRequestException before any storage
		// or GitHub access happens.
		GitHubRepositoryIdentifier repositoryIdentifier = GitHubRepositoryIdentifier.fromRepositoryPath(repositoryName)
				.orElseThrow(() -> new BadRequestException(
						"Invalid repository name: " + repositoryName + ". Expected name of the format <owner>/<repo>."));
		// The service, and the client inside it, is built once and shared by every ref in the
		// request.
		GitHubCheckRunService checkRunService = createGitHubCheckRunService(getIndexLayer(), getGlobalStorageSystem(),
				repositoryIdentifier, getProjectStorageSystem());

		// Refs are processed in list order and an exception on one ref stops the loop, so runs
		// already closed for earlier refs stay closed. An empty refs list does nothing and still
		// returns 200.
		for (String ref : gitRefs) {
			cancelMelnevoInProgressCheckRuns(repositoryIdentifier, ref, checkRunService);
		}
		return Response.ok().build();
	}

	@POST
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Cancels all in-progress check runs for a project", description = "Cancels all check runs for a project which were posted by Melnevo and are still in progress. This does *not* cancel any ongoing pull request analyses but only concludes the preliminary check run. Melnevo will open new check runs if required.", tags = {
			"Debugging", "Merge Requests", "Voting Connectors" })
	@Path("api/projects/{project}/debug/github/check-runs/cancel-all")
	public Response cancelAllMelnevoInProgressCheckRunsForProject()
			throws StorageException, ProjectConfigurationException, InterruptedException {
		// Applies the maintenance trigger to the project addressed by the request path; both
		// lambdas passed return false for every call.
		GitHubCheckRunMaintenanceTrigger.closeCheckRunsInProject(getIndexLayer(), serviceInfo.getInternalId(),
				checkRun -> false, () -> false);
		return Response.ok().build();
	}

	@POST
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Cancels all in-progress check runs for all projects", description = "Cancels all check runs for all projects which were posted by Melnevo and are still in progress. This does *not* cancel any ongoing pull request analyses but only concludes the preliminary check run. Melnevo will open new check runs if required.", tags = {
			"Debugging", "Merge Requests", "Voting Connectors" })
	@Path("api/debug/github/check-runs/cancel-all")
	public Response cancelAllMelnevoInProgressCheckRuns()
			throws StorageException, ProjectConfigurationException, InterruptedException {
		// Walks every internal project id in the global ProjectIndex; an exception thrown for one
		// project ends the loop, leaving later projects untouched.
		for (InternalProjectId projectId : getIndexLayer().openGlobalIndex(ProjectIndex.class)
				.getAllInternalProjectIds()) {
			GitHubCheckRunMaintenanceTrigger.closeCheckRunsInProject(getIndexLayer(), projectId, checkRun -> false,
					() -> false);
		}
		return Response.ok().build();
	}

	/**
	 * Closes every in-progress check run on the given ref whose title or name marks it as posted
	 * by Melnevo.
	 */
	private static void cancelMelnevoInProgressCheckRuns(GitHubRepositoryIdentifier repositoryIdentifier, String ref,
			GitHubCheckRunService checkRunService) throws IOException, ServiceCallException {
		String owner = repositoryIdentifier.getOwner();
		String repo = repositoryIdentifier.getName();
		// Builds the egit repository id from the parsed parts, so a name such as acme/widgets
		// becomes owner acme and repository widgets.
		IRepositoryIdProvider repositoryId = RepositoryId.create(owner, repo);
		List<CheckRun> pendingMelnevoCheckRuns = fetchPendingMelnevoCheckRunsForGitRef(repositoryId, ref,
				checkRunService);
		for (CheckRun checkRun : pendingMelnevoCheckRuns) {
			// Each matching run is updated with its own request; a failure on one run leaves the
			// runs after it still in progress.
			closeSingleCheckRun(checkRunService, repositoryId, checkRun);
		}
	}

	private static void closeSingleCheckRun(GitHubCheckRunService checkRunService, IRepositoryIdProvider repositoryId,
			CheckRun checkRun) throws IOException, ServiceCallException {
		// Starts from a copy of the fetched run and sets conclusion SKIPPED with the summary
		// "Manually stopped.". The update is then sent under the id of the original run.
		CheckRun updatedCheckRun = CheckRun.builder(checkRun).withConclusion(CheckRun.Conclusion.SKIPPED)
				.withSkippedOutputSummary("Manually stopped.").build();
		checkRunService.updateCheckRun(repositoryId, checkRun.id(), updatedCheckRun);
	}

	private static List<CheckRun> fetchPendingMelnevoCheckRunsForGitRef(IRepositoryIdProvider repositoryId,
			String ref,
			GitHubCheckRunService checkRunService) throws IOException {
		// The query map asks GitHub only for runs whose status is in_progress, with filter set to
		// all. The predicate then drops any run not recognised as Melnevo's.
		return checkRunService.getCheckRuns(repositoryId, ref, Map.of("status", "in_progress", "filter", "all")).stream()
				.filter(DebugGitHubMelnevoCheckRunService::filterMelnevoComments).toList();
	}

	/**
	 * @return <code>true</code> if the check run block is generated by Melnevo and
	 * should be processed further.
	 */
	private static boolean filterMelnevoComments(CheckRun checkRun) {
		// Either a title starting with "Melnevo " (trailing space) or a name starting with
		// "Melnevo" counts as posted by Melnevo. A run with no output title would fail here
		// before its name is checked.
		return checkRun.output().title().startsWith("Melnevo ")
				|| checkRun.name().startsWith("Melnevo");
	}

	/**
	 * Produces a check run service bound to the GitHub server of whichever project connector
	 * matches the repository. The client is authenticated through the global installation, server
	 * option and access token indexes.
	 */
	private GitHubCheckRunService createGitHubCheckRunService(IndexLayer indexLayer, GlobalStorageSystem globalStorage,
			GitHubRepositoryIdentifier repositoryIdentifier,
			ProjectStorageSystem projectStorageSystem)
			throws StorageException, ProjectConfigurationException, ServiceCallException {
		// We need the server URL, so we guess the connector from the repository name
		// here.
		GitHubRepositoryConnectorDescriptor githubConnectorDescriptor = guessConnectorForRepository(indexLayer,
				globalStorage, repositoryIdentifier, projectStorageSystem);
		// The server URL comes from the guessed connector and the owner/repo string is passed on
		// as the repository. StorageException::new is given to the helper as its way to build
		// errors.
		ExtendedGitHubClient client = new GitHubClientHelper(githubConnectorDescriptor.getGitHubServerUrl().url(),
				globalStorage.openGlobalIndex(GitHubInstallationIndex.class), LOGGER).createGitHubClient(
						globalStorage.openGlobalIndex(ServerOptionIndex.class),
						globalStorage.openGlobalIndex(AccessTokenIndex.class), repositoryIdentifier.toString(),
						StorageException::new);
		return new GitHubCheckRunService(client);
	}

	private GitHubRepositoryConnectorDescriptor guessConnectorForRepository(IndexLayer indexLayer,
			GlobalStorageSystem globalStorage,
			GitHubRepositoryIdentifier repositoryIdentifier, ProjectStorageSystem projectStorageSystem)
			throws StorageException, ProjectConfigurationException {
		// Passes one predicate that accepts a connector configuration only when ConnectorUtils can
		// turn it into a GitHubRepositoryConnectorDescriptor, so non-GitHub connectors in the
		// project are skipped.
		Optional<ConnectorConfiguration> connectorConfiguration = MergeRequestUtils.guessConnectorFromProject(
				projectStorageSystem, repositoryIdentifier.toString(),
				List.of(configuration -> ConnectorUtils.tryCreateConnectorDescriptor(configuration)
						.filter(descriptor -> descriptor instanceof GitHubRepositoryConnectorDescriptor)
						.isPresent()));
		// No GitHub connector matched the repository, so the request is rejected with a 400 rather
		// than guessing a server.
		if (connectorConfiguration.isEmpty()) {
			throw new BadRequestException("Could not find GitHub connector for the given repository name.");
		}
		// The cast relies on the predicate above having picked a configuration whose descriptor is
		// a GitHub one. Loading needs the index layer and external credentials for the current
		// project.
		return (GitHubRepositoryConnectorDescriptor) ConnectorUtils.loadConnector(connectorConfiguration.get(),
				new ConfigurationInitializationContext(indexLayer,
						globalStorage.openGlobalIndex(ExternalCredentialsIndex.class)), serviceInfo.getInternalId());
	}

}
