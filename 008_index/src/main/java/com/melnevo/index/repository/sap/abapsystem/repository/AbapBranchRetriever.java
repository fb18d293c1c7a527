/*
 * Lists branches of the local Git repository kept for an ABAP connector by reusing the Git branch
 * retriever and overriding only how the repository location is found. The location comes from the
 * SAP connection identifier in the connector configuration together with the server options, and
 * is returned as a path string.
 */
package com.melnevo.index.repository.sap.abapsystem.repository;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.GitBranchRetriever;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Implementation of an {@link IBranchRetriever} to list all branches found in the Git repository created by an
 * {@link AbapRepositoryConnector}.
 */
public class AbapBranchRetriever extends GitBranchRetriever {

	public AbapBranchRetriever(ServerOptionIndex serverOptionIndex) {
		super(serverOptionIndex, "");
	}

	@Override
	protected String getRepositoryUri(ExternalAccount credentials,
									  com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration connectorConfiguration) throws ProjectConfigurationException, RepositoryException {
		try {
			// The credentials argument is not used here; only the SAP connection option and the
			// server options decide which directory is read.
			String sapConnectionIdentifier = connectorConfiguration.getOptionValue(AbapRepositoryConnectorDescriptor.SAP_CONNECTION_PARAMETER_NAME);

			return AbapRepositoryConnectorDescriptor.getGitDirPath(sapConnectionIdentifier,
					serverOptionIndex).toString();
		} catch (StorageException e) {
			throw new RepositoryException("Could not determine git repository path", e);
		}
	}
}
