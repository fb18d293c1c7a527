/*
 * Supplies branch names for an SAP connection by reusing the generic git branch retrieval, pointed
 * at the local git directory kept for that SAP connection rather than at a remote address.
 */
package com.melnevo.index.repository.sap.abapsystem.repository;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.GitBranchRetriever;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Extracts the branch names from the git repository of an SAP connection.
 */
public class AbapBranchRetriever extends GitBranchRetriever {

	public AbapBranchRetriever(ServerOptionIndex serverOptionIndex) {
		super(serverOptionIndex, "");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getRepositoryUri(ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		// The SAP connection is named by the connector option "SAP connection", not by this
		// connector's own identifier.
		String sapConnectionIdentifier = connectorConfiguration
				.getOptionValue("SAP connection");
		try {
			return AbapRepositoryConnectorDescriptor
					.getGitDirPath(sapConnectionIdentifier, serverOptionIndex).toString();
		} catch (StorageException e) {
			// Storage failures while resolving the path are rethrown as the repository exception
			// that the overridden signature declares.
			throw new RepositoryException("Could not determine git repository path", e);
		}
	}
}
