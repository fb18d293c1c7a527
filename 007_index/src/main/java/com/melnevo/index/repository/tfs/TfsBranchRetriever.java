/*
 * Lists branch names of an HTTP-based TFVC repository. It requires credentials, builds a
 * TfsHttpConnection with the system default HTTP retry policy, takes the base path from the "Path
 * suffix" option and the branch lookup paths from the connector configuration, and lets
 * TfsRepositoryUtils list the branches under them through an Azure DevOps TFVC REST client.
 */
package com.melnevo.index.repository.tfs;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.index.repository.IBranchRetriever;
import com.melnevo.index.repository.tfs.client.TfsHttpConnection;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.RepositoryException;
import org.sonar.api.utils.Preconditions;

/** Retrieves branches for HTTP-based TFVC repositories */

public class TfsBranchRetriever implements IBranchRetriever {

	/**
	 * Passed to the HTTP connection, which logs its requests and retries through it.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username,
			ExternalCredentials externalCredentials,
			ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException {

		// Null credentials fail here with an IllegalArgumentException, before any connection is
		// built.
		Preconditions.checkArgument(externalCredentials != null);
		TfsHttpConnection tfsHTTPConnection = new TfsHttpConnection(externalCredentials,
				HttpRequestRetryPolicy.SYSTEM_DEFAULT, LOGGER);
		String basePaths = connectorConfiguration.getOptionValue("Path suffix");
		// A missing "Path suffix" option becomes the empty string, so the branch listing always
		// receives a non-null base path.
		if (basePaths == null) {
			basePaths = "";
		}
		List<String> branchLookupPathsList = TfsRepositoryUtils.getBranchLookupPaths(connectorConfiguration);

		var tfvcRestClient = tfsHTTPConnection.createAzureDevOpsTfvcRestClient();
		// Passes a newly constructed IncludeExcludeRegexSupport and the flag true unchanged to the
		// utility.
		return TfsRepositoryUtils.listBranchesForPaths(tfvcRestClient, basePaths, branchLookupPathsList,
				new IncludeExcludeRegexSupport(),
				true);
	}
}
