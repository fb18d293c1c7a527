package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.GitPreviewUtils;
import com.melnevo.index.repository.retrievers.IFilesRetriever;

import java.util.Collection;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Lists the files of an Azure DevOps Git repository for preview, using the same URI construction
 * as the other Azure DevOps retrievers.
 */
public final class AzureDevOpsGitFilesRetriever implements IFilesRetriever {

	private final @NonNull ServerOptionIndex serverOptionIndex;
	private final @NonNull Logger logger;
	private final @NonNull ConnectorConfiguration repositoryDescription;
	/**
	 * Nullable, so both the URI construction and the file retrieval must accept a missing account.
	 */
	private final @Nullable ExternalAccount credentials;

	/**
	 * Constructor
	 *
	 * @param serverOptionIndex       An option manager providing the base parameters of the server
	 * @param repositoryDescription     A {@link ConnectorConfiguration} required to build the base URL to create the Azure DevOps Git
	 *                                repository URL.
	 * @param credentials             The account used to access the repository, may be null
	 * @param logger                  A logger used to log the interaction
	 */
	public AzureDevOpsGitFilesRetriever(@NonNull ServerOptionIndex serverOptionIndex,
			@NonNull ConnectorConfiguration repositoryDescription, @Nullable ExternalAccount credentials,
			@NonNull Logger logger) {
		this.serverOptionIndex = serverOptionIndex;
		this.logger = logger;
		this.repositoryDescription = repositoryDescription;
		this.credentials = credentials;
	}

	@Override
	public @NonNull Collection<@NonNull String> fetchFiles() throws RepositoryException, ProjectConfigurationException {
		// The repository URI is resolved on every call rather than once in the constructor, so
		// configuration errors surface at fetch time.
		return GitPreviewUtils.retrieveFilesFromGit(
				AzureDevOpsGitUtils.getGitRepoUri(credentials, repositoryDescription, logger), repositoryDescription,
				serverOptionIndex, credentials, false);
	}
}
