/*
 * Defines how the branch names of a repository connector are listed.
 */
package com.melnevo.index.repository.retrievers;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import java.util.Set;

import org.solmerio.engine.index.shared.RepositoryException;
import org.jspecify.annotations.Nullable;

/**
 * Retrieves all branches names of a given repository connector.
 */
public interface IBranchRetriever {

	/**
	 * The result is a Set, so duplicate names collapse. externalAccount may be null, so
	 * implementations must handle missing credentials.
	 */
	Set<String> fetchBranches(boolean resetCache, String id, @Nullable ExternalCredentials externalAccount,
							  ConnectorConfiguration connector)
			throws RepositoryException, ProjectConfigurationException;
}
