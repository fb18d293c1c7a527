package com.melnevo.index.repository;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.RepositoryException;

/** Fetches and returns the branches present in a repository */
public interface IBranchRetriever {

	/**
	 * Fetches the branches available for the given repository URL and credentials. If needed, these branches can also
	 * include the remote branches
	 */
	Set<String> fetchBranches(boolean includeRemoteBranches, String repositoryUrl,
							  @Nullable ExternalCredentials externalCredentials,
							  ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException;
}
