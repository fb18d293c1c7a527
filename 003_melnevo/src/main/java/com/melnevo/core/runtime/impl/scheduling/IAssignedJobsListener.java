package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerId;

/**
 * Receives notifications from AssignedJobs after each insert or removal of a job.
 */
public interface IAssignedJobsListener {
	/**
	 * Called when a job has been added to the index.
	 */
	void onJobAssigned();

	/**
	 * Called when a job has been removed from the index.
	 */
	void onJobUnassigned(TriggerId<?> triggerId);
}
