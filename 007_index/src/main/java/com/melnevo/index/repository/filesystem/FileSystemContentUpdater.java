/*
 * A content updater step that obtains its repository connections from a file system connector
 * supplied as a step parameter.
 */
package com.melnevo.index.repository.filesystem;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryContentUpdaterBase;

import org.solmerio.engine.index.shared.RepositoryException;

/** Updates content from a file system repository. */
public class FileSystemContentUpdater extends RepositoryContentUpdaterBase {

	@StepParameterObject
	private final FileSystemRepositoryConnector connector = new FileSystemRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// init must be called before createConnection and receives the inherited
		// hiddenElementConnector flag.
		connector.init(hiddenElementConnector);
		return connector.createConnection(getProfilingMonitor(), this);
	}

	@Override
	protected String getConnectionIdentifier() {
		// Read from the connector's base parameters, which are set up by the step parameter and
		// init.
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
