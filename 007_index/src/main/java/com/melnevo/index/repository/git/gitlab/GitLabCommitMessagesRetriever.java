/*
 * Reads commit messages from a GitLab repository. The generic git commit message retrieval of the
 * base class does the work, and this class only supplies how the repository URI is found:
 * GitLabGitUtils resolves it from the connector configuration and credentials, the same lookup the
 * GitLab branch retriever uses.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.git.GitCommitMessagesRetriever;

import java.net.URI;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Retrieves commit messages from a GitLab repository.
 */
public class GitLabCommitMessagesRetriever extends GitCommitMessagesRetriever {

	public GitLabCommitMessagesRetriever(GlobalStorageSystem storageSystem, Logger interactionLogger)
			throws StorageException {
		super(storageSystem, interactionLogger);
	}

	@Override
	protected URI getRepositoryUri(ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		// Uses the interaction logger held by the base class.
		return GitLabGitUtils.getRepositoryUri(connectorConfiguration, credentials, interactionLogger);
	}
}
