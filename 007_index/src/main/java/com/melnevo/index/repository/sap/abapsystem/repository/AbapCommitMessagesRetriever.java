/*
 * Reads commit messages for an SAP connection through the generic git commit message retrieval,
 * resolving the repository to the local git directory kept for that SAP connection.
 */
package com.melnevo.index.repository.sap.abapsystem.repository;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.git.GitCommitMessagesRetriever;

import java.net.URI;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

public class AbapCommitMessagesRetriever extends GitCommitMessagesRetriever {

	public AbapCommitMessagesRetriever(GlobalStorageSystem storageSystem, Logger interactionLogger)
			throws StorageException {
		super(storageSystem, interactionLogger);
	}

	/** {@inheritDoc} */
	@Override
	protected URI getRepositoryUri(ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		// The SAP connection comes from the connector option "SAP connection". The git directory
		// path is returned as a URI without further adjustment, unlike the URI helper on the
		// connector, which adjusts the path first.
		String sapConnectionIdentifier = connectorConfiguration
				.getOptionValue("SAP connection");
		try {
			return AbapRepositoryConnectorDescriptor.getGitDirPath(sapConnectionIdentifier, serverOptionIndex);
		} catch (StorageException e) {
			// Storage errors are wrapped so that only the declared exceptions escape.
			throw new RepositoryException("Could not determine git repository path", e);
		}
	}
}
