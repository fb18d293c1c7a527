package com.melnevo.index.repository.git;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.repository.IBranchRetriever;
import com.melnevo.index.repository.ICommitMessagesRetriever;
import com.melnevo.index.repository.IFilesRetriever;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Service retrieving data from a git repository using a git app based authentication. Subclasses implement the actual
 * retrieval of the token.
 *
 * @param <Installation> The subclass needs to cache the installation to retrieve access tokens from.
 */
public abstract class AppBasedGitRepositoryDataRetriever<Installation> implements IFilesRetriever, IBranchRetriever,
		ICommitMessagesRetriever {
	/** Set at construction; the fetch methods take the project, user and connector as arguments. */
	protected final @NonNull ServerOptionIndex serverOptionIndex;
	protected final @NonNull AccessTokenIndex accessTokenIndex;
	/**
	 * Replaced on every fetch by initializeAndCheckAccessRights, so it reflects the repository of
	 * the most recent call, not the constructor's configuration.
	 */
	private Installation installation;
	/**
	 * Stays null until a fetch method has run; createExternalCredentials and the branch, file and
	 * commit lookups all read it after initialization.
	 */
	private URI repositoryUri;

	protected AppBasedGitRepositoryDataRetriever(@NonNull ServerOptionIndex serverOptionIndex,
												 @NonNull AccessTokenIndex accessTokenIndex) {
		this.serverOptionIndex = serverOptionIndex;

		this.accessTokenIndex = accessTokenIndex;
	}

	protected @NonNull ServerOptionIndex getServerOptionIndex() {
		return this.serverOptionIndex;
	}

	protected @NonNull AccessTokenIndex getAccessTokenIndex() {
		return this.accessTokenIndex;
	}

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username,
									 @Nullable ExternalCredentials credentials,
									 ConnectorConfiguration connectorConfiguration) throws RepositoryException,
			ProjectConfigurationException {
		// Must run first: it sets installation and repositoryUri, which
		// getConnectorUsernameAndPassword and the branch lookup depend on.
		initializeAndCheckAccessRights(projectExists, username, connectorConfiguration);

		// The credentials parameter is ignored here; access goes through the app installation's
		// own username and password.
		var usernameAndPassword = getConnectorUsernameAndPassword();
		return GitBranchRetriever.getGitBranches(
				repositoryUri, usernameAndPassword.getFirst(), usernameAndPassword.getSecond()
		);
	}

	@Override
	public @NonNull Collection<@NonNull String> fetchFiles(ProjectMetaInfo projectMetaInfo, String username,
			@Nullable ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration,
			CommitTreeIndex foreignCommitTreeIndex) throws RepositoryException, ProjectConfigurationException {
		// A project not yet in the configuration is treated as a new project, so the collaborator
		// check is enforced.
		initializeAndCheckAccessRights(projectMetaInfo.projectExists(), username, connectorConfiguration);
		return GitPreviewUtils.retrieveFilesFromGit(
				repositoryUri,
				connectorConfiguration,
				this.serverOptionIndex,
				createExternalCredentials(repositoryUri),
				false
		);
	}

	@Override
	public List<String> fetchCommitMessages(String branchName, boolean projectExists, String username,
											ExternalCredentials credentials,
											ConnectorConfiguration connectorConfiguration) throws
			RepositoryException, ProjectConfigurationException {
		// The passed credentials are ignored; createExternalCredentials builds them from the
		// app installation instead.
		initializeAndCheckAccessRights(projectExists, username, connectorConfiguration);
		return GitPreviewUtils.retrieveCommitMessagesFromGit(
				branchName,
				repositoryUri,
				connectorConfiguration,
				this.serverOptionIndex,
				createExternalCredentials(repositoryUri),
				false
		);
	}

	/**
	 * Null until a fetch method has called init.
	 */
	protected Installation getInstallation() {
		return installation;
	}

	// retrieves access to the app installation
	private void initializeAndCheckAccessRights(boolean projectExists, String username,
												ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		// Order matters: init must come before the collaborator check and URI lookup, which
		// subclasses may base on the installation.
		var repositoryName = MergeRequestAnnotationTriggerBase.getRepositoryName(connectorConfiguration);
		installation = init(repositoryName, connectorConfiguration);
		// For an existing project the collaborator check is skipped; only project creation
		// requires the user to have access to the repository.
		if (!projectExists) {
			checkUserIsCollaborator(username, repositoryName);
		}
		repositoryUri = getRepositoryUri(repositoryName, connectorConfiguration);
	}

	protected abstract Installation init(String repositoryPath,
										 ConnectorConfiguration connectorConfiguration) throws RepositoryException,
			ProjectConfigurationException;

	protected abstract void checkUserIsCollaborator(String username, String repositoryPath)
			throws ProjectConfigurationException, RepositoryException;

	protected abstract URI getRepositoryUri(String repositoryPath, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException;

	protected abstract Pair<String, String> getConnectorUsernameAndPassword() throws RepositoryException;

	protected abstract ExternalCredentials createExternalCredentials(URI repositoryUri) throws RepositoryException;
}
