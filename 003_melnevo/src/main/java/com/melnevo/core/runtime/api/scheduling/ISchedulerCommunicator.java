package com.melnevo.core.runtime.api.scheduling;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.core.spi.IMelnevoService;
import com.melnevo.core.spi.MelnevoServiceLoader;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/** Interface to control analysis jobs. */
public interface ISchedulerCommunicator extends IMelnevoService {
	/**
	 * Loads the single registered {@link ISchedulerCommunicator} service.
	 *
	 * @return the loaded instance.
	 */
	static ISchedulerCommunicator getInstance() {
		// Fails unless exactly one implementation is registered with the service loader.
		return MelnevoServiceLoader.loadExactlyOne(ISchedulerCommunicator.class);
	}

	/**
	 * Sends a reload command for the given project.
	 *
	 * @param messageBroker the message broker to send the command to
	 * @param projectId     the project id of the project that should be reloaded. If {@code null}, the project configuration
	 *                      is reloaded for all projects.
	 */
	void sendReloadCommand(IMessageBroker messageBroker, @Nullable InternalProjectId projectId);

	/**
	 * Marks the given job as ready to be scheduled.
	 *
	 * @param messageBroker the message broker to send the command to
	 * @param projectId     the project id the job is associated with.
	 * @param commit        the commit id the job is associated with.
	 * @param triggerId     the trigger id the job is associated with.
	 */
	void sendSetJobReadyCommand(IMessageBroker messageBroker, InternalProjectId projectId, CommitDescriptor commit,
								TriggerId<?> triggerId);

	/**
	 * Schedules an externally started job, by directly adding it to the index.
	 *
	 * @param indexLayer the index layer to add the job to
	 * @param job        the job to schedule
	 */
	void scheduleExternalJob(IndexLayer indexLayer, JobDescriptor job) throws StorageException;

	/**
	 * Schedules an externally started job, by directly adding it to the index and sending a command to the scheduler.
	 *
	 * @param messageBroker the message broker to send the command to
	 * @param job           the job to schedule
	 */
	void scheduleExternalJob(AnalysisProgressIndexBase progressIndex, IMessageBroker messageBroker, JobDescriptor job)
			throws StorageException;

	/**
	 * Schedules an externally started job of a periodic trigger.
	 * <p>
	 * Before the job is added, the timestamp of this trigger (for the given project) will be updated.
	 *
	 * @param indexLayer The index layer to add the job to
	 * @param projectId  The project this triggers a job for
	 * @param triggerId  The id of the trigger that should be triggered
	 */
	void scheduleExternallyStartedPeriodicTrigger(IndexLayer indexLayer, InternalProjectId projectId,
												  TriggerId<?> triggerId, SchedulingReason reason) throws StorageException;

	/**
	 * Schedules jobs to analyse the completeness of all build-analysers configured on the project.
	 *
	 * @param indexLayer The index layer to add the job to
	 * @param reason     The reason this is triggered
	 */
	void schedulePostBuildCompletenessAnalysisTriggers(IndexLayer indexLayer, InternalProjectId projectId,
													   SchedulingReason reason) throws StorageException;

	/**
	 * Schedules the job for a change synchronizer with the given parameters.
	 *
	 * @param indexLayer      Layer to schedule the job on
	 * @param projectId       Project identity
	 * @param triggerId       Trigger identity
	 * @param reason          The reason that triggers the synchronization
	 */
	void scheduleChangeSynchronizer(IndexLayer indexLayer, InternalProjectId projectId,
									TriggerId<? extends ChangeSynchronizerAnalysisStep> triggerId,
									SchedulingReason reason) throws StorageException;

	/**
	 * Schedules the given maintenance trigger to create a maintenance job that fulfills it.
	 */
	void scheduleMaintenanceTrigger(TriggerId<? extends MaintenanceTriggerBase> triggerId, SchedulingReason reason,
									IndexLayer indexLayer) throws StorageException;

	/**
	 * Schedules the given maintenance trigger with an additional details string used to display the job.
	 */
	void scheduleMaintenanceTrigger(TriggerId<? extends MaintenanceTriggerBase> triggerId, String detail,
									SchedulingReason reason, IndexLayer indexLayer) throws StorageException;
}
