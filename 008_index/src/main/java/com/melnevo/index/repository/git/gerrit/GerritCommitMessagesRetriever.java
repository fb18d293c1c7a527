/*
 * Retrieves Git commit messages from Gerrit. It differs from the plain Git retriever only in how
 * the repository URI is built and in reporting itself as Gerrit. The URI is the account URI with
 * "a" and the Gerrit project name appended.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.git.GitCommitMessagesRetriever;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;

public class GerritCommitMessagesRetriever extends GitCommitMessagesRetriever {

	public GerritCommitMessagesRetriever(GlobalStorageSystem storageSystem, Logger interactionLogger)
			throws StorageException {
		super(storageSystem, interactionLogger);
	}

	@Override
	protected URI getRepositoryUri(ExternalAccount credentials, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException {
		String projectName = GerritRepositoryConnectorDescriptor.getGerritProjectName(connectorConfiguration);
		// Example: a project named "tools/app" gives the path "a/tools/app", appended to the
		// adjusted account URI.
		return GitRepositoryConnector.adjustGitUrlAndConvertToUri(credentials.uri,
				UniformPathUtils.concatenate("a", projectName));
	}

	@Override
	protected boolean isGerrit() {
		// Overrides the base hook so the superclass treats this retriever as Gerrit.
		return true;
	}
}
