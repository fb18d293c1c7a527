/*
 * Base for connectors to artifact store repositories, typed by repository info, client and
 * connection. It holds report mapping support for subclasses and a step-parameter object with
 * artifact-store settings. createConnection first completes the repository info from the external
 * account, the path suffix and the account index, wrapping any storage or configuration failure in
 * a RepositoryException. Only then does it call the subclass's initializeConnection, so each
 * subclass builds its connection from already completed info.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.base.AccountBasedRepositoryConnectorBase;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/** Abstract implementation for artifact store repository connectors. */
public abstract class ArtifactStoreRepositoryConnectorBase<T extends ArtifactStoreRepositoryInfoBase, S extends SimpleArtifactStoreClientBase<T>, C extends ArtifactStoreRepositoryConnectionBase<T, S>> extends AccountBasedRepositoryConnectorBase<C> {

	protected final ReportMappingSupport reportMappingSupport;
	@StepParameterObject
	private final ArtifactStoreRepositoryConnectorBaseParameters artifactStoreParameters = new ArtifactStoreRepositoryConnectorBaseParameters();

	protected ArtifactStoreRepositoryConnectorBase(ReportMappingSupport reportMappingSupport) {
		this.reportMappingSupport = reportMappingSupport;
	}

	protected ArtifactStoreRepositoryConnectorBaseParameters getArtifactStoreBaseParameters() {
		return artifactStoreParameters;
	}

	@Override
	public C createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable, IParallelTaskExecutor parallelTaskExecutor) throws RepositoryException {
		try {
			// Completion has to succeed before initializeConnection runs; if it throws, no
			// connection is created.
			getRepositoryInfo().completeInfo(getExternalAccount(), getBaseParameters().getPathSuffix(),
					externalAccountIndex);
		} catch (StorageException | ProjectConfigurationException e) {
			throw new RepositoryException(e);
		}

		// The cancelable argument is not passed on; only the monitor and the executor reach the
		// subclass.
		return initializeConnection(profilingMonitor, parallelTaskExecutor);
	}

	/**
	 * Called only after the repository info has been completed for this connection.
	 */
	protected abstract C initializeConnection(IProfilingMonitor profilingMonitor, IParallelTaskExecutor parallelTaskExecutor) throws RepositoryException;

	protected abstract T getRepositoryInfo();
}
