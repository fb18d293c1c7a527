/*
 * Adapts the generic Git branch lookup to Azure DevOps. The inherited logic asks for the
 * repository address through getRepositoryUri, and this subclass answers by delegating to
 * AzureDevOpsGitUtils with its own interaction logger.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.GitBranchRetriever;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;

/** Class to retrieve the name of the Git branch which is being analyzed. */
public class AzureDevOpsGitBranchRetriever extends GitBranchRetriever {

	/**
	 * Held here because the superclass constructor is not given this logger, yet resolving the
	 * repository URI needs it.
	 */
	private final Logger interactionLogger;

	public AzureDevOpsGitBranchRetriever(ServerOptionIndex serverOptionIndex, Logger interactionLogger) {
		super(serverOptionIndex, "");
		this.interactionLogger = interactionLogger;
	}

	@Override
	protected String getRepositoryUri(ExternalAccount credentials, ConnectorConfiguration repository)
			throws ProjectConfigurationException, RepositoryException {
		// The shared helper returns a URI, and it is turned into a string because this hook
		// returns String.
		return AzureDevOpsGitUtils.getGitRepoUri(credentials, repository, interactionLogger).toString();
	}
}
