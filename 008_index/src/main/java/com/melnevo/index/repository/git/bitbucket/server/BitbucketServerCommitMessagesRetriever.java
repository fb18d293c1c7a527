/*
 * Serves commit message retrieval for Bitbucket Server repositories. It plugs the shared clone URI
 * resolution into the generic Git retriever, which handles everything else.
 */
package com.melnevo.index.repository.git.bitbucket.server;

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
 * Bitbucket-specific implementation of {@link GitCommitMessagesRetriever}.
 */
public class BitbucketServerCommitMessagesRetriever extends GitCommitMessagesRetriever {

	public BitbucketServerCommitMessagesRetriever(GlobalStorageSystem storageSystem, Logger interactionLogger) throws StorageException {
		super(storageSystem, interactionLogger);
	}

	/**
	 * Each call resolves the URI through a server request that uses the given credentials. A
	 * missing path or an invalid URL surfaces as ProjectConfigurationException.
	 */
	@Override
	protected URI getRepositoryUri(ExternalAccount credentials, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		return BitbucketDataCenterGitUtils.getRepositoryUri(connectorConfiguration, credentials, interactionLogger);
	}
}
