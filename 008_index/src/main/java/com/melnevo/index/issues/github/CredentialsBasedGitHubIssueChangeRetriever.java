/*
 * Sets up the GitHub issue client from the connector URL, username and password, deriving owner
 * and repository name from the URL and the API base from the part of the URL before the owner.
 */
package com.melnevo.index.issues.github;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.index.issues.github.client.GitHubIssueClient;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Retrieves Github issues using regular credentials provided by user
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class CredentialsBasedGitHubIssueChangeRetriever extends GitHubIssueChangeRetrieverBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private String repositoryUser;
	private String repositoryName;

	@Override
	protected void init() {
		String url = getUrl();

		// A URL that cannot be parsed throws IllegalArgumentException and stops init before any
		// client is created.
		Pair<String, String> repositoryData =
				GitHubUtils.getUserAndRepositoryNameFromUrl(url).orElseThrow(() -> new IllegalArgumentException(
						"Illegal repository URL: " + url));

		repositoryUser = repositoryData.getFirst();
		repositoryName = repositoryData.getSecond();

		// Cuts at the first occurrence of the owner: for a URL of the form host/owner/repo the
		// prefix is host/, which GitHubUtils.getApiBaseUrl turns into the API base.
		String githubUrl = url.substring(0, url.indexOf(repositoryUser));
		gitHubClient = new GitHubIssueClient(GitHubUtils.getApiBaseUrl(githubUrl), getUsername(), getPassword(), LOGGER);

		// Runs last, once gitHubClient has been assigned.
		determineStandardFieldTypeMappings();
	}

	@Override
	protected PlatformRepositoryIdentifier getRepositoryIdentifier() {
		return new PlatformRepositoryIdentifier(repositoryUser, repositoryName);
	}
}
