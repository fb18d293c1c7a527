/*
 * Keeps the jobs assigned to this node in a job set created by the progress index, and tracks in a
 * flag whether any of them belongs to the privileged project-deletion trigger. The flag is read
 * from the store at construction, then kept current by the base class's add and remove callbacks,
 * which also pass each change on to the listener.
 */
package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.core.runtime.impl.project.DeleteProjectTrigger;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index that stores the job scheduled on this node.
 */
public class AssignedJobs extends JobStoreBase {

	private static final TriggerId<DeleteProjectTrigger> DELETE_PROJECT_TRIGGER_ID = TriggerId.ofPrivilegedTrigger(
			DeleteProjectTrigger.class
	);

	/**
	 * Volatile so that isDeletingProject sees changes made by the callbacks on other threads.
	 */
	private volatile boolean deletingProject;

	private static final IAssignedJobsListener NO_LISTENER = new IAssignedJobsListener() {
		@Override
		public void onJobAssigned() {
			// nothing to do
		}

		@Override
		public void onJobUnassigned(TriggerId<?> triggerId) {
			// nothing to do
		}
	};

	private final IAssignedJobsListener listener;

	/** Creates the job index. */
	public AssignedJobs(AnalysisProgressIndexBase progressIndex) throws StorageException {
		this(progressIndex, NO_LISTENER);
	}

	/** Creates the job index. */
	public AssignedJobs(
			AnalysisProgressIndexBase progressIndex, IAssignedJobsListener listener
	) throws StorageException {
		super(progressIndex.createAssignedJobsSet());
		this.listener = listener;
		// Read from the store so a deletion job already stored sets the flag before any callback
		// runs.
		deletingProject = existsJobForTrigger(DELETE_PROJECT_TRIGGER_ID);
	}

	public boolean isDeletingProject() {
		return deletingProject;
	}

	@Override
	protected void onTriggerAdded(TriggerId<?> triggerId) {
		if (DELETE_PROJECT_TRIGGER_ID.equals(triggerId)) {
			deletingProject = true;
		}
		listener.onJobAssigned();
	}

	@Override
	protected void onTriggerRemoved(TriggerId<?> triggerId) {
		if (DELETE_PROJECT_TRIGGER_ID.equals(triggerId)) {
			// Re-checks the store instead of clearing the flag, so it stays set while another job
			// for this trigger remains.
			deletingProject = existsJobForTrigger(triggerId);
		}
		listener.onJobUnassigned(triggerId);
	}

	/** Assign a scheduled job to this node. */
	public void assignJob(ScheduledJob job) {
		insertJob(job);
	}

	/** Remove a scheduled job from this node. */
	@Override
	public boolean removeJob(ScheduledJob scheduledJob) {
		return super.removeJob(scheduledJob);
	}
}
