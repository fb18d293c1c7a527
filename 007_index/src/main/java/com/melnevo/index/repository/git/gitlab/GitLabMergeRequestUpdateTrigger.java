/*
 * Builds a GitLab merge request provider for the update trigger from stored project configuration.
 * It looks up the GitLab connector whose "Repository name" option matches either the repository
 * name or the job's extra parameter, reads that connector's credentials, creates a client, and
 * hands the connector's build include/exclude patterns to the provider. Lookup failure raises
 * StorageException naming every configured repository. Annotation is delegated to a
 * GitLab-specific annotation trigger.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.repository.git.gitlab.data.GitLabCommitStatus;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Merge request update trigger for GitLab repositories.
 */
public class GitLabMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<GitLabMergeRequestProvider, GitLabMergeRequest, GitLabCommitStatus> {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	protected GitLabMergeRequestProvider createMergeRequestProvider(
			GlobalStorageSystem globalStorageSystem,
			ProjectStorageSystem projectStorageSystem,
			String repositoryName) throws StorageException {
		// The job's extra parameter serves as an alternative repository name when the connector is
		// configured under a different name.
		ConnectorConfiguration connector = extractGitLabConnectorConfiguration(projectStorageSystem, repositoryName,
				getJobExtraParameter());
		ExternalCredentials externalCredentials = extractCredentials(connector, globalStorageSystem);
		GitLabClient client = new GitLabClient(externalCredentials.uri, externalCredentials.password, LOGGER);

		return new GitLabMergeRequestProvider(repositoryName, client,
				VotingConnectorUtils.getBuildIncludeExcludePatterns(connector));
	}

	private static ConnectorConfiguration extractGitLabConnectorConfiguration(
			ProjectStorageSystem projectStorageSystem,
			String repositoryName,
			@Nullable String extraParameter)
			throws StorageException {
		// The connector list comes from the project configuration stored in the project meta
		// index.
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		List<ConnectorConfiguration> connectors =
				metaIndex.getValue(ProjectConfiguration.class).getConnectorsByName(
						ERepositoryConnector.GITLAB.getReadableName());
		// Matching ignores case; if several connectors match, findAny may return any one of them.
		Optional<ConnectorConfiguration> configuration = connectors.stream().filter(connectorConfiguration -> {
					String configuredRepoName = connectorConfiguration.getOptionValue("Repository name");
					return repositoryName.equalsIgnoreCase(configuredRepoName)
							|| (extraParameter != null && extraParameter.equalsIgnoreCase(configuredRepoName));
				}
		).findAny();
		// Example: repository "a/b", no extra parameter, connectors named x and y gives "Tried to
		// find 'a/b' or 'null', but only found 'x', 'y'"; with no connectors the list reads "''".
		if (configuration.isEmpty()) {
			throw new StorageException(
					"Failed to extract " + ERepositoryConnector.GITLAB.getReadableName() + " connector for repository " + repositoryName + ". "
							+ "Tried to find '" + repositoryName + "' or '" + extraParameter + "', " + "but only found " + connectors.stream()
							.map(connectorConfiguration -> connectorConfiguration.getOptionValue("Repository name")).collect(
									Collectors.joining("', '", "'", "'")));
		}
		return configuration.get();

	}

	@Override
	protected MergeRequestAnnotationTriggerBase<GitLabMergeRequest, GitLabCommitStatus> createMergeRequestAnnotationTrigger() {
		return new GitLabMergeRequestAnnotationTrigger();
	}

}
