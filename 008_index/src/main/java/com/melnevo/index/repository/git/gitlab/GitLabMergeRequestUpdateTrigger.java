/*
 * Finds the GitLab connector for a repository in the project's configuration, reads its
 * credentials from global storage and builds a merge request provider with them. The job's extra
 * parameter acts as an optional project id, tried when the repository path itself does not match.
 * Annotating merge requests is handed to GitLabMergeRequestAnnotationTrigger.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.accounts.ExternalAccount;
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
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

public class GitLabMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<GitLabMergeRequestProvider, GitLabMergeRequest, GitLabCommitStatus> {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	protected GitLabMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
																	ProjectStorageSystem projectStorageSystem, String repositoryPath)
			throws StorageException {
		// Throws StorageException when no GitLab connector matches either the path or the project
		// id.
		ConnectorConfiguration connector = extractGitLabConnectorConfiguration(projectStorageSystem, repositoryPath,
				getJobExtraParameter());
		ExternalAccount credentials = extractCredentials(connector, globalStorageSystem);
		GitLabClient client = new GitLabClient(credentials.uri, credentials.password, LOGGER);
		// The path comes from the matched connector rather than from the repositoryPath argument,
		// so a match made through the project id still uses the configured path.
		return new GitLabMergeRequestProvider(MergeRequestAnnotationTriggerBase.getRepositoryPath(connector), client,
				VotingConnectorUtils.getBuildIncludeExcludePatterns(connector));
	}

	/**
	 * Locates the GitLab connector configuration for the given repository path.
	 *
	 * @param repositoryPath The repository path.
	 * @param projectId      An alternative identifier to match against the configured repository path, may be null.
	 * @return The extracted configuration.
	 */
	private static ConnectorConfiguration extractGitLabConnectorConfiguration(
			ProjectStorageSystem projectStorageSystem, String repositoryPath, @Nullable String projectId)
			throws StorageException {
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		List<ConnectorConfiguration> connectors =
				metaIndex.getValue(ProjectConfiguration.class).getConnectorsByType(ERepositoryConnector.GITLAB);

		// Matching ignores case, so "Group/Repo" matches a configured "group/repo". If several
		// connectors match, findAny returns one of them with no fixed choice.
		Optional<ConnectorConfiguration> configuration = connectors.stream().filter(connectorConfiguration -> {
			String configuredRepoPath = connectorConfiguration.getOptionValue("Repository Path");
			return repositoryPath.equalsIgnoreCase(configuredRepoPath)
					|| (projectId != null && projectId.equalsIgnoreCase(configuredRepoPath));
		}).findAny();
		if (configuration.isEmpty()) {
			// The message lists every configured path in quotes, for example "'a/b', 'c/d'". With
			// no GitLab connector at all it ends with "''", and a null project id prints as
			// "null".
			throw new StorageException("Failed to extract " + ERepositoryConnector.GITLAB.getReadableName()
					+ " connector for repository " + repositoryPath + ". Tried to find '" + repositoryPath + "' or '"
					+ projectId + "', but only found " +
					connectors.stream()
							.map(connectorConfiguration ->
									connectorConfiguration.getOptionValue("Repository Path"))
							.collect(Collectors.joining("', '", "'", "'")));
		}
		return configuration.get();
	}

	@Override
	protected Class<GitLabMergeRequestAnnotationTrigger> getMergeRequestAnnotationTriggerClass() {
		return GitLabMergeRequestAnnotationTrigger.class;
	}
}
