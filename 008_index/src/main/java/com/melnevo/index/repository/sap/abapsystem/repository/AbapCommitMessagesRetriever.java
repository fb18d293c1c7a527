/*
 * Reads commit messages from the local Git repository of an ABAP connector by reusing the Git
 * commit message retriever and overriding only the repository location. The location is a URI
 * built from the configured SAP connection identifier and the inherited server options.
 */
package com.melnevo.index.repository.sap.abapsystem.repository;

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
 * Implementation of an {@link ICommitMessagesRetriever} for Git repositories created by {@link
 * AbapRepositoryConnector}.
 */
public class AbapCommitMessagesRetriever extends GitCommitMessagesRetriever {

	public AbapCommitMessagesRetriever(GlobalStorageSystem storageSystem, Logger interactionLogger)
			throws StorageException {
		super(storageSystem, interactionLogger);
	}

	@Override
	protected URI getRepositoryUri(ExternalAccount credentials,
								   com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration connectorConfiguration) throws ProjectConfigurationException, RepositoryException {
		try {
			// The credentials argument is not used; the directory depends only on the SAP
			// connection option and the server options.
			String sapConnectionIdentifier = connectorConfiguration.getOptionValue(AbapRepositoryConnectorDescriptor.SAP_CONNECTION_PARAMETER_NAME);

			// serverOptionIndex is inherited from the superclass, and the path is returned as a
			// URI directly, while the branch retriever turns the same value into a string.
			return AbapRepositoryConnectorDescriptor.getGitDirPath(sapConnectionIdentifier,
					serverOptionIndex);
		} catch (StorageException e) {
			// Storage failures while resolving the path are rethrown as RepositoryException, with
			// the original kept as the cause.
			throw new RepositoryException("Could not determine git repository path", e);
		}
	}
}
