/*
 * Before connecting an artifact store repository, checks whether its timestamp interpretation
 * refers to another connector; if that connector's commit tree is still empty, it throws a
 * reschedule exception so the other connector can run first. Otherwise it copies the project
 * configuration from the project meta index into the repository info and lets the subclass's
 * connector create the connection.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.RepositoryNeedsRescheduleException;
import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionInterpretationFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for change retrievers of artifact store connectors.
 */
public abstract class ArtifactStoreChangeRetrieverBase extends RepositoryChangeRetrieverBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Creates repository connection.
	 */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException, StorageException {
		// True only when an interpretation is set and it names a referenced connector; a null
		// interpretation short-circuits before the factory is asked.
		boolean needsForeignCommitTree =
				getConnector().getRepositoryInfo().getTimestampInterpretation() != null
						&& ERevisionInterpretationFactory.getReferencedConnectorId(getConnector().getRepositoryInfo()
						.getTimestampInterpretation()).isPresent();
		if (needsForeignCommitTree) {
			CommitTree commitTree = getConnector().getRepositoryInfo().getForeignCommitTreeIndex().loadTree();
			// No nodes means the referenced connector has not stored any commits yet, so there is
			// nothing to interpret timestamps against.
			if (commitTree.getAllNodes().isEmpty()) {
				LOGGER.warn(getConnectorName()
						+ " was scheduled before referenced connector but needs data from this connector first. Skipping and waiting for reschedule!");
				throw new RepositoryNeedsRescheduleException(
						"Planned reschedule to allow other connectors to run first.");
			}
		}

		// Reached only after the reschedule check passes, and done before the connection is
		// created.
		getConnector().getRepositoryInfo()
				.setProjectConfiguration(
						projectMetaIndex.getValue(ProjectConfiguration.class)
				);

		return getConnector().createConnection(getProfilingMonitor(), this);
	}

	@Override
	protected String getConnectionIdentifier() {
		return getConnector().getBaseParameters().getConnectionIdentifier();
	}

	/**
	 * Returns the connector used in this change retriever.
	 */
	protected abstract ArtifactStoreRepositoryConnectorBase<?, ?, ?> getConnector();

	/**
	 * Returns the name of the connector that is using this change retriever.
	 */
	protected abstract String getConnectorName();
}
