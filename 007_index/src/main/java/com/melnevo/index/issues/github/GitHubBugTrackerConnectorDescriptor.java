/*
 * Connector descriptor for GitHub with user-supplied credentials. It strips a trailing slash from
 * the URL, hands synchronization to CredentialsBasedGitHubIssueSynchronizer, and checks the
 * password as an OAuth2 token by fetching the current user.
 */
package com.melnevo.index.issues.github;

import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;

import java.io.IOException;

import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.UserService;

/** {@link ConnectorDescriptor} for GitHub. */
@ConnectorDescriptor
public class GitHubBugTrackerConnectorDescriptor extends GitHubIssueConnectorDescriptorBase {

	@SuppressWarnings("unused")
	public GitHubBugTrackerConnectorDescriptor() {
		super(EIssueTracker.GITHUB);
	}

	@Override
	protected boolean shouldStripTrailingSlashFromUrl() {
		return true;
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return CredentialsBasedGitHubIssueSynchronizer.class;
	}

	@Override
	protected void validateAccessToken(GitHubClient client, String password) throws IOException {
		// The password is used as an OAuth2 token. If GitHub rejects it, getUser throws an
		// IOException, which validateAccountDetails wraps as a ConnectorValidationException.
		client.setOAuth2Token(password);
		UserService service = new UserService(client);
		service.getUser();
	}
}
