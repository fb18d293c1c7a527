/*
 * Binds the generic artifact-store repository connection to S3. The base receives the connector
 * parameters, S3 repository info, profiling monitor and report mappings. These overrides supply
 * the S3 client and the store type label.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;

import org.solmerio.engine.index.shared.RepositoryException;

public class S3RepositoryConnection extends ArtifactStoreRepositoryConnectionBase<S3RepositoryInfo, S3ArtifactStore> {
	protected S3RepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
									 S3RepositoryInfo repositoryInfo, IProfilingMonitor profilingMonitor,
									 ReportMappingSupport reportMappingSupport) throws RepositoryException {
		super(connectorBaseParameterStep, repositoryInfo, profilingMonitor, reportMappingSupport);
	}

	@Override
	protected S3ArtifactStore createClient(S3RepositoryInfo repositoryInfo) throws ProjectConfigurationException {
		// The client is built from both the account credentials and the credentials process held
		// by the repository info.
		return S3ArtifactStore.createS3ArtifactStore(repositoryInfo.getExternalCredentials(),
				repositoryInfo.getCredentialsProcess());
	}

	@Override
	protected String getArtifactStoreType() {
		return "S3";
	}

}
