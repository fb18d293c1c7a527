/*
 * Supplies the content-updating step with a file system connection. The base class asks for a
 * connection and a connection identifier, and both come from the one connector field, so the
 * identifier and the connection share the same base parameters.
 */
package com.melnevo.index.repository.filesystem;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryContentUpdaterBase;

import org.solmerio.engine.index.shared.RepositoryException;

/** Content updater for the file system connector. */
public class FileSystemContentUpdater extends RepositoryContentUpdaterBase {

	@StepParameterObject
	private final FileSystemRepositoryConnector connector = new FileSystemRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Passes this step as the cancelable, with its profiling monitor and executor.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
