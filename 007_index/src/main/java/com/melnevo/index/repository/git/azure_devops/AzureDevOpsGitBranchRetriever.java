package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.GitBranchRetriever;

import java.net.URI;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Retrieves the branches of an Azure repository.
 *
 * Overrides {@link #getRepositoryUri(ExternalCredentials, ConnectorConfiguration)} to use the azure devops specific
 * {@link AzureDevOpsGitFilesRetriever#getGitRepoUri(ExternalCredentials, ConnectorConfiguration, Logger)} method to get
 * the git repository access url.
 */
public class AzureDevOpsGitBranchRetriever extends GitBranchRetriever {

    private final Logger interactionLogger;

    /**
     * The empty URI is never used, because getRepositoryUri is overridden to resolve the address
     * from the Azure DevOps connector configuration.
     */
    public AzureDevOpsGitBranchRetriever(ServerOptionIndex serverOptionIndex, Logger interactionLogger) {
        // the call to super is not to initialize remoteUri variable but
        // because is a mandatory parameter in the base class GitBranchRetriever
        super(serverOptionIndex, "");

        // Passed on to the Azure DevOps lookup so its remote calls are recorded in this logger.
        this.interactionLogger = interactionLogger;
    }

    @Override
    protected String getRepositoryUri(ExternalCredentials credentials,
                                      ConnectorConfiguration connectorConfiguration)
                                                                                    throws ProjectConfigurationException,
                                                                                     RepositoryException {
        // The URI is resolved through the Azure DevOps API from credentials and connector settings
        // rather than taken from a configured value.
        URI azureGitRepoURI = AzureDevOpsGitFilesRetriever.getGitRepoUri(credentials, connectorConfiguration,
                interactionLogger);
        return azureGitRepoURI.toString();
    }
}
