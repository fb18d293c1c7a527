package com.melnevo.index.repository.filesystem.multiversion;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryContentUpdaterBase;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Implementation of {@link RepositoryContentUpdaterBase} for multi-version file systems to fetch content into the
 * database.
 */
public class MultiVersionFileSystemContentUpdater extends RepositoryContentUpdaterBase {

	/**
	 * The {@link MultiVersionFileSystemRepositoryConnector} which is wrapped by this
	 * {@link MultiVersionFileSystemContentUpdater}.
	 * <p>
	 * This field is annotation-processed and must be final.
	 */
	@StepParameterObject
	private final MultiVersionFileSystemRepositoryConnector connector = new MultiVersionFileSystemRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The updater itself is passed as the cancelable, so cancelling the step can stop the
		// connection.
		return connector.createConnection(getProfilingMonitor(), this);
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
