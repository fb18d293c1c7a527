/*
 * Lists branch names for an S3 connector configuration: it builds repository info from the
 * configuration, creates an S3ArtifactStore from the credentials and the optional credentials
 * process, and delegates to that store's fetchBranches.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.IBranchRetriever;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;

import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.RepositoryException;

public class S3BranchRetriever implements IBranchRetriever {

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username,
			@Nullable ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {
		S3RepositoryInfo info = ArtifactStoreUtils.createS3RepositoryInfo(connectorConfiguration, null);
		// Although the parameter is nullable, credentials are required here; null fails with
		// NullPointerException from requireNonNull.
		S3ArtifactStore client = S3ArtifactStore.createS3ArtifactStore(Objects.requireNonNull(credentials),
				info.getCredentialsProcess());
		return client.fetchBranches(info);
	}
}
