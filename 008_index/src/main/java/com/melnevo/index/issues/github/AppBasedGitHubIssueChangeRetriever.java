package com.melnevo.index.issues.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.github.client.GitHubIssueClient;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.GitHubAppBasedRepositoryAccessHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Retrieves GitHub issues using credentials provided by the GitHub Application.
 * <ul>
 *     <li>Retrieves application credentials from melnevo stored github application configuration</li>
 *     <li>Resolves the relevant installation of the app for the repository</li>
 *     <li>Creates installation access token to perform read-access to repository issues</li>
 * </ul>
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class AppBasedGitHubIssueChangeRetriever extends GitHubIssueChangeRetrieverBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex optionIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private GitHubInstallationIndex installationIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private AccessTokenIndex accessTokenIndex;

	@StepParameter("githubServerUrl")
	private String gitHubServerUrl;
	@StepParameter("repository-path")
	private String repositoryPath;

	/**
	 * This is left empty because credentials come from the GitHub App installation rather than
	 * from an external account.
	 */
	@Override
	protected void initializeFieldsFromExternalAccount() {
		// No external account because using app auth
	}

	@Override
	protected void init() throws BugTrackerException {
		GitHubAppBasedRepositoryAccessHelper<BugTrackerException> repositoryAccessHelper =
				new GitHubAppBasedRepositoryAccessHelper<>(
						gitHubServerUrl,
						repositoryPath,
						installationIndex,
						optionIndex,
						accessTokenIndex,
						BugTrackerException::new,
						LOGGER
				);
		try {
			// The installation token is stored as the password, so base-class code that reads the
			// password gets the token.
			String installationAccessToken = repositoryAccessHelper.getInstallationAccessToken();

			setPassword(installationAccessToken);

			String repositoryApiUrl = repositoryAccessHelper.getApplicationDescription().getApiServer();
			// no username, the installation access token is passed as the password
			this.gitHubClient =
					new GitHubIssueClient(repositoryApiUrl, null, installationAccessToken, LOGGER);
		} catch (ServiceCallException | StorageException e) {
			// Storage and service failures are both wrapped so that init reports only
			// BugTrackerException.
			throw new BugTrackerException("Failed to initialize GitHub issue tracker.", e);
		}

		// Field type mappings are determined only after the client is assigned, since they
		// presumably query GitHub through it.
		determineStandardFieldTypeMappings();
	}

	@Override
	protected PlatformRepositoryIdentifier getRepositoryIdentifier() {
		return PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath);
	}

}
