/*
 * Base connector that completes the repository info (external credentials, path suffix and
 * credentials index) before letting each subclass build its concrete connection in
 * initializeConnection. The generic parameters tie one repository info type to its client type and
 * connection type, and the report mapping support is kept for subclasses to use.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.base.AccountBasedRepositoryConnectorBase;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/** Base implementation of a connector to an analysis data collector. */
public abstract class ArtifactStoreRepositoryConnectorBase<T extends ArtifactStoreRepositoryInfoBase, S extends SimpleArtifactStoreClientBase<T>,
        C extends ArtifactStoreRepositoryConnectionBase<T, S>>
        extends AccountBasedRepositoryConnectorBase<C> {

    /** The report mapping support. */
    protected final ReportMappingSupport reportMappingSupport;

    protected ArtifactStoreRepositoryConnectorBase(ReportMappingSupport reportMappingSupport) {
        this.reportMappingSupport = reportMappingSupport;
    }

    /**
     * completeInfo must run before initializeConnection so the subclass sees completed info;
     * storage and project configuration errors are both wrapped into RepositoryException.
     */
    @Override
    public C createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable)
            throws RepositoryException {
        try {
            getRepositoryInfo()
                    .completeInfo(getExternalCredentials(), getBaseParameters().getPathSuffix(),
                            externalCredentialsIndex);
        } catch (StorageException | ProjectConfigurationException e) {
            throw new RepositoryException(e);
        }
        return initializeConnection(profilingMonitor);
    }

    /**
     * Initializes the actual connection - this must be overridden in every
     * implementation.
     */
    protected abstract C initializeConnection(IProfilingMonitor profilingMonitor)
            throws RepositoryException;

    protected abstract T getRepositoryInfo();

}
