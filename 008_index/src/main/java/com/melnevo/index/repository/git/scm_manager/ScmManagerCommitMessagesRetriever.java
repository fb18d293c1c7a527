package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.git.GitCommitMessagesRetriever;

import java.net.URI;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Retrieves commit messages from a GitScmManager.
 */
public class ScmManagerCommitMessagesRetriever extends GitCommitMessagesRetriever {

	/**
	 * @param storageSystem      The {@link GlobalStorageSystem}
	 * @param interactionLogger  The logger through which all relevant interactions with the source code management tool
	 *                           will be logged.
	 */
	public ScmManagerCommitMessagesRetriever(
			GlobalStorageSystem storageSystem,
			Logger interactionLogger
	) throws StorageException {
		// All behaviour except the repository URI lookup is inherited from the Git retriever.
		super(storageSystem, interactionLogger);
	}

	/**
	 * Git itself has no SCM-Manager repository path, so the clone URI is looked up through the
	 * SCM-Manager API using the account and the configured repository path.
	 */
	@Override
	protected URI getRepositoryUri(
			ExternalAccount credentials,
			ConnectorConfiguration connectorConfiguration
	) throws ProjectConfigurationException, RepositoryException {
		return ScmManagerGitUtils.getRepositoryUri(credentials, connectorConfiguration, interactionLogger);
	}
}
