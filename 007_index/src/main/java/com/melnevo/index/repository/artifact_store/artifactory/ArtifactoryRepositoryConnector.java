/*
 * Artifactory repository connector that owns one ArtifactoryRepositoryInfo and passes that same
 * instance to every connection it builds, together with the base parameters and the report mapping
 * support from its constructor.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBase;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Repository connector for Artifactory.
 */
public class ArtifactoryRepositoryConnector
		extends ArtifactStoreRepositoryConnectorBase<ArtifactoryRepositoryInfo, SimpleArtifactoryClient, ArtifactoryRepositoryConnection> {

	/**
	 * getRepositoryInfo and all connections share this one object, so a change a connection makes
	 * to it, such as the default context path, shows up here too.
	 */
	@StepParameterObject
	private final ArtifactoryRepositoryInfo repositoryInfo = new ArtifactoryRepositoryInfo();

	public ArtifactoryRepositoryConnector(ReportMappingSupport reportMappingSupport) {
		super(reportMappingSupport);
	}

	@Override
	protected ArtifactoryRepositoryConnection initializeConnection(
			IProfilingMonitor localProfilingMonitor) throws RepositoryException {
		return new ArtifactoryRepositoryConnection(getBaseParameters(), repositoryInfo, localProfilingMonitor, reportMappingSupport);
	}

	@Override
	protected ArtifactoryRepositoryInfo getRepositoryInfo() {
		return repositoryInfo;
	}
}
