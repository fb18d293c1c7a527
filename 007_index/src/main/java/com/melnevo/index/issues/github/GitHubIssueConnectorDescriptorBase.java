/*
 * Shared base for GitHub issue connector descriptors. It validates account details by reading the
 * first page of issues of the repository named in the URL. Subclasses set the tracker type and add
 * their own token check through validateAccessToken, which runs only after the issue read
 * succeeds.
 */
package com.melnevo.index.issues.github;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;

import java.io.IOException;
import java.util.Optional;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.NoSuchPageException;
import org.eclipse.egit.github.core.service.IssueService;

/** Base {@link ConnectorDescriptor} for the GitHub bug tracker. */
public abstract class GitHubIssueConnectorDescriptorBase extends BugTrackerConnectorDescriptorBase {

	protected GitHubIssueConnectorDescriptorBase(EIssueTracker issueTrackerType) {
		super(issueTrackerType);
		autoExpose();
	}

	@Override
	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {

		Optional<Pair<String, String>> repositoryData = GitHubUtils.getUserAndRepositoryNameFromUrl(url);
		if (repositoryData.isEmpty()) {
			// Rejects URLs from which no owner and repository can be parsed, before any request is
			// made.
			throw new ConnectorValidationException("Invalid repository url: " + url);
		}

		String repositoryOwner = repositoryData.get().getFirst();
		String hostname = url.substring(0, url.indexOf(repositoryOwner));

		GitHubClient client = GitHubUtils.createClient(username, password, hostname);

		try {
			IssueService issueService = new IssueService(client);
			// Reading the first page shows that the repository can be reached with these
			// credentials. A failed request surfaces as NoSuchPageException or IOException.
			issueService.pageIssues(repositoryOwner, repositoryData.get().getSecond()).next();

			// The token check is skipped only when the user name and password are both empty and
			// the context reason is BACKUP. Empty credentials outside a backup are still checked.
			if (!(StringUtils.isEmpty(username) && StringUtils.isEmpty(password)) ||
					ConfigurationInitializationContext.EInitializationReason.BACKUP != getContext().getReason()) {
				validateAccessToken(client, password);
			}
		} catch (NoSuchPageException | IOException e) {
			// Both failure types become one ConnectorValidationException that wraps the cause.
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * Hook for a descriptor-specific token check. Any IOException it throws is wrapped by
	 * validateAccountDetails.
	 */
	protected abstract void validateAccessToken(GitHubClient client, String password) throws IOException;
}
