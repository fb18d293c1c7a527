package com.melnevo.core.runtime.api.scheduling;

import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.core.spi.IMelnevoService;
import com.melnevo.core.spi.MelnevoServiceLoader;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Interface that can be used to communicate with the scheduler instance by
 * sending commands via an {@link IMessageBroker}.
 */
public interface ISchedulerCommunicator extends IMelnevoService {

	/**
	 * @return the implementation used at run time
	 */
	public static ISchedulerCommunicator getInstance() {
		// Fails unless exactly one implementation is registered with the service loader, so a
		// missing or duplicate registration surfaces here rather than at the first command.
		return MelnevoServiceLoader.loadExactlyOne(ISchedulerCommunicator.class);
	}

	/**
	 * Sends a message to the scheduler causing it to reload. Optionally, only
	 * reload the jobs of a specific project.
	 *
	 * @param onlyForProject
	 *            if this is not null, only jobs for the given project are
	 *            reloaded. Otherwise, a total reload is triggered.
	 */
	void sendReloadCommand(IMessageBroker messageBroker, @Nullable InternalProjectId onlyForProject);

	/**
	 * Tells the scheduler to start processing the given job that was just written
	 * to the wait queue on disk.
	 *
	 * @param projectInternalId
	 *            the internal ID of the project the job is submitted for
	 * @param jobName
	 *            the unique ID of the job that was scheduled
	 */
	void sendSetJobReadyCommand(IMessageBroker messageBroker, InternalProjectId projectInternalId,
								CommitDescriptor commit, String jobName);

	/**
	 * Schedules the given external job.
	 */
	public void scheduleExternalJob(IndexLayer layer, JobDescriptor externalTriggerJobDescriptor)
			throws StorageException;

	/**
	 * Variant of {@link #scheduleExternalJob(IndexLayer, JobDescriptor)} that
	 * performs additional checks using the passed
	 * {@link AnalysisProgressIndexBase}.
	 */
	public void scheduleExternalJob(AnalysisProgressIndexBase progressIndex, IMessageBroker messageBroker, JobDescriptor wrappedJob)
			throws StorageException;

	/**
	 * Schedule the trigger with a given name for the given project.
	 */
	void scheduleExternallyStartedTrigger(IndexLayer layer, InternalProjectId projectId,
										  String triggerName) throws StorageException;

	/**
	 * @see #scheduleExternallyStartedTrigger(IndexLayer, InternalProjectId, String)
	 */
	void scheduleExternallyStartedTrigger(IndexLayer layer, InternalProjectId projectId,
										  Class<? extends AnalysisStepBase> triggerClass) throws StorageException;

	/**
	 * Schedules a single instance of the given {@link MaintenanceTriggerBase}.
	 *
	 * @param triggerClass implementation or subclass of {@link MaintenanceTriggerBase}
	 * @param triggerName user-facing maintenance name
	 * @param indexLayer the index layer that the trigger operates on
	 */
	void scheduleMaintenanceTrigger(Class<? extends MaintenanceTriggerBase> triggerClass, String triggerName,
									IndexLayer indexLayer) throws StorageException;

	/**
	 * @see #scheduleMaintenanceTrigger(Class, String, IndexLayer)
	 */
	void scheduleMaintenanceTrigger(Class<? extends MaintenanceTriggerBase> triggerClass, String triggerName,
									String fallbackName, IndexLayer indexLayer) throws StorageException;

}
