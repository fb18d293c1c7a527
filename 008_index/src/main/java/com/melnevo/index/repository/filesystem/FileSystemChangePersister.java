/*
 * Supplies the change-persisting step with a file system connection. The base class asks for a
 * connection and a connection identifier, and both come from the one connector held in the field
 * below.
 */
package com.melnevo.index.repository.filesystem;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

import org.solmerio.engine.index.shared.RepositoryException;

public class FileSystemChangePersister extends RepositoryChangePersisterBase {

	@StepParameterObject
	private final FileSystemRepositoryConnector connector = new FileSystemRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The step itself is passed as the cancelable, together with its profiling monitor and
		// task executor.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
