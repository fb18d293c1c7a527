/*
 * Adapts the generic change retriever to artifact store repositories through a connector that
 * subclasses supply via getConnector(). Before a connection is opened, the project configuration
 * is copied from the project meta index into the connector's repository info. The connection is
 * then created with the profiling monitor, this retriever as the cancelable, and the parallel task
 * executor. Active revisions are always stored as an empty set. After the superclass expands the
 * commit tree, deferred artifact paths are loaded from the connection and, when there are any,
 * announced through an extra post-trigger action.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.trigger.ArtifactPathsByRevision;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for change retrievers using artifact storage repositories.
 */
public abstract class ArtifactStoreChangeRetrieverBase extends RepositoryChangeRetrieverBase {

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException, StorageException {
		// The configuration must be set before createConnection, because the connector completes
		// the repository info inside createConnection.
		getConnector().getRepositoryInfo()
				.setProjectConfiguration((ProjectConfiguration) projectMetaIndex.getValue(ProjectConfiguration.class));
		return getConnector().createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return getConnector().getBaseParameters().getConnectionIdentifier();
	}

	@Override
	protected ArtifactStoreRepositoryConnectionBase<?, ?> getRepositoryConnection() {
		// The cast holds because the connector's connection type parameter extends
		// ArtifactStoreRepositoryConnectionBase; it exposes loadDeferredArtifactPaths.
		return (ArtifactStoreRepositoryConnectionBase<?, ?>) super.getRepositoryConnection();
	}

	@Override
	protected void updateRepositoryRevisionIndex(Set<ICommitTreeNode> addedNodes) throws RepositoryException {
		// The added nodes are ignored, and a storage failure is rethrown as a RepositoryException
		// as the signature requires.
		try {
			// the active revisions are stored as an empty set
			revisionIndex.setActiveRevisions(getConnectionIdentifier(), new HashSet<>());
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	protected Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> expandCommitTree()
			throws RepositoryException, StorageException, RescheduleRequestedException {
		// The superclass result is copied into a new ArrayList so the deferred-scan action can be
		// appended to it.
		Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> actions = new ArrayList<>(super.expandCommitTree());
		ArtifactPathsByRevision artifactPathsByRevision = getRepositoryConnection().loadDeferredArtifactPaths();
		// No announcement is added when nothing was deferred, so the result equals the superclass
		// actions.
		if (!artifactPathsByRevision.isEmpty()) {
			actions.add(new IPostTriggerAction.AnnounceDeferredScan(getContext().getTriggerName(), getConnectionIdentifier(),
					artifactPathsByRevision));
		}
		return actions;
	}

	protected abstract ArtifactStoreRepositoryConnectorBase<?, ?, ?> getConnector();
}
