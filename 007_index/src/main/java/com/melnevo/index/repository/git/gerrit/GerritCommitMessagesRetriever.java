/*
 * Adapts Git commit message retrieval to Gerrit by supplying the Gerrit project URI and by
 * reporting to the base class that it serves Gerrit.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.git.GitCommitMessagesRetriever;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * {@link GitCommitMessagesRetriever} for Gerrit repositories.
 */
public class GerritCommitMessagesRetriever extends GitCommitMessagesRetriever {
	public GerritCommitMessagesRetriever(GlobalStorageSystem storageSystem, Logger interactionLogger)
			throws StorageException {
		super(storageSystem, interactionLogger);
	}

	@Override
	protected URI getRepositoryUri(ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException {
		// Uses the same URI scheme as branch fetching: the credentials' server URI with a/<project
		// name> appended, where the project name is read from the connector configuration.
		String projectName = GerritRepositoryConnectorDescriptor.getGerritProjectName(connectorConfiguration);
		return GitRepositoryConnector.adjustGitUrlAndConvertToUri(credentials.uri,
				UniformPathUtils.concatenate("a", projectName));
	}

	@Override
	protected boolean isGerrit() {
		// Fixed to true for every Gerrit repository; the base class can query this to choose
		// Gerrit-specific handling.
		return true;
	}
}
