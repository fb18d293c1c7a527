package com.melnevo.core.runtime.api.scheduling;

import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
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

/**
 * An interface for sending messages to the Scheduler's message broker, for reloading and scheduling purposes.
 * <p>
 * The actual implementation (behind {@link #getInstance()}) is loaded through core's {@link MelnevoServiceLoader}
 * system, so it can be swapped out, e.g. by a dummy implementation in tests.
 */
public interface ISchedulerCommunicator extends IMelnevoService {

    /**
     * Return the actual implementation to use of this service.
     */
    static ISchedulerCommunicator getInstance() {
        // Fails if zero or several implementations are registered, so tests must replace rather
        // than add one.
        return MelnevoServiceLoader.loadExactlyOne(ISchedulerCommunicator.class);
    }

    /**
     * Sends a message via the given broker to send a reload order to the scheduler.
     *
     * @param projectId the project to reload or <i>null</i> if all projects should be reloaded
     */
    void sendReloadCommand(IMessageBroker messageBroker, @Nullable InternalProjectId projectId);

    /**
     * Sends a command to notify Scheduler that a job has been externally finished.
     */
    void sendSetJobReadyCommand(IMessageBroker messageBroker, InternalProjectId projectId, CommitDescriptor commit,
            String descriptorTag);

    /**
     * Schedules an external jobDescriptor for a given tick index layer.
     *
     * @throws StorageException In the case of an I/O error when writing the message into the message archive
     */
    void scheduleExternalJob(IndexLayer indexLayer, JobDescriptor jobDescriptor) throws StorageException;

    /**
     * Schedules an external jobDescriptor via the given message broker, using the given
     * {@link AnalysisProgressIndexBase} for the job and step progress.
     *
     * @throws StorageException In the case of an I/O error when writing the message into the message archive
     */
    void scheduleExternalJob(
            AnalysisProgressIndexBase progressIndex,
            IMessageBroker messageBroker,
            JobDescriptor jobDescriptor
    ) throws StorageException;

    /**
     * Triggers an analysis by a periodically executed trigger that was started by an external source such as a webhook.
     */
    void scheduleExternallyStartedPeriodicTrigger(
            IndexLayer indexLayer,
            InternalProjectId projectId,
            String triggerName,
            SchedulingReason reason
    ) throws StorageException;

    /**
     * Triggers an analysis by a periodically executed trigger that was started by an external source such as a webhook.
     */
    void scheduleExternallyStartedPeriodicTrigger(
            IndexLayer indexLayer,
            InternalProjectId projectId,
            Class<? extends ChangeRetrieverAnalysisStep> analysisStepClass,
            String triggerName,
            SchedulingReason reason
    ) throws StorageException;

    /**
     * Triggers a maintenance operation
     */
    void scheduleMaintenanceTrigger(
            Class<? extends MaintenanceTriggerBase> triggerClass,
            SchedulingReason reason,
            IndexLayer indexLayer
    ) throws StorageException;

    /**
     * Triggers a maintenance operation of the given class, with the given name as the origin trigger name.
     */
    void scheduleMaintenanceTrigger(
            Class<? extends MaintenanceTriggerBase> triggerClass,
            String triggerName,
            SchedulingReason reason,
            IndexLayer indexLayer
    ) throws StorageException;

}
