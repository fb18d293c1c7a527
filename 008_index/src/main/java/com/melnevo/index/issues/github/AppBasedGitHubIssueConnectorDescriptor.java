/*
 * Describes the connector for GitHub issues reached through a GitHub App installation instead of
 * user credentials. Its two required settings, server URL and repository path, are handed to
 * AppBasedGitHubIssueChangeRetriever as trigger parameters. validate builds a
 * GitHubAppBasedRepositoryAccessHelper from the global storage system, parses the repository path,
 * runs the collaborator check and fetches issues with an installation access token; only then does
 * the base validation run. Storage and service failures along the way surface as
 * ConnectorValidationException.
 */
package com.melnevo.index.issues.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.GitHubRepositoryConnectorUrl;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
import com.melnevo.index.issues.github.client.GitHubIssueClient;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.AppBasedGithubConnectorValidationUtils;
import com.melnevo.index.repository.git.github.GitHubAppBasedRepositoryAccessHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

@ConnectorDescriptor
public class AppBasedGitHubIssueConnectorDescriptor extends BugTrackerConnectorDescriptorBase {
	private static final Logger LOGGER = LogManager.getLogger();

	@ConfigExposed(name = "GitHub Server URL",
			description = "The URL the GitHub instance is reachable at.",
			required = true)
	private GitHubRepositoryConnectorUrl gitHubServerUrl;

	@ConfigExposed(name = "Repository Path",
			description = "The path of the repository, e.g. 'example-org/example-project'.",
			visibility = ConfigExposed.EConfigVisibility.DEFAULT,
			required = true)
	protected String repositoryPath;

	public AppBasedGitHubIssueConnectorDescriptor() {
		super(EIssueTracker.GITHUB_APP_BASED);
		// Hides the inherited Projects and Custom Fields options; the single repository comes from
		// repositoryPath instead.
		hideOption("Projects");
		hideOption("Custom Fields");
		autoExpose();
	}

	@Override
	protected Class<? extends WorkItemChangeRetrieverBase<?>> getWorkItemChangeRetrieverClass() {
		return AppBasedGitHubIssueChangeRetriever.class;
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		// These keys must match the @StepParameter names repository-path and githubServerUrl in
		// AppBasedGitHubIssueChangeRetriever, or those retriever fields stay unset.
		issueTrackerTriggerBuilder.setTriggerParameter("repository-path", repositoryPath);
		issueTrackerTriggerBuilder.setTriggerParameter("githubServerUrl", gitHubServerUrl.url());
	}

	private GitHubAppBasedRepositoryAccessHelper<ConnectorValidationException> createRepositoryAccessHelper()
			throws ConnectorValidationException {
		try {
			return new GitHubAppBasedRepositoryAccessHelper<>(
					gitHubServerUrl.url(),
					repositoryPath,
					getContext().getGlobalStorageSystem(),
					ConnectorValidationException::new,
					LOGGER
			);
		} catch (StorageException e) {
			// A storage failure while reading the app configuration is reported as a validation
			// failure of this connector.
			throw new ConnectorValidationException(e);
		}
	}

	private PlatformRepositoryIdentifier getRepositoryId() throws ConnectorValidationException {
		// A malformed path raises ConnectorValidationException through the given factory, so
		// validate reports it like any other configuration error.
		return PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath, ConnectorValidationException::new);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		try {
			GitHubAppBasedRepositoryAccessHelper<ConnectorValidationException> repositoryAccessHelper =
					createRepositoryAccessHelper();

			PlatformRepositoryIdentifier repositoryId = getRepositoryId();

			AppBasedGithubConnectorValidationUtils.checkUserIsCollaborator(
					repositoryAccessHelper.getApplicationDescription(),
					repositoryAccessHelper.getInstallationAccessToken(),
					repositoryId,
					getContext(),
					LOGGER
			);

			validateAccountDetails(repositoryAccessHelper, repositoryId);
		} catch (StorageException | ServiceCallException e) {
			throw new ConnectorValidationException(e);
		}

		// Reached only if every app-specific check above passed, since each failure throws before
		// this line.
		super.validate();
	}

	private static void validateAccountDetails(
			GitHubAppBasedRepositoryAccessHelper<ConnectorValidationException> repositoryAccessHelper,
			PlatformRepositoryIdentifier repositoryId
	) throws ConnectorValidationException {
		try {
			// Unlike the change retriever, which uses the app's API server URL and no username,
			// this check uses the repository HTML URL with x-access-token as username and the
			// installation token as password.
			GitHubIssueClient client =
					new GitHubIssueClient(
							repositoryAccessHelper.getRepositoryHtmlUrl(),
							"x-access-token",
							repositoryAccessHelper.getInstallationAccessToken(),
							LOGGER
					);

			client.testGetIssues(repositoryId);
		} catch (ServiceCallException | StorageException e) {
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	public String getAccountIdentifier() {
		// No user account stands behind an app installation, so a fixed placeholder text is
		// returned.
		return "account identifier unavailable";
	}

}
