/*
 * Hands scheduling requests to the scheduler in two ways: small commands (reload a project, mark a
 * job ready) are serialized and published on a message-broker channel, while external jobs and
 * periodically started triggers are appended to lists obtained from the project's analysis
 * progress index. The trigger and maintenance methods funnel into
 * scheduleExternallyStartedPeriodicTrigger or scheduleExternalJob, so both paths share the same
 * index-opening logic.
 */
package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides methods to communicate with the scheduler, e.g. to get it to load a new scheduling configuration.
 */
class SchedulerCommunicator implements ISchedulerCommunicator {

	/**
	 * Both command methods publish on this single channel through sendSchedulerCommand.
	 */
	public static final String COMMAND_CHANNEL = "scheduler-commands";

	public SchedulerCommunicator() {
	}

	@Override
	public void sendReloadCommand(IMessageBroker messageBroker, InternalProjectId projectId) {
		// The reload command carries only the project ID, with no commit or trigger.
		sendSchedulerCommand(messageBroker, new ISchedulerCommand.Reload(projectId));
	}

	@Override
	public void sendSetJobReadyCommand(
			IMessageBroker messageBroker,
			InternalProjectId projectId,
			CommitDescriptor commitDescriptor,
			TriggerId<?> triggerId
	) {
		sendSchedulerCommand(
				messageBroker,
				new ISchedulerCommand.JobReady(projectId, triggerId, commitDescriptor)
		);
	}

	/**
	 * The broker receives the command's serialized form rather than the object itself.
	 */
	private static void sendSchedulerCommand(IMessageBroker messageBroker, ISchedulerCommand command) {
		messageBroker.sendMessage(COMMAND_CHANNEL, command.serialize());
	}

	@Override
	public void scheduleExternalJob(IndexLayer indexLayer, JobDescriptor job) throws StorageException {
		// The progress index is opened for the job's own project, not for a separately passed ID,
		// before delegating to the overload that takes an already opened index and broker.
		AnalysisProgressIndexBase progressIndex = AnalysisProgressIndexBase.open(indexLayer,
				job.getInternalProjectId());
		IMessageBroker messageBroker = indexLayer.getMessageBroker();
		scheduleExternalJob(progressIndex, messageBroker, job);
	}

	@Override
	public void scheduleExternalJob(
			AnalysisProgressIndexBase progressIndex,
			IMessageBroker messageBroker,
			JobDescriptor job
	) throws StorageException {
		// The list is obtained anew on each call from the project ID and broker, and the job is
		// appended to it.
		progressIndex.createExternallyScheduledJobsList(job.getInternalProjectId(), messageBroker).add(job);
	}

	@Override
	public void scheduleExternallyStartedPeriodicTrigger(
			IndexLayer indexLayer,
			InternalProjectId projectId,
			TriggerId<?> triggerId,
			SchedulingReason schedulingReason
	) throws StorageException {
		AnalysisProgressIndexBase progressIndex = AnalysisProgressIndexBase.open(indexLayer, projectId);
		IMessageBroker messageBroker = indexLayer.getMessageBroker();
		// Trigger and reason are bundled so the scheduler can later see why the trigger was
		// started.
		ExternalTriggerSchedulingInfo info = new ExternalTriggerSchedulingInfo(triggerId, schedulingReason);
		progressIndex.createExternallyScheduledTriggersList(projectId, messageBroker).add(info);
	}

	@Override
	public void scheduleChangeSynchronizer(
			IndexLayer indexLayer,
			InternalProjectId projectId,
			TriggerId<? extends ChangeSynchronizerAnalysisStep> triggerId,
			SchedulingReason schedulingReason
	) throws StorageException {
		// Change-synchronizer triggers get no special handling and take the same path as any
		// externally started periodic trigger.
		scheduleExternallyStartedPeriodicTrigger(indexLayer, projectId, triggerId, schedulingReason);
	}

	@Override
	public void schedulePostBuildCompletenessAnalysisTriggers(
			IndexLayer indexLayer,
			InternalProjectId internalProjectId,
			SchedulingReason schedulingReason
	) throws StorageException {
		TriggerIndex triggerIndex = indexLayer.openProjectIndex(internalProjectId, TriggerIndex.class, null);
		List<TriggerId<? extends ChangeSynchronizerAnalysisStep>> postBuildCompletenessAnalysisTriggers = triggerIndex.getPostBuildCompletenessAnalysisTriggers();
		// Each trigger is scheduled separately with the same reason; an empty list schedules
		// nothing, and a StorageException stops the loop, leaving earlier triggers scheduled and
		// later ones not.
		for (TriggerId<? extends ChangeSynchronizerAnalysisStep> postBuildCompletenessAnalysisTrigger : postBuildCompletenessAnalysisTriggers) {
			scheduleExternallyStartedPeriodicTrigger(indexLayer, internalProjectId, postBuildCompletenessAnalysisTrigger,
					schedulingReason);
		}
	}

	@Override
	public void scheduleMaintenanceTrigger(
			TriggerId<? extends MaintenanceTriggerBase> triggerId,
			SchedulingReason schedulingReason,
			IndexLayer indexLayer
	) throws StorageException {
		// A null parameter is passed on to the builder's withParameter.
		scheduleMaintenanceTrigger(triggerId, null, schedulingReason, indexLayer);
	}

	@Override
	public void scheduleMaintenanceTrigger(
			TriggerId<? extends MaintenanceTriggerBase> triggerId,
			String parameter,
			SchedulingReason schedulingReason,
			IndexLayer indexLayer
	) throws StorageException {
		// The job targets the maintenance project, and the reason is stored as its toString text;
		// scheduleExternalJob then opens the progress index of that maintenance project.
		JobDescriptor job = JobDescriptor.forMaintenanceProject()
				.withTrigger(triggerId)
				.withSchedulingReason(schedulingReason.toString())
				.withParameter(parameter)
				.build();
		scheduleExternalJob(indexLayer, job);
	}
}
