package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Persists changes and changed file for artifact store repositories.
 */
public abstract class ArtifactStoreChangePersisterBase extends RepositoryChangePersisterBase {

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException, StorageException {
		// The project configuration has to be set on the repository info before the connection is
		// created, because the connector reads it while completing the info.
		getConnector().getRepositoryInfo()
				.setProjectConfiguration((ProjectConfiguration) projectMetaIndex.getValue(ProjectConfiguration.class));
		return getConnector().createConnection(getProfilingMonitor(), this);
	}

	@Override
	protected String getConnectionIdentifier() {
		return getConnector().getBaseParameters().getConnectionIdentifier();
	}

	/**
	 * Returns false, so the change retriever is not scheduled when the commit tree is exhausted.
	 */
	@Override
	protected boolean shouldScheduleChangeRetrieverOnExhaustedCommitTree() {
		return false;
	}

	protected abstract ArtifactStoreRepositoryConnectorBase<?, ?, ?> getConnector();
}
