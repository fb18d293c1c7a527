/*
 * Builds the GitHub merge request provider and annotation trigger for the generic update trigger.
 * Unlike the synchronizer step, it receives storage systems as arguments instead of injected
 * parameters. It reads the repository's GITHUB connector configuration from project storage and
 * takes the server URL from the job's extra parameter. It opens the global installation, server
 * option and access token indexes to create the client. The build include/exclude patterns and the
 * context identifier both come from the same connector configuration.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.repository.git.github.data.GitHubBuildJob;
import com.melnevo.index.repository.git.github.services.ExtendedGitHubClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.eclipse.egit.github.core.PullRequest;

public class GitHubMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<GitHubMergeRequestProvider, PullRequest, GitHubBuildJob> {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	protected GitHubMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
			ProjectStorageSystem projectStorageSystem, String repositoryName)
			throws StorageException, ServiceCallException {
		// Looks up the connector configuration for this repository as a GITHUB connector; the
		// patterns and context identifier below are both derived from it.
		ConnectorConfiguration connector = extractConnectorConfiguration(projectStorageSystem, repositoryName,
				ERepositoryConnector.GITHUB);
		// The server URL arrives as the job's extra parameter and is given to the client helper
		// together with the installation index.
		String githubServerUrl = getJobExtraParameter();

		GitHubClientHelper gitHubClientHelper = new GitHubClientHelper(githubServerUrl,
				globalStorageSystem.openGlobalIndex(GitHubInstallationIndex.class), LOGGER);

		ExtendedGitHubClient client = gitHubClientHelper.createGitHubClient(
				globalStorageSystem.openGlobalIndex(ServerOptionIndex.class),
				globalStorageSystem.openGlobalIndex(AccessTokenIndex.class), repositoryName,
				ServiceCallException::new);
		// The context identifier comes from the annotation trigger class's static helper applied
		// to the same connector, so build job filtering uses the identifier that class derives.
		return new GitHubMergeRequestProvider(repositoryName, client,
				VotingConnectorUtils.getBuildIncludeExcludePatterns(connector),
				GitHubMergeRequestAnnotationTrigger.getContextIdentifier(connector));
	}

	@Override
	protected MergeRequestAnnotationTriggerBase<PullRequest, GitHubBuildJob> createMergeRequestAnnotationTrigger() {
		return new GitHubMergeRequestAnnotationTrigger();
	}

}
