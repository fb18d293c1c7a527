/*
 * Serves GET endpoints under an external account name that read GitLab data for the project
 * creation wizard: the project list, a project's languages, the current user's access level, the
 * default branch, all branches, and suggested important-branch patterns. Each request looks up the
 * stored credentials for the account, builds a new GitLabClient and makes its calls. The only
 * shared state is the logger. An unknown account ends in a StorageException. Branch names come
 * from the git repository itself, through getBranches, and a RepositoryException there is rethrown
 * as a ServiceCallException.
 */
package com.melnevo.service.project.project_creation_wizard;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.repository.git.GitBranchRetriever;
import com.melnevo.index.repository.git.gitlab.GitLabClient;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestProvider;
import com.melnevo.index.repository.git.gitlab.data.GitLabProject;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Gets information from the GitLab REST API.
 */
@Path("api/projects/gitlab/{accountName}")
public class GitlabRepositoriesService extends ApiBase {

	/**
	 * Passed to every GitLabClient built in this class.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The annotation requires VIEW permission in the external tool account scope, for the account
	 * named by the accountName path parameter.
	 */
	@GET
	@Operation(summary = "Gets GitLab repositories for an account", description = "Get all GitLab repositories that the current user has reporter access to.", tags = "Project")
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = EBasicPermission.VIEW, entityPathParameter = "accountName")
	public List<GitLabProject> fetchGitlabProjects(
			@Parameter(description = "Name of the external accounts") @PathParam("accountName") String accountName)
			throws StorageException, ServiceCallException {
		GitLabClient client = getGitLabClient(accountName);
		return client.listProjectsUserHasReporterAccessTo();
	}

	@GET
	@Path("languages")
	@Operation(summary = "Get GitLab repository languages", description = "Gets all languages associated with a GitLab repository, including their usage percentages in the project codebase.", tags = "Project")
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = EBasicPermission.VIEW, entityPathParameter = "accountName")
	public List<ProjectLanguage> getLanguagesForGitlabProject(
			@Parameter(description = "Name of the external account") @PathParam("accountName") String accountName,
			@Parameter(description = "ID of the GitLab repository") @QueryParam("repoId") String projectId)
			throws StorageException, ServiceCallException {
		GitLabClient client = getGitLabClient(accountName);
		// The map goes from the name GitLab reports to its usage value. fromGitLab keeps each
		// value as it is, unlike the GitHub path, which turns counts into percentages. It merges
		// names that match the same supported language. For example, two GitLab names that both
		// match one ELanguage, with 30.0 and 10.0, become a single entry of 40.0.
		Map<String, Double> languagesMapFromGitLab = client.getLanguagesForProject(projectId).getLanguages();
		return ProjectLanguage.fromGitLab(languagesMapFromGitLab);
	}

	@GET
	@Path("access-level")
	@Operation(summary = "Get current user's access level", description = "Gets the access level for the current user in a given GitLab repository.", tags = "Project")
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = EBasicPermission.VIEW, entityPathParameter = "accountName")
	public int getAccessLevel(
			@Parameter(description = "Name of the external account") @PathParam("accountName") String accountName,
			@Parameter(description = "ID of the GitLab repository") @QueryParam("repoId") String repoId)
			throws StorageException, ServiceCallException {
		// Returns the plain integer from the access level object, not a named role.
		return getGitLabClient(accountName).getProjectAccessLevel(repoId).getLevel();
	}

	@GET
	@Path("default-branch")
	@Operation(summary = "Get GitLab default branch", description = "Gets the default branch of a GitLab repository.", tags = "Project")
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = EBasicPermission.VIEW, entityPathParameter = "accountName")
	public String getDefaultBranchForGitlabProject(
			@Parameter(description = "Name of the external account") @PathParam("accountName") String accountName,
			@Parameter(description = "ID of the GitLab repository") @QueryParam("repoId") String projectId)
			throws StorageException, ServiceCallException {
		GitLabClient client = getGitLabClient(accountName);
		GitLabProject project = client.getProject(projectId);
		// Read from the project metadata, so no git access is needed, unlike the branch endpoints.
		return project.getDefaultBranch();
	}

	@GET
	@Path("branches")
	@Operation(summary = "Get GitLab default branch", description = "Gets the default branch of a GitLab repository.", tags = "Project")
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = EBasicPermission.VIEW, entityPathParameter = "accountName")
	public List<String> getAllBranchesForGitlabProject(
			@Parameter(description = "Name of the external account") @PathParam("accountName") String accountName,
			@Parameter(description = "ID of the GitLab repository") @QueryParam("repoId") String projectId)
			throws StorageException, ServiceCallException {
		// Branch names come from the git remote through getBranches, not from the GitLab REST API.
		return getBranches(accountName, projectId);
	}

	@GET
	@Path("important-branches")
	@Operation(summary = "Get GitLab important branches", description = "Gets the important branches of a GitLab repository.", tags = "Project")
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = EBasicPermission.VIEW, entityPathParameter = "accountName")
	public List<String> getImportantBranchesForGitlabProject(
			@Parameter(description = "Name of the external account") @PathParam("accountName") String accountName,
			@Parameter(description = "ID of the GitLab repository") @QueryParam("repoId") String projectId)
			throws StorageException, ServiceCallException {
		GitLabClient client = getGitLabClient(accountName);
		// Built with a fresh IncludeExcludeRegexSupport. The target branch of every merge request
		// the provider returns is passed to the calculator, repeats included, so the calculator
		// can count them.
		GitLabMergeRequestProvider mergeRequestProvider = new GitLabMergeRequestProvider(projectId, client,
				new IncludeExcludeRegexSupport());
		// No protected branches are passed. The protected-branch step therefore adds nothing, and
		// no merge target is dropped for being protected. A merge target counts only if it appears
		// at least min(5% of all targets, 5) times. With 200 targets the threshold is min(10, 5) =
		// 5; with 40 it is 2.
		ImportantBranchCalculator importantBranchCalculator = new ImportantBranchCalculator(
				mergeRequestProvider.getSupportedMergeRequests().stream().map(MergeRequest::getTargetBranch).toList(),
				getBranches(accountName, projectId), List.of());
		// The result lists the common names found among the branches (such as "main" or
		// "release/.*") first. After them come the prefix patterns (such as "feature/.*") and the
		// single branch names taken from the frequent merge targets.
		return importantBranchCalculator.getImportantBranchPattern();
	}

	/**
	 * Credentials come from the global ExternalCredentialsIndex, keyed by account name. The client
	 * uses only the stored URI and password.
	 */
	private GitLabClient getGitLabClient(String accountName) throws StorageException {
		ExternalCredentialsIndex externalAccountIndex = getIndexLayer().openGlobalIndex(ExternalCredentialsIndex.class);
		ExternalCredentials externalAccount = externalAccountIndex.getExternalCredentials(accountName);
		// No credentials are stored under that name.
		if (externalAccount == null) {
			throw new StorageException("User not found.");
		}

		return new GitLabClient(externalAccount.uri, externalAccount.password, LOGGER);
	}

	/**
	 * Repeats the credential lookup instead of calling getGitLabClient, because git access also
	 * needs the stored username.
	 */
	private List<String> getBranches(String accountName, String projectId) throws StorageException, ServiceCallException {
		ExternalCredentialsIndex externalAccountIndex = getIndexLayer().openGlobalIndex(ExternalCredentialsIndex.class);
		ExternalCredentials externalAccount = externalAccountIndex.getExternalCredentials(accountName);
		if (externalAccount == null) {
			throw new StorageException("User not found.");
		}

		GitLabClient client = new GitLabClient(externalAccount.uri, externalAccount.password, LOGGER);

		try {
			// One API call fetches the project's HTTP clone URI. GitBranchRetriever then lists the
			// branches over git using the same username and password. The names are copied into a
			// new ArrayList.
			return new ArrayList<>(GitBranchRetriever.getGitBranches(client.getProject(projectId).getHttpUriToRepo(),
					externalAccount.username, externalAccount.password));
		} catch (RepositoryException e) {
			// Wrapped so that callers only declare StorageException and ServiceCallException.
			throw new ServiceCallException(e);
		}
	}
}
