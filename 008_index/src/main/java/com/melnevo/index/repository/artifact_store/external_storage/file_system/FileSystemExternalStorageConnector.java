/*
 * Step-side connector that holds the repository info filled from step parameters and builds a
 * FileSystemExternalStorageConnection from it for each initialization.
 */
package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBase;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * A connector for a file system artifact store backend.
 */
public class FileSystemExternalStorageConnector extends
        ArtifactStoreRepositoryConnectorBase<FileSystemExternalStorageRepositoryInfo, FileSystemExternalStorageClient, FileSystemExternalStorageConnection> {

    /**
     * Marked as a step parameter object, so its annotated fields, such as base path and include
     * pattern, are filled from the trigger parameters.
     */
    @StepParameterObject
    private final FileSystemExternalStorageRepositoryInfo repositoryInfo = new FileSystemExternalStorageRepositoryInfo();

    public FileSystemExternalStorageConnector(ReportMappingSupport reportMappingSupport) {
        super(reportMappingSupport);
    }

    @Override
    public ExternalCredentials getExternalAccount() throws RepositoryException {
        // The credentials come from the base path in the step parameters, matching what the
        // configurator's resolveExternalAccount returns.
        return repositoryInfo.getExternalAccount();
    }

    @Override
    protected FileSystemExternalStorageConnection initializeConnection(IProfilingMonitor monitor,
                                                                       IParallelTaskExecutor parallelTaskExecutor) throws RepositoryException {
        // Passes its repository info together with the base parameters, and the connection
        // validates the info's base path when creating its client.
        return new FileSystemExternalStorageConnection(getBaseParameters(), getArtifactStoreBaseParameters(),
                repositoryInfo, monitor, reportMappingSupport, parallelTaskExecutor);
    }

    @Override
    protected FileSystemExternalStorageRepositoryInfo getRepositoryInfo() {
        return repositoryInfo;
    }


}
