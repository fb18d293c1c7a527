/*
 * Lists the branches of a TFVC project on a Team Foundation Server or Azure DevOps server using
 * only the given credentials and connector options. It opens an HTTP connection with the system
 * default retry policy, reads the "Path suffix" option as the base path, and asks
 * TfsRepositoryUtils for the branch lookup paths. It then passes both to
 * TfsRepositoryUtils.listBranchesForPaths through a TFVC REST client.
 */
package com.melnevo.index.repository.tfs;

import com.google.common.base.Preconditions;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.index.repository.retrievers.IBranchRetriever;
import com.melnevo.index.repository.tfs.client.TfsHttpConnection;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.RepositoryException;

/** Retrieves all visible branches for the given configuration of a Team Foundation Server / Azure DevOps server project */
public class TfsBranchRetriever implements IBranchRetriever {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalAccount credentials,
			ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException {
		// Guava's checkArgument throws IllegalArgumentException when no credentials are given,
		// before any connection is built.
		Preconditions.checkArgument(credentials != null);
		TfsHttpConnection tfsHttpConnection = new TfsHttpConnection(credentials,
				HttpRequestRetryPolicy.SYSTEM_DEFAULT, LOGGER);
		// A missing option becomes an empty string, so the base path handed to the listing is
		// never null.
		String basePath = connectorConfiguration.getOptionValue("Path suffix");
		if (basePath == null) {
			basePath = "";
		}
		List<String> branchLookupPathsList = TfsRepositoryUtils.getBranchLookupPaths(connectorConfiguration);

		// A freshly constructed IncludeExcludeRegexSupport is passed, so no patterns from the
		// connector configuration are applied at this point.
		return TfsRepositoryUtils.listBranchesForPaths(tfsHttpConnection.createAzureDevOpsTfvcRestClient(), basePath,
				branchLookupPathsList, new IncludeExcludeRegexSupport(), true);
	}
}
