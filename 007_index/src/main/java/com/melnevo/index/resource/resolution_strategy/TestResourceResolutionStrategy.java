/*
 * Provides the test execution directory index to the shared index-based resolution logic of its
 * base class, so resource lookups for test paths are answered from that index.
 */
package com.melnevo.index.resource.resolution_strategy;

import com.melnevo.index.resource.ContainerIndex;
import com.melnevo.index.tests.TestExecutionIndexes;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Resolves test directories for test executions.
 */
public class TestResourceResolutionStrategy extends IndexResourceResolutionStrategyBase {
	private final ProjectStorageSystem projectStorageSystem;

	public TestResourceResolutionStrategy(ProjectStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	protected ContainerIndex openIndex(HistoryAccessOption historyAccessOption) throws StorageException {
		// The history option from the caller is passed on unchanged when opening the project
		// index.
		return projectStorageSystem
				.openProjectIndex(TestExecutionIndexes.TEST_EXECUTION_DIRECTORY_INDEX_TYPE, "test-execution-dir",
						historyAccessOption);
	}
}
