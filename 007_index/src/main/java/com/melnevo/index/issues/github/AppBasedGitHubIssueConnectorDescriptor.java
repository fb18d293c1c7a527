/*
 * Configures a GitHub issue connector that authenticates as a GitHub application installation
 * rather than with user credentials. The user supplies a server URL and an owner/name repository,
 * and the account and project options are hidden. To build credentials, the owner part of the
 * repository name is used to find the installation and the application description in global
 * indexes. The installation's repository list must then contain the repository, and an
 * installation token is fetched. The server URL and repository name reach
 * AppBasedGitHubIssueSynchronizer as trigger parameters, and that class repeats the token lookup
 * when it runs.
 */
package com.melnevo.index.issues.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.GitHubRepositoryConnectorUrl;
import com.melnevo.core.authenticate.github.GitHubAppClient;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.repository.git.github.AppBasedGithubConnectorValidationUtils;
import com.melnevo.index.repository.git.github.GitHubClientHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.client.GitHubClient;

/** {@link ConnectorDescriptor} for GitHub when authenticated via a GitHub application. */
@ConnectorDescriptor
public class AppBasedGitHubIssueConnectorDescriptor extends GitHubIssueConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Fixed name for the credentials that resolveExternalCredentials builds anew on each call.
	 */
	private static final String CREDENTIALS_NAME = "unused-dummy";

	@ConfigExposed(
			name = "GitHub Server URL",
			description = "The URL the GitHub instance is reachable at.")
	private GitHubRepositoryConnectorUrl gitHubServerUrl;

	/**
	 * Must be in owner/name form: getRepositoryId splits it, and getRepositoryByFullName matches
	 * it against the installation's repositories.
	 */
	@ConfigExposed(
			name = "Repository name",
			description = "The name of the repository, e.g. 'example-org/example-repo'.",
			visibility = ConfigExposed.EConfigVisibility.DEFAULT)
	protected String repositoryName;

	@SuppressWarnings("unused")
	public AppBasedGitHubIssueConnectorDescriptor() {
		super(EIssueTracker.GITHUB_APP_BASED);
		// Credentials come from resolveExternalCredentials, not from these options, so they are
		// kept out of the user's view.
		hideOption("Account");
		hideOption("Projects");
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return AppBasedGitHubIssueSynchronizer.class;
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
		// These keys must equal the @StepParameter values in AppBasedGitHubIssueSynchronizer, or
		// its repositoryName and gitHubServerUrl fields stay unset.
		issueTrackerTriggerBuilder.setTriggerParameter("repository-name", repositoryName);
		issueTrackerTriggerBuilder.setTriggerParameter("githubServerUrl", gitHubServerUrl.url());
	}

	/**
	 * Returns the GitHub Application description and the installation id for the connection described by this
	 * connector descriptor
	 */
	private Pair<GitHubApplicationDescription, Long> getApplicationDescription() throws ConnectorValidationException {
		// The owner is the part before the slash, e.g. 'example-org' for
		// 'example-org/example-repo'.
		String organizationOrUser = getRepositoryId().getOwner();
		try {
			GlobalStorageSystem globalStorageSystem = getContext().getGlobalStorageSystem();
			AccessTokenIndex accessTokenIndex = globalStorageSystem.openGlobalIndex(AccessTokenIndex.class);
			GitHubInstallationIndex githubInstallationIndex =
					globalStorageSystem.openGlobalIndex(GitHubInstallationIndex.class);
			ServerOptionIndex optionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
			// The installation is found first because the description lookup needs its id. Both
			// helpers report lookup failures through the ConnectorValidationException factory
			// passed in.
			long installationId = GitHubClientHelper.findInstallationForOrganizationOrUser(organizationOrUser,
					gitHubServerUrl.url(), repositoryName, githubInstallationIndex, optionIndex, accessTokenIndex,
					ConnectorValidationException::new, LOGGER);
			GitHubApplicationDescription applicationDescription = GitHubClientHelper
					.getGitHubApplicationDescriptionForUser(organizationOrUser, gitHubServerUrl.url(), installationId,
							githubInstallationIndex, optionIndex, ConnectorValidationException::new);
			return Pair.createPair(applicationDescription, installationId);
		} catch (StorageException | ProjectConfigurationException | ServiceCallException e) {
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	protected ExternalCredentials resolveExternalCredentials() throws ConnectorValidationException {
		try {
			AccessTokenIndex accessTokenIndex =
					getContext().getGlobalStorageSystem().openGlobalIndex(AccessTokenIndex.class);
			Pair<GitHubApplicationDescription, Long> applicationDescriptionAndInstallationId =
					getApplicationDescription();
			// The client is built from the application description, the first element of the pair,
			// and uses the access token index.
			GitHubAppClient client = new GitHubAppClient(applicationDescriptionAndInstallationId.getFirst(),
					accessTokenIndex, LOGGER);
			long installationId = applicationDescriptionAndInstallationId.getSecond();
			// Fails with a ConnectorValidationException naming the repository when the
			// installation's list does not contain repositoryName.
			InstallationRepository repository = client.getInstallationRepositories(installationId)
					.getRepositoryByFullName(repositoryName)
					.orElseThrow(() -> new ConnectorValidationException("Repository " + repositoryName
							+ " not found. This either does not exist or the installation is not allowed to access the repository."));
			String repositoryUrl = repository.getHtmlUrl();
			// This token becomes the password of the returned credentials.
			String installationToken = client.getOrCreateInstallationToken(installationId);
			// The user name is the fixed x-access-token, the password is the installation token,
			// and the repository's HTML URL serves as the URL.
			return new ExternalCredentials(CREDENTIALS_NAME, repositoryUrl, "x-access-token", installationToken);
		} catch (StorageException | ServiceCallException e) {
			throw new ConnectorValidationException(e);
		}
	}
	private RepositoryId getRepositoryId() {
		return RepositoryId.createFromId(repositoryName);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// getApplicationDescription and resolveExternalCredentials each repeat the index lookups,
		// so one validation runs the installation search twice. The collaborator check runs before
		// the base validation.
		AppBasedGithubConnectorValidationUtils.checkUserIsCollaborator(getApplicationDescription().getFirst(),
				resolveExternalCredentials().password, getRepositoryId(), getContext(), LOGGER);
		super.validate();
	}

	@Override
	protected void validateAccessToken(GitHubClient client, String password) {
		// nothing to validate
	}
}
