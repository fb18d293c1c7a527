/*
 * Connects the index to an S3 artifact store by giving the base connection a factory that builds
 * an S3ArtifactStore from the repository info's external account and optional credentials process.
 * Before an item scan, it takes the deferred paths that are ready for this connection and adds
 * them to the archive index as incremental scan keys. That write happens while the index's
 * incremental scan lock is held.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBaseParameters;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * {@link IRepositoryConnection} for {@link ERepositoryConnector#S3}.
 */
public class S3RepositoryConnection
		extends ArtifactStoreRepositoryConnectionBase<S3RepositoryInfo, S3ArtifactStore> {

	private static final Logger LOGGER = LogManager.getLogger();

	protected S3RepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			ArtifactStoreRepositoryConnectorBaseParameters artifactStoreRepositoryConnectorBaseParameters,
			S3RepositoryInfo repositoryInfo, IProfilingMonitor profilingMonitor,
			ReportMappingSupport reportMappingSupport, IParallelTaskExecutor parallelTaskExecutor)
			throws RepositoryException {
		// The factory lambda ignores its argument and reads the account and credentials process
		// from the constructor's repositoryInfo, so the store is always built from the info passed
		// in here.
		super(connectorBaseParameterStep, artifactStoreRepositoryConnectorBaseParameters, repositoryInfo,
				profilingMonitor, reportMappingSupport,
				info -> S3ArtifactStore.createS3ArtifactStore(repositoryInfo.getExternalAccount(),
						repositoryInfo.getCredentialsProcess()),
				parallelTaskExecutor);
	}

	@Override
	protected String getArtifactStoreType() {
		return "S3";
	}

	@Override
	protected void prepareForItemScan() throws StorageException {
		S3RepositoryInfo repositoryInfo = getRepositoryInfo();
		// Ready paths are looked up by this connection's identifier.
		Set<String> readyPaths = repositoryInfo.getDeferredArtifactsIndex()
				.getAndClearReadyPaths(getConnectionIdentifier());
		// When nothing is ready, no lock is taken and nothing is logged.
		if (readyPaths.isEmpty()) {
			return;
		}
		S3ArchiveIndex s3ArchiveIndex = repositoryInfo.getArchiveIndex();
		// Keys are added through the locked index handed to the callback rather than the outer
		// reference, so the write happens while the lock is held.
		s3ArchiveIndex.runWithIncrementalScanLock(lockedIndex -> {
			lockedIndex.addKeysForIncrementalScan(readyPaths);
		});
		LOGGER.info("Registered {} ready deferred paths as incremental scan keys for connector '{}'",
				readyPaths.size(), getConnectionIdentifier());
	}

}
