/*
 * Sends scheduler commands as colon-joined text messages on a broker channel, parses such messages
 * back into a command and its typed parameter, and queues externally scheduled jobs and triggers
 * in a project's analysis progress index. Senders build "COMMAND[:trigger:commit][:projectId]"
 * strings that parseSchedulerCommand later splits at the same separator. The scheduling overloads
 * funnel into opening the progress index for a project and adding to its set of externally
 * scheduled jobs or triggers.
 */
package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ESchedulerCommand;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.enums.EnumUtils;

class SchedulerCommunicator implements ISchedulerCommunicator {
    /**
     * Joins message fields when sending and splits them when parsing, so no field may contain it
     * without shifting the field count the parsers check.
     */
    private static final String SEPARATOR = ":";

    /** Handle scheduler commands like reload ({@link ESchedulerCommand}). */
    public static final String COMMAND_CHANNEL = "scheduler-commands";

    public SchedulerCommunicator() {
    }

    @Override
    public void sendReloadCommand(IMessageBroker messageBroker, InternalProjectId projectId) {
        // Gives "RELOAD:<projectId>", or plain "RELOAD" for a null project, which
        // parseReloadCommandParameter turns into a null parameter.
        sendSchedulerCommand(messageBroker, projectId, ESchedulerCommand.RELOAD.name());
    }

    @Override
    public void sendSetJobReadyCommand(IMessageBroker messageBroker, InternalProjectId projectId,
                                       CommitDescriptor commitDescriptor, String triggerName) {
        // Field order is trigger then commit, with the project appended last, e.g.
        // "SET_JOB_READY:T:<commit>:<projectId>", read back at indices 1, 2 and 3.
        sendSchedulerCommand(messageBroker, projectId,
                ESchedulerCommand.SET_JOB_READY.name() + SEPARATOR + triggerName + SEPARATOR + commitDescriptor);
    }

    private static void sendSchedulerCommand(IMessageBroker messageBroker, InternalProjectId projectId,
                                             String message) {
        // The project ID, when present, is always the final field.
        if (projectId != null) {
            message += SEPARATOR + projectId;
        }
        messageBroker.sendMessage(COMMAND_CHANNEL, message);
    }

    @Override
    public void scheduleExternalJob(IndexLayer indexLayer, JobDescriptor job) throws StorageException {
        // Opens the progress index for the job's own project and hands off to the overload below.
        AnalysisProgressIndexBase progressIndex = AnalysisProgressIndexBase.open(indexLayer,
                job.getInternalProjectId());
        IMessageBroker messageBroker = indexLayer.getMessageBroker();
        scheduleExternalJob(progressIndex, messageBroker, job);
    }

    @Override
    public void scheduleExternalJob(AnalysisProgressIndexBase progressIndex, IMessageBroker messageBroker,
                                    JobDescriptor job) throws StorageException {
        // The set is created for the job's project with the given broker, and the job is added to
        // it.
        progressIndex.createExternallyScheduledJobsSet(job.getInternalProjectId(), messageBroker).add(job);
    }

    @Override
    public void scheduleExternallyStartedTrigger(IndexLayer indexLayer, InternalProjectId projectId,
                                                 String triggerName)
            throws StorageException {
        AnalysisProgressIndexBase progressIndex = AnalysisProgressIndexBase.open(indexLayer, projectId);
        IMessageBroker messageBroker = indexLayer.getMessageBroker();
        progressIndex.createExternallyScheduledTriggersSet(projectId, messageBroker).add(triggerName);

    }

    @Override
    public void scheduleExternallyStartedTrigger(IndexLayer indexLayer, InternalProjectId projectId,
                                                 Class<? extends AnalysisStepBase> triggerClass)
            throws StorageException {
        // Reduces the class to its simple trigger name so both overloads add entries of the same
        // form.
        scheduleExternallyStartedTrigger(indexLayer, projectId, TriggerBuilder.getSimpleTriggerName(triggerClass));
    }

    @Override
    public void scheduleMaintenanceTrigger(Class<? extends MaintenanceTriggerBase> triggerClass,
                                           String schedulingReason, IndexLayer indexLayer)
            throws StorageException {
        // A null parameter is passed on to the job descriptor unchanged.
        scheduleMaintenanceTrigger(triggerClass, null, schedulingReason, indexLayer);
    }

    @Override
    public void scheduleMaintenanceTrigger(Class<? extends MaintenanceTriggerBase> triggerClass, String parameter,
                                           String schedulingReason, IndexLayer indexLayer)
            throws StorageException {
        // Maintenance jobs are filed under the fixed maintenance project IDs rather than a real
        // project, so they land in that project's externally scheduled jobs set.
        JobDescriptor job = new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
                SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID, triggerClass, null, parameter, schedulingReason);
        scheduleExternalJob(indexLayer, job);
    }

    public static Pair<ESchedulerCommand, @Nullable Object> parseSchedulerCommand(String rawMessage) {
        // String.split treats the separator as a regex and drops trailing empty strings, so a
        // message ending in ":" yields fewer parts.
        var parts = rawMessage.split(SEPARATOR);
        var command = EnumUtils.valueOf(ESchedulerCommand.class, parts[0]);
        // An unknown command name fails here, before the switch.
        CCSMAssert.isNotNull(command, "Invalid scheduler command " + parts[0]);
        Object o = switch (command) {
            case RELOAD -> parseReloadCommandParameter(parts);
            case SET_JOB_READY -> parseSetJobReadyParameters(parts);
        };
        return Pair.createPair(command, o);
    }

    private static @Nullable String parseReloadCommandParameter(String[] parts) {
        // Only a message with exactly two parts yields a project ID; any other count returns null.
        if (parts.length == 2) {
            return parts[1];
        }
        return null;
    }

    private static SchedulingData.SetJobReadyParameters parseSetJobReadyParameters(String[] parts) {
        int numExpectedArguments = 4;
        // Requires four parts, so a SET_JOB_READY message sent with a null project ID has three
        // parts and fails this check.
        CCSMAssert.isTrue(parts.length == numExpectedArguments,
                () -> String.format("Expected only %s parts, but received [%s].", numExpectedArguments + 1,
                        String.join(", ", parts)));
        return new SchedulingData.SetJobReadyParameters(new InternalProjectId(parts[3]),
                CommitDescriptor.fromStringRepresentation(parts[2]), parts[1]);
    }

}
