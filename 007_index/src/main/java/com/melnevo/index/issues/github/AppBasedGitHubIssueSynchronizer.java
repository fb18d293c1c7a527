/*
 * Analysis step that synchronizes GitHub issues using a GitHub application installation token. The
 * connector descriptor supplies the server URL and the owner/name repository as step parameters.
 * init finds the installation for the owner, loads the application description, obtains an
 * installation token and stores it as the password. It then builds the GitHub client with the
 * fixed user x-access-token and that token. The option and installation indexes are opened
 * read-only, and the access token index read-write.
 */
package com.melnevo.index.issues.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.authenticate.github.GitHubAppClient;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.repository.git.github.GitHubClientHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.eclipse.egit.github.core.RepositoryId;

/**
 * GitHub-specific implementation using the installation token of a GitHub application for authentication.
 */
@AnalysisStep(hints = { EAnalysisStepParameter.IGNORE_FOR_ROLLBACK })
public class AppBasedGitHubIssueSynchronizer extends GitHubIssueSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex optionIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private GitHubInstallationIndex installationIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private AccessTokenIndex accessTokenIndex;

	@StepParameter(value = "githubServerUrl")
	private String gitHubServerUrl;

	@StepParameter(value = "repository-name")
	private String repositoryName;


	@Override
	protected void initialize() throws BugTrackerException {
		// Delegates to init, so both entry points do the same setup.
		init();
	}

	@Override
	protected void init() throws BugTrackerException {
		// e.g. 'example-org' for 'example-org/example-repo'; this owner keys both helper lookups.
		String organizationOrUser = RepositoryId.createFromId(repositoryName).getOwner();
		try {
			// The installation id is needed by the description lookup and by the token request, so
			// this lookup comes first.
			long installationId =
					GitHubClientHelper.findInstallationForOrganizationOrUser(organizationOrUser, gitHubServerUrl,
							repositoryName, installationIndex, optionIndex, accessTokenIndex, BugTrackerException::new,
							LOGGER);
			GitHubApplicationDescription applicationDescription =
					GitHubClientHelper.getGitHubApplicationDescriptionForUser(organizationOrUser, gitHubServerUrl,
							installationId, installationIndex, optionIndex, BugTrackerException::new);
			GitHubAppClient client = new GitHubAppClient(applicationDescription, accessTokenIndex, LOGGER);

			// The password must be set here, before createClient reads it back through
			// getPassword.
			setPassword(client.getOrCreateInstallationToken(installationId));
		} catch (ServiceCallException | StorageException | ProjectConfigurationException e) {
			// Service, storage and configuration failures all become a BugTrackerException with
			// the same message.
			throw new BugTrackerException("Failed to initialize GitHub issue tracker.", e);
		}

		gitHubClient = GitHubUtils.createClient("x-access-token", getPassword(), gitHubServerUrl);
		// Runs only after gitHubClient is assigned.
		determineStandardFieldTypeMappings();
	}

	@Override
	protected String getRepositoryUser() {
		// For 'example-org/example-repo' this returns 'example-org'.
		return RepositoryId.createFromId(repositoryName).getOwner();
	}

	@Override
	protected String getRepositoryName() {
		// For 'example-org/example-repo' this returns 'example-repo'.
		return RepositoryId.createFromId(repositoryName).getName();
	}
}
