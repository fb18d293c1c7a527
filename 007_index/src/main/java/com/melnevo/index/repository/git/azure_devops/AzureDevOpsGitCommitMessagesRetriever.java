/*
 * Supplies the Azure DevOps clone address to the generic git commit-message retrieval in the
 * superclass. It does not find the URI itself: the only override asks the Azure DevOps REST API
 * for the repository's remote URL through the static helper of AzureDevOpsGitFilesRetriever.
 */
package com.melnevo.index.repository.git.azure_devops;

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
 * Fetches commit messages of a git repository hosted on Azure DevOps using git.
 */
public class AzureDevOpsGitCommitMessagesRetriever extends GitCommitMessagesRetriever {

    /** Constructor. */
    public AzureDevOpsGitCommitMessagesRetriever(GlobalStorageSystem storageSystem, Logger interactionLogger)
            throws StorageException {
        super(storageSystem, interactionLogger);
    }

    @Override
    protected URI getRepositoryUri(ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
            throws ProjectConfigurationException, RepositoryException {
        // interactionLogger is the field inherited from the superclass. Resolving the URI makes a
        // REST call, so a failed call surfaces as RepositoryException and an unparsable URL or
        // repository name as ProjectConfigurationException.
        return  AzureDevOpsGitFilesRetriever.getGitRepoUri(credentials, connectorConfiguration, interactionLogger);
    }
}
