/*
 * Lists the files of an Azure DevOps git repository in two steps. First, fetchFiles resolves the
 * repository's clone URI through the Azure DevOps REST API. It then hands that URI, the connector
 * configuration, the server options and the credentials to GitPreviewUtils, which does the
 * git-based retrieval. The URI lookup is a static method shared with the commit messages
 * retriever.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.google.common.base.Preconditions;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.index.repository.git.GitPreviewUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.net.UrlUtils;

/**
 * Fetches files that matched the specified mapping criteria using git.
 */
public class AzureDevOpsGitFilesRetriever implements IFilesRetriever {

    private final ServerOptionIndex serverOptionIndex;
    private final Logger interactionLogger;

    public AzureDevOpsGitFilesRetriever(ServerOptionIndex serverOptionIndex, Logger interactionLogger) {
        this.serverOptionIndex = serverOptionIndex;
        this.interactionLogger = interactionLogger;
    }

    @Override
    public Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String username,
                                         ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration,
                                         CommitTreeIndex foreignCommitTreeIndex)
            throws RepositoryException, ProjectConfigurationException {
        // Credentials are needed both for the REST lookup and for git access, so a null value
        // fails here with NullPointerException before any network call is made.
        Preconditions.checkNotNull(credentials);
        URI location = getGitRepoUri(credentials, connectorConfiguration, interactionLogger);
        return GitPreviewUtils.retrieveFilesFromGit(location, connectorConfiguration, serverOptionIndex,
                credentials,
                false);
    }

    /**
     * Exposed so that the AzureDevOpsGitCommitMessagesRetriever can reuse single component of this class
     */
    protected static URI getGitRepoUri(ExternalCredentials credentials,
                                       ConnectorConfiguration connectorConfiguration,
                                       Logger interactionLogger)
            throws ProjectConfigurationException, RepositoryException {
        try {
            // The option must have the form project/repository, for example "Web/Shop", which the
            // client splits into project "Web" and repository "Shop". A name that does not split
            // throws ProjectConfigurationException through the constructor reference passed as
            // exception factory.
            String repositoryName = connectorConfiguration.getOptionValue("Repository name");
            AzureDevOpsGitClient client = new AzureDevOpsGitClient(credentials, repositoryName, ProjectConfigurationException::new, interactionLogger);
            // Only the repository part of the name is passed, because the client already puts the
            // project into the request URL. The returned remote URL is the address git clones
            // from.
            String repoUrl = client.getRepository(client.getRepositoryName()).getRemoteUrl();

            return UrlUtils.parseUri(repoUrl);
        } catch (ServiceCallException e) {
            // Any failed REST call while looking up the repository, including one rejected by the
            // server, is reported as a RepositoryException with the original cause attached.
            throw new RepositoryException("Cannot determine repository url: " + e.getMessage(), e);
        } catch (URISyntaxException e) {
            // The remote URL returned by the server could not be parsed as a URI.
            throw new ProjectConfigurationException("Invalid repository url: " + e.getMessage(), e);
        }
    }
}
