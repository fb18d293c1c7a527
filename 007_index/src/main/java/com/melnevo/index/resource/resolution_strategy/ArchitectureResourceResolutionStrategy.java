/*
 * Resolves architecture and code-scope paths against the project's "dir" container index, passing
 * the history option straight through. Every lookup, type query and child listing comes from the
 * base class, and no children are removed from the results.
 */
package com.melnevo.index.resource.resolution_strategy;

import com.melnevo.index.resource.ContainerIndex;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * A strategy that does not filter/modify the resources returned such that the architecture files remain.
 */
public class ArchitectureResourceResolutionStrategy extends IndexResourceResolutionStrategyBase {

	private final ProjectStorageSystem projectStorageSystem;

	public ArchitectureResourceResolutionStrategy(ProjectStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	protected ContainerIndex openIndex(HistoryAccessOption historyAccessOption) throws StorageException {
		// Opened anew on each call, so every base-class query reads the index for the history
		// option it was given.
		return projectStorageSystem.openProjectIndex(ContainerIndex.class, "dir",
				historyAccessOption);
	}
}
