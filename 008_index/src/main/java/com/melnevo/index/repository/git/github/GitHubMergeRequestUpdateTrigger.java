/*
 * Builds the GitHub merge request provider that the shared merge request update base class uses to
 * refresh merge request data for one repository. createMergeRequestProvider reads the repository's
 * GitHub connector configuration and takes the job's extra parameter as the GitHub server URL.
 * From these it builds an app-based pull request client and pairs it with the project's webhook
 * payload index in READ_WRITE mode. The provider also receives the connector's build include and
 * exclude patterns and its context identifier, while the annotation trigger class is reported
 * separately.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.data.GitHubBuildJob;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;
import com.melnevo.index.repository.git.github.index.GitHubWebhookPayloadIndex;
import com.melnevo.index.repository.git.github.merge_request_fetch_strategy.EPayloadIndexAccessMode;
import com.melnevo.index.repository.git.github.merge_request_fetch_strategy.GitHubDataFetchConfiguration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Trigger that updates the merge request data in the Melnevo index from pull requests in a given Github repository.
 */
public class GitHubMergeRequestUpdateTrigger extends
		MergeRequestUpdateTriggerBase<GitHubMergeRequestProvider, GitHubPullRequest, GitHubBuildJob> {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	protected GitHubMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
			ProjectStorageSystem projectStorageSystem, String repositoryPath) throws StorageException, ServiceCallException {
		// The connector configuration is used only at the end, to derive the build patterns and
		// the context identifier for the provider.
		ConnectorConfiguration connector = extractConnectorConfiguration(projectStorageSystem, repositoryPath, ERepositoryConnector.GITHUB);
		// The extra parameter is treated as the server URL, so the job must be created with it
		// set; the access helper combines it with the repository path.
		String githubServerUrl = getJobExtraParameter();

		GitHubPullRequestClient client = new GitHubAppBasedRepositoryAccessHelper<>(
				githubServerUrl, repositoryPath, globalStorageSystem, ServiceCallException::new, LOGGER)
				.createGitHubPullRequestClient();
		GitHubWebhookPayloadIndex gitHubWebhookPayloadIndex = projectStorageSystem.openProjectIndex(GitHubWebhookPayloadIndex.class, null);

		// One configuration object carries the client, the payload index and the access mode, so
		// the provider gets everything it needs to fetch data from a single argument.
		GitHubDataFetchConfiguration configuration = new GitHubDataFetchConfiguration(client, gitHubWebhookPayloadIndex, EPayloadIndexAccessMode.READ_WRITE);

		return new GitHubMergeRequestProvider(configuration, repositoryPath,
				VotingConnectorUtils.getBuildIncludeExcludePatterns(connector),
				GitHubMergeRequestAnnotationTrigger.getContextIdentifier(connector));
	}

	@Override
	protected Class<GitHubMergeRequestAnnotationTrigger> getMergeRequestAnnotationTriggerClass() {
		return GitHubMergeRequestAnnotationTrigger.class;
	}
}
