/*
 * Persists minimization request options per job ID, delegating storage, lookup and removal to a
 * value index of serializable objects. Reading an ID with nothing stored gives null.
 */
package com.melnevo.index.testimpact;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores the {@link TestMinimizationRequestOptions} of test minimization jobs by job ID.
 */
@Index(name = "test-minimization-job-options", options = {
		EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK
})
public class TestMinimizationJobOptionsIndex implements IProjectIndex {

	// Backing value index keyed by job ID string, created for serializable values.
	private final ValueIndex<TestMinimizationRequestOptions> delegate;

	public TestMinimizationJobOptionsIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	// Returns null when no options are stored for this job ID.
	public @Nullable TestMinimizationRequestOptions getJobOptionsFor(String jobId) throws StorageException {
		return delegate.getValue(jobId);
	}

	public void removeJobOptions(String jobId) throws StorageException {
		delegate.removeValue(jobId);
	}

	public void setJobOptions(String jobId, TestMinimizationRequestOptions options) throws StorageException {
		delegate.setValue(jobId, options);
	}
}
