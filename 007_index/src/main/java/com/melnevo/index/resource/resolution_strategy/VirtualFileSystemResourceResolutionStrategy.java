package com.melnevo.index.resource.resolution_strategy;

import com.melnevo.index.resource.ContainerIndex;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * {@link IResourceResolutionStrategy} implementation for fetching resources from the virtual file system (/).
 */
public class VirtualFileSystemResourceResolutionStrategy extends IndexResourceResolutionStrategyBase {

	/** {@link ProjectStorageSystem} to open a VFS container index. */
	private final ProjectStorageSystem projectStorageSystem;

	/** Constructor. */
	public VirtualFileSystemResourceResolutionStrategy(ProjectStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	protected ContainerIndex openIndex(HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Opens the same "container" index as the code strategy, but without any child filtering.
		return projectStorageSystem.openProjectIndex(ContainerIndex.class,
				"container", historyAccessOption);
	}
}
