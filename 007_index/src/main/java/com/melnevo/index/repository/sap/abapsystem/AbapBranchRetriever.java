/*
 * Lists branches from the git directory that belongs to an SAP connection, not from a remote
 * address. The connector configuration's "SAP connection" option is resolved to that directory
 * through the ABAP connector descriptor, and the result is handed to the inherited git logic as a
 * string.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.GitBranchRetriever;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/** Branch retriever using the already cloned git repository of an {@link AbapRepositoryConnector}. */
public class AbapBranchRetriever extends GitBranchRetriever {

	public AbapBranchRetriever(ServerOptionIndex serverOptionIndex) {
		super(serverOptionIndex, "");
	}

	@Override
	protected String getRepositoryUri(ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		String sapConnectionIdentifier = connectorConfiguration.getOptionValue("SAP connection");
		try {
			// The path is returned as text because this override must return a String. Storage
			// failures while resolving it are rethrown as RepositoryException, so callers deal
			// with a single error type.
			return AbapRepositoryConnectorDescriptor.getGitDirPath(sapConnectionIdentifier, serverOptionIndex)
					.toString();
		} catch (StorageException e) {
			throw new RepositoryException("Could not determine git repository path", e);
		}
	}

}
