/*
 * Connects the Artifactory client to the shared artifact-store connection base. The constructor
 * gives the base a factory that turns repository info into a SimpleArtifactoryClient, and the base
 * decides when to call it. Each client from the factory logs through the class logger and reports
 * to the connection's profiling monitor.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBaseParameters;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Implementation of the repository connection interface providing access to an Artifactory repository.
 */
public class ArtifactoryRepositoryConnection
		extends ArtifactStoreRepositoryConnectionBase<ArtifactoryRepositoryInfo, SimpleArtifactoryClient> {
	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor. */
	public ArtifactoryRepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			ArtifactStoreRepositoryConnectorBaseParameters artifactStoreRepositoryConnectorBaseParameters,
			ArtifactoryRepositoryInfo repositoryInfo, IProfilingMonitor profilingMonitor,
			ReportMappingSupport reportMappingSupport, IParallelTaskExecutor parallelTaskExecutor)
			throws RepositoryException {
		// The lambda captures profilingMonitor, so every client the base creates reports to the
		// same monitor as this connection.
		super(connectorBaseParameterStep, artifactStoreRepositoryConnectorBaseParameters, repositoryInfo,
				profilingMonitor, reportMappingSupport,
				info -> createArtifactoryClient(info, profilingMonitor), parallelTaskExecutor);
	}

	private static SimpleArtifactoryClient createArtifactoryClient(ArtifactoryRepositoryInfo repositoryInfo,
			IProfilingMonitor profilingMonitor) {
		// An empty context path is replaced by "artifactory" and written back into repositoryInfo.
		// Later reads of getPublicContextPath on the same object therefore see the default as
		// well, not only this client.
		if (StringUtils.isEmpty(repositoryInfo.getPublicContextPath())) {
			repositoryInfo.setPublicContextPath("artifactory");
		}
		return new SimpleArtifactoryClient(repositoryInfo.getExternalAccount(), repositoryInfo.getPublicContextPath(),
				LOGGER, profilingMonitor);
	}

	@Override
	protected String getArtifactStoreType() {
		// A fixed label that identifies this store type to the base class.
		return "Artifactory";
	}

}
