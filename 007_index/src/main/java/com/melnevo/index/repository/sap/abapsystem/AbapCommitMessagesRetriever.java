/*
 * Reads commit messages from the git directory that belongs to an SAP connection. The connector
 * configuration's "SAP connection" option is mapped to that directory, and the inherited git
 * retriever works on that location.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.git.GitCommitMessagesRetriever;

import java.net.URI;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Commit messages retriever using the already cloned git repository of an {@link AbapRepositoryConnector}. */
public class AbapCommitMessagesRetriever extends GitCommitMessagesRetriever {

	public AbapCommitMessagesRetriever(GlobalStorageSystem storageSystem, Logger interactionLogger)
			throws StorageException {
		super(storageSystem, interactionLogger);
	}

	@Override
	protected URI getRepositoryUri(ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		// The option value names the SAP connection and serves as the key for finding its git
		// directory.
		String sapConnectionIdentifier = connectorConfiguration.getOptionValue("SAP connection");
		try {
			// The descriptor's URI is returned as is, with no string conversion. serverOptionIndex
			// is inherited state and is not passed to this constructor.
			return AbapRepositoryConnectorDescriptor.getGitDirPath(sapConnectionIdentifier, serverOptionIndex);
		} catch (StorageException e) {
			// Storage failures during the lookup are rethrown as RepositoryException with the
			// original cause kept.
			throw new RepositoryException("Could not determine git repository path", e);
		}
	}
}
