package com.melnevo.index.repository.git.github.merge_request_fetch_strategy;

/**
 * Factory to create the appropriate GitHub data fetch strategy based on the configuration of the data fetch.
 */
public class GitHubMergeRequestDataFetchStrategyFactory {
	/**
	 * Creates a {@link IGitHubMergeRequestDataFetchStrategy} instance based on the provided configuration.
	 */
	public static IGitHubMergeRequestDataFetchStrategy create(GitHubDataFetchConfiguration dataFetchConfiguration) {
		// Only the read check decides the strategy; the API strategy still writes to the index
		// when write access is set.
		if (dataFetchConfiguration.shouldReadFromPayloadIndex()) {
			return new GitHubWebhookPayloadFetchStrategy(dataFetchConfiguration);
		} else {
			return new GitHubApiFetchStrategy(dataFetchConfiguration);
		}
	}
}
