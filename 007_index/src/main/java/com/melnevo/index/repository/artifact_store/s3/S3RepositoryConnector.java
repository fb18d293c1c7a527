/*
 * Creates S3 connections for the artifact-store connector base. The single repository info
 * instance is marked as a step parameter object. It is both returned by getRepositoryInfo and
 * handed to every new connection, so all of them see the same settings.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBase;

import org.solmerio.engine.index.shared.RepositoryException;

public class S3RepositoryConnector
		extends ArtifactStoreRepositoryConnectorBase<S3RepositoryInfo, S3ArtifactStore, S3RepositoryConnection> {
	@StepParameterObject
	private final S3RepositoryInfo repositoryInfo = new S3RepositoryInfo();

	public S3RepositoryConnector(ReportMappingSupport reportMappingSupport) {
		super(reportMappingSupport);
	}

	@Override
	protected S3RepositoryConnection initializeConnection(IProfilingMonitor profilingMonitor)
			throws RepositoryException {
		return new S3RepositoryConnection(getBaseParameters(), this.repositoryInfo, profilingMonitor,
				reportMappingSupport);
	}

	@Override
	protected S3RepositoryInfo getRepositoryInfo() {
		return repositoryInfo;
	}
}
