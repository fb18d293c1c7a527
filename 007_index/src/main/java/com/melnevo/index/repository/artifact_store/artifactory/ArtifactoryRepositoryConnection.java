/*
 * Artifactory connection built on the shared artifact store connection base: the constructor hands
 * everything to the base, and this class adds a client factory and a store type label.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

public class ArtifactoryRepositoryConnection extends ArtifactStoreRepositoryConnectionBase<ArtifactoryRepositoryInfo, SimpleArtifactoryClient> {

	private static final Logger LOGGER = LogManager.getLogger();

	public ArtifactoryRepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
										   ArtifactoryRepositoryInfo artifactoryRepositoryInfo,
										   IProfilingMonitor profilingMonitor,
										   ReportMappingSupport reportMappingSupport)
			throws RepositoryException {
		super(connectorBaseParameterStep, artifactoryRepositoryInfo, profilingMonitor, reportMappingSupport);
	}

	@Override
	protected SimpleArtifactoryClient createClient(ArtifactoryRepositoryInfo artifactoryRepositoryInfo) {
		// This check must run before the client is built, because the client takes the context
		// path. The default is written into the info object itself, so later calls to
		// getPublicContextPath on that same object also return it.
		if (StringUtils.isEmpty(artifactoryRepositoryInfo.getPublicContextPath())) {
			// Fall back to the default context path if none is configured.
			artifactoryRepositoryInfo.setPublicContextPath(ArtifactoryRepositoryConnectorDescriptor.DEFAULT_ARTIFACTORY_PUBLIC_CONTEXT_PATH);
		}

		// Besides the credentials and context path, the client gets this class's logger and the
		// connection's profiling monitor.
		return new SimpleArtifactoryClient(artifactoryRepositoryInfo.getExternalCredentials(),
				artifactoryRepositoryInfo.getPublicContextPath(), LOGGER, profilingMonitor);
	}

	@Override
	protected String getArtifactStoreType() {
		return "Artifactory";
	}
}
