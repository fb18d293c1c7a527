/*
 * Supplies the persister base class with a connection to the multi-version file system repository
 * and with the identifier of that connection, both taken from one embedded connector.
 */
package com.melnevo.index.repository.filesystem.multiversion;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Persists repository changes by scanning all relevant files matching given include/exclude patterns.
 */
public class MultiVersionFileSystemChangePersister extends RepositoryChangePersisterBase {

    @StepParameterObject
    private final MultiVersionFileSystemRepositoryConnector connector = new MultiVersionFileSystemRepositoryConnector();

    @Override
    protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
        // When the connector builds the connection, the persister passes itself along with the
        // base class's profiling monitor and parallel task executor.
        return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
    }

    @Override
    protected String getConnectionIdentifier() {
        return connector.getBaseParameters().getConnectionIdentifier();
    }

}
