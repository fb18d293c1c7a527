/*
 * Issue synchronizer step that authenticates with the configured user name and password. init
 * parses the owner and repository name from the configured URL, caches them for the two getters,
 * and builds the GitHub client against the part of the URL before the owner.
 */
package com.melnevo.index.issues.github;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.authenticate.github.GitHubUtils;

import org.solmerio.lib.commons.collections.Pair;

/**
 * GitHub-specific implementation using custom credentials for authentication.
 */
@AnalysisStep(hints = { EAnalysisStepParameter.IGNORE_FOR_ROLLBACK })
public class CredentialsBasedGitHubIssueSynchronizer extends GitHubIssueSynchronizerBase {
	/** The GitHub user name for the repository. */
	private String repositoryUser;

	/** The name of the repository. */
	private String repositoryName;

	@Override
	protected void init() {
		String url = getUrl();
		// A URL from which no owner and repository can be parsed fails with
		// IllegalArgumentException.
		Pair<String, String> repositoryData = GitHubUtils.getUserAndRepositoryNameFromUrl(url)
				.orElseThrow(() -> new IllegalArgumentException("Illegal repository URL: " + url));

		this.repositoryUser = repositoryData.getFirst();
		this.repositoryName = repositoryData.getSecond();

		String hostname = url.substring(0, url.indexOf(repositoryUser));

		gitHubClient = GitHubUtils.createClient(getUsername(), getPassword(), hostname);
		// Runs only after gitHubClient is assigned.
		determineStandardFieldTypeMappings();
	}

	@Override
	protected String getRepositoryUser() {
		return repositoryUser;
	}

	@Override
	protected String getRepositoryName() {
		return repositoryName;
	}
}
