/*
 * Describes the credentials-based GitHub issue connector, whose change retriever is
 * CredentialsBasedGitHubIssueChangeRetriever. The credentials module calls validateAccountDetails
 * with the entered URL, username and password; it parses owner and repository from the URL,
 * derives the API base the same way the retriever does and test-fetches issues. When only a token
 * is given as password, the user is fetched as well, except while a backup is being initialized.
 */
package com.melnevo.index.issues.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
import com.melnevo.index.issues.github.client.GitHubIssueClient;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

@ConnectorDescriptor
public class GitHubBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * validateAccountDetails is handed over as the validation callback, so each credentials check
	 * of the module runs it.
	 */
	@ExposeConnectorModule
	protected final CredentialsConnectorModule credentialsModule =
			new CredentialsConnectorModule(this::validateAccountDetails, true);

	public GitHubBugTrackerConnectorDescriptor() {
		super(EIssueTracker.GITHUB);
		hideOption("Custom Fields");
		autoExpose();
	}

	@Override
	public String getAccountIdentifier() {
		// The account is identified by the name of the stored credentials.
		return credentialsModule.getCredentialsName();
	}

	@Override
	protected Class<? extends WorkItemChangeRetrieverBase<?>> getWorkItemChangeRetrieverClass() {
		return CredentialsBasedGitHubIssueChangeRetriever.class;
	}

	private void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		Optional<Pair<String, String>> repositoryData = GitHubUtils.getUserAndRepositoryNameFromUrl(url);
		if (repositoryData.isEmpty()) {
			throw new ConnectorValidationException("Invalid repository url: " + url);
		}
		String repositoryOwner = repositoryData.get().getFirst();
		// Same prefix rule as CredentialsBasedGitHubIssueChangeRetriever.init, so validation
		// targets the API base the retriever will later use.
		String githubUrl = url.substring(0, url.indexOf(repositoryOwner));

		GitHubIssueClient client = new GitHubIssueClient(GitHubUtils.getApiBaseUrl(githubUrl), username, password, LOGGER);
		try {
			client.testGetIssues(new PlatformRepositoryIdentifier(repositoryOwner, repositoryData.get().getSecond()));
			// Applies only with an empty username and a non-empty password, and not when the
			// context reason is BACKUP.
			if (StringUtils.isEmpty(username) && !StringUtils.isEmpty(password) && ConfigurationInitializationContext.EInitializationReason.BACKUP != getContext().getReason()) {
				validateAccessToken(client);
			}
		} catch (ServiceCallException e) {
			// A failure of either request, issues or user, becomes a ConnectorValidationException.
			throw new ConnectorValidationException(e);
		}
	}

	private static void validateAccessToken(GitHubIssueClient client) throws ServiceCallException {
		/* Tests access via an access token given as password without a username by fetching the user. The check is
		 * skipped during backups. */

		client.getUser();
	}

}
