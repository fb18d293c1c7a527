package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;

import org.solmerio.engine.persistence.store.StorageException;

/** Index for jobs that have been assigned to executors. */
public class AssignedJobs extends JobStoreBase {

	public AssignedJobs(AnalysisProgressIndexBase progressIndex) throws StorageException {
		// The store is created by the progress index, so assigned jobs are persisted alongside
		// other progress data.
		super(progressIndex.createAssignedJobsSet());
	}

	/** Assigns a job. */
	public void assignJob(ScheduledJob job) {
		insertJob(job);
	}

	@Override
	public boolean removeJob(ScheduledJob scheduledJob) {
		// Overridden only to make removal public; the behaviour is inherited unchanged.
		return super.removeJob(scheduledJob);
	}
}
