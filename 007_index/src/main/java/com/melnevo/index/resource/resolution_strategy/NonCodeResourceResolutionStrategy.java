/*
 * Resolves non-code paths through the base class against the process artifact directory index.
 * That index is opened by its index type under "process-dir" for the given history option. Unlike
 * the code strategy, it filters no children or child types.
 */
package com.melnevo.index.resource.resolution_strategy;

import com.melnevo.index.resource.ContainerIndex;
import com.melnevo.index.resource.ProcessArtifactIndexes;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

public class NonCodeResourceResolutionStrategy extends IndexResourceResolutionStrategyBase {

	private final ProjectStorageSystem projectStorageSystem;

	public NonCodeResourceResolutionStrategy(ProjectStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	protected ContainerIndex openIndex(HistoryAccessOption historyAccessOption) throws StorageException {
		// Opened per call, like the other index-backed strategies.
		return projectStorageSystem.openProjectIndex(
				ProcessArtifactIndexes.PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE,
				"process-dir",
				historyAccessOption);
	}

}
