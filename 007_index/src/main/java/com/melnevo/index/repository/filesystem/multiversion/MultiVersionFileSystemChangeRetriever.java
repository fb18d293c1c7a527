package com.melnevo.index.repository.filesystem.multiversion;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Change retriever for multi-version file system repositories.
 */
public class MultiVersionFileSystemChangeRetriever extends RepositoryChangeRetrieverBase {

	/**
	 * The {@link MultiVersionFileSystemRepositoryConnector} which is wrapped by this {@link MultiVersionFileSystemChangeRetriever}.
	 * <p>
	 * This field is annotation-processed and must be final.
	 */
	@StepParameterObject
	private final MultiVersionFileSystemRepositoryConnector connector = new MultiVersionFileSystemRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The retriever itself is passed as the cancelable, so cancelling the step can stop the
		// connection.
		return connector.createConnection(getProfilingMonitor(), this);
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
