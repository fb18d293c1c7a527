/*
 * Retrieves the commit messages of an SCM-Manager repository. The inherited git machinery does the
 * reading, and this class only supplies the repository URI, which it resolves through the
 * SCM-Manager REST API instead of taking it from configuration.
 */
package com.melnevo.index.repository.git.scm_manager;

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
 * Retrieves the commit messages of a SCM-Manager repository.
 */
public class ScmManagerCommitMessagesRetriever extends GitCommitMessagesRetriever {

	public ScmManagerCommitMessagesRetriever(
			GlobalStorageSystem storageSystem,
			Logger interactionLogger
	) throws StorageException {
		super(storageSystem, interactionLogger);
	}

	@Override
	protected URI getRepositoryUri(
			ExternalCredentials externalCredentials,
			ConnectorConfiguration projectConnectorConfiguration
	) throws ProjectConfigurationException, RepositoryException {
		// Uses the same lookup as the file and branch retrievers, with the logger field inherited
		// from the superclass. A missing repository name surfaces as
		// ProjectConfigurationException, and a failed REST call surfaces as RepositoryException.
		return ScmManagerFilesRetriever.getRepositoryUri(externalCredentials, projectConnectorConfiguration, interactionLogger);
	}
}
