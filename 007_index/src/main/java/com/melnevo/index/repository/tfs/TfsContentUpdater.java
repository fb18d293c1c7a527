package com.melnevo.index.repository.tfs;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryContentUpdaterBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Updates the content from a given TFS Version Control repository.
 * <p>
 * Configuration for this list is handled via the analysis configuration.
 *
 */
public class TfsContentUpdater extends RepositoryContentUpdaterBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@StepParameterObject
	private final TfsRepositoryConnector connector = new TfsRepositoryConnector(LOGGER);


	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Unlike TfsChangeRetriever, a StackOverflowError from connection creation is not
		// converted here.
		return connector.createConnection(getProfilingMonitor(), this);
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
