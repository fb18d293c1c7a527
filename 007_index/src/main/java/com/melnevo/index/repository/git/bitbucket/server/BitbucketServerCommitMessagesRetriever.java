/*
 * Retrieves commit messages for Bitbucket Server repositories. The inherited Git logic does the
 * reading and storing; this subclass only changes how the repository URI is found.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.git.GitCommitMessagesRetriever;

import java.net.URI;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Retrieves commit messages from a GIT repository and saves it to the database.
 */
public class BitbucketServerCommitMessagesRetriever extends GitCommitMessagesRetriever {

	public BitbucketServerCommitMessagesRetriever(GlobalStorageSystem storageSystem,
												  Logger interactionLogger) throws StorageException {
		super(storageSystem, interactionLogger);
	}

	/** {@inheritDoc} */
	@Override
	protected URI getRepositoryUri(ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		// Delegates to the files retriever's shared lookup, which asks the server for the
		// repository's HTTP clone URL. interactionLogger is the field inherited from the base
		// class.
		return BitbucketServerFilesRetriever.getRepositoryUri(connectorConfiguration, credentials, interactionLogger);
	}
}
