/*
 * Stores one TestMinimizationJobRun per job ID in a value index of serializable objects. Since
 * runs are replaced by copies rather than changed, a changed run is stored by passing the new copy
 * to setJob.
 */
package com.melnevo.index.testimpact;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores a {@link TestMinimizationJobRun} for each test minimization job by job ID.
 */
@Index(name = "test-minimization-jobs", options = EStorageOption.NO_ROLLBACK)
public class TestMinimizationJobsIndex implements IProjectIndex {

	private final ValueIndex<TestMinimizationJobRun> delegate;

	public TestMinimizationJobsIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Returns null when no run is stored under this job ID.
	 */
	public @Nullable TestMinimizationJobRun getJobWithId(String jobId) throws StorageException {
		return delegate.getValue(jobId);
	}

	public void setJob(String jobId, TestMinimizationJobRun testMinimizationJobRun) throws StorageException {
		delegate.setValue(jobId, testMinimizationJobRun);
	}

	public void removeJob(String jobId) throws StorageException {
		delegate.removeValue(jobId);
	}

	/**
	 * Returns every stored run paired with its job ID, read through the delegate.
	 */
	public PairList<String, TestMinimizationJobRun> getAllJobs() throws StorageException {
		return delegate.getAllEntries();
	}
}
