/*
 * Lists the branches of an S3-backed artifact store. It builds the repository info from the
 * connector configuration, then builds an S3 store from the given credentials and that info's
 * credentials process, and asks the store for the branches.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.retrievers.IBranchRetriever;

import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.RepositoryException;
import org.jspecify.annotations.Nullable;

public class S3BranchRetriever implements IBranchRetriever {

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username,
			@Nullable ExternalAccount credentials,
			ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException {
		// No foreign commit tree index is passed when building the repository info for a branch
		// listing.
		S3RepositoryInfo s3RepositoryInfo = ArtifactStoreUtils.createS3RepositoryInfo(connectorConfiguration, null);
		// The credentials are required even though the parameter is marked @Nullable. A null value
		// fails here with a NullPointerException carrying this message, before any store is built.
		S3ArtifactStore artifactStore = S3ArtifactStore.createS3ArtifactStore(
				Objects.requireNonNull(credentials,
						"Failed to initialize S3 artifact store: credentials was null."),
				s3RepositoryInfo.getCredentialsProcess());
		return artifactStore.fetchBranches(s3RepositoryInfo);
	}
}
