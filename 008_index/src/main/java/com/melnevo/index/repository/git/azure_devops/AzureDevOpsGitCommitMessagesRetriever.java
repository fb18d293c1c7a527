/*
 * Adapts the generic Git commit-message retrieval to Azure DevOps by answering the base class's
 * getRepositoryUri hook with the URI built by AzureDevOpsGitUtils.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.git.GitCommitMessagesRetriever;

import java.net.URI;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Retrieving commit messages from Azure DevOps Git repositories. */
public class AzureDevOpsGitCommitMessagesRetriever extends GitCommitMessagesRetriever {

	public AzureDevOpsGitCommitMessagesRetriever(GlobalStorageSystem storageSystem, Logger interactionLogger)
			throws StorageException {
		// The storage system and interaction logger go straight to the superclass, whose
		// interactionLogger member is the one used in getRepositoryUri below.
		super(storageSystem, interactionLogger);
	}

	@Override
	protected URI getRepositoryUri(ExternalAccount credentials, ConnectorConfiguration repository)
			throws ProjectConfigurationException, RepositoryException {
		// Returns the helper's URI unchanged, and any configuration or repository exception from
		// it propagates to the caller.
		return AzureDevOpsGitUtils.getGitRepoUri(credentials, repository, interactionLogger);
	}
}
