/*
 * Opens the analysis-time connection to a file system artifact store. Its client factory runs the
 * server's file system access check on the configured base path before it builds a client, so a
 * disallowed directory fails with a ProjectConfigurationException.
 */
package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.FileSystemAccessOption;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBaseParameters;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;

import java.nio.file.Path;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A connection to an artifact store in a file system.
 */
public class FileSystemExternalStorageConnection extends
        ArtifactStoreRepositoryConnectionBase<FileSystemExternalStorageRepositoryInfo, FileSystemExternalStorageClient> {

    public FileSystemExternalStorageConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
                                               ArtifactStoreRepositoryConnectorBaseParameters artifactStoreRepositoryConnectorBaseParameters,
                                               FileSystemExternalStorageRepositoryInfo repositoryInfo, IProfilingMonitor monitor,
                                               ReportMappingSupport reportMappingSupport,
                                               IParallelTaskExecutor parallelTaskExecutor)
            throws RepositoryException {
        // The base class receives a factory, not a client, and calls createClient with the
        // repository info when it needs one.
        super(connectorBaseParameterStep, artifactStoreRepositoryConnectorBaseParameters, repositoryInfo, monitor,
                reportMappingSupport, FileSystemExternalStorageConnection::createClient, parallelTaskExecutor);
    }

    /**
     * Creates a new client from the given repository info after validating the path access.
     */
    private static FileSystemExternalStorageClient createClient(FileSystemExternalStorageRepositoryInfo info)
            throws ProjectConfigurationException {
        // Validation comes first, so no client is ever built for a base path the server option
        // rejects.
        validatePathAccess(info);

        return new FileSystemExternalStorageClient(info.getBasePath());
    }

    /**
     * Checks if the configured basePath is accessible according to the global server option
     * {@link FileSystemAccessOption}.
     */
    private static void validatePathAccess(FileSystemExternalStorageRepositoryInfo info)
            throws ProjectConfigurationException {
        try {
            // The index comes from the repository info's read-only global index field, not from a
            // storage system as in the configurator.
            ServerOptionIndex serverOptionIndex = info.getServerOptionIndex();
            Path basePathAsPath = FileSystemExternalStorageClient.parsePath(info.getBasePath());
            FileSystemAccessOption fileSystemAccessOption = FileSystemAccessOption.getOption(serverOptionIndex);
            fileSystemAccessOption.validateConnectorAccess(basePathAsPath);
        } catch (StorageException e) {
            throw new ProjectConfigurationException(e);
        }
    }

    @Override
    protected String getArtifactStoreType() {
        return "File system";
    }

}
