package com.melnevo.core.runtime.impl.worker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.CriticalSystemStateIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.license.LicenseManager;
import com.melnevo.core.log.worker.GlobalWorkerLogIndex;
import com.melnevo.core.log.worker.WorkerLogData;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.DeltaIndex;
import com.melnevo.core.runtime.impl.analysis.ETriggerExecutionResult;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.VirtualStoreIndex;
import com.melnevo.core.runtime.impl.analysis.trigger.ETriggerType;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.scheduling.JobCompletionSupport;
import com.melnevo.core.runtime.impl.scheduling.ProjectDiscoveryHelper;
import com.melnevo.core.runtime.impl.scheduling.ProjectSchedulingData;
import com.melnevo.core.runtime.impl.scheduling.ProjectSchedulingFilter;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.core.runtime.impl.scheduling.SchedulingData;
import com.melnevo.core.shutdown.ShutdownLock;
import com.melnevo.core.shutdown.ShutdownManager;
import com.melnevo.core.shutdown.ShutdownManagerAwareThread;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.function.BiConsumer;
import java.util.stream.Collector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageListener;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.lang.SilentAutoClosable;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** Wraps the internal worker logic for a single worker thread in the cluster. */
public class WorkerThread extends ShutdownManagerAwareThread {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final int WORKER_PRIORITY = Thread.NORM_PRIORITY - 1;

	/** Whether to log performance measurements of the worker. */
	public static final boolean LOG_PERFORMANCE_DETAILS = EFeatureToggle.ENABLE_LOG_PERFORMANCE_DETAILS.isEnabled();

	/**
	 * Whether to record performance measurements of the scheduling measurements (project discovery and job search)
	 * individually.
	 */
	private static final boolean LOG_SCHEDULER_PERFORMANCE_DETAILS =
			LOG_PERFORMANCE_DETAILS && EFeatureToggle.ENABLE_LOG_SCHEDULER_PERFORMANCE_DETAILS.isEnabled();

	/** Maximum number of milliseconds to sleep. */
	private static final int MAX_SLEEP_TIME_MILLIS = 200;

	/** Profiling measurement for job execution progress reporting. */
	private static final String PROGRESS_REPORTING_PHASE_NAME = "progress reporting";

	/** Profiling measurement for scheduling of projects discovered. */
	private static final String PROJECT_DISCOVERY_PHASE_NAME = "project discovery";

	/** Profiling measurement for scheduling of periodic jobs. */
	private static final String PERIODIC_JOB_SCHEDULING_PHASE_NAME = "periodic job scheduling";

	/** Profiling measurement for searching the next job. */
	private static final String JOB_SEARCH_PHASE_NAME = "job search";

	/** Profiling measurement for dead connector check. */
	private static final String DEAD_CONNECTOR_CHECK_PHASE = "dead connector check";

	/** Profiling measurement for job execution progress updating. */
	private static final String JOB_PROGRESS_UPDATE_PHASE_NAME = "job progress update";

	/** Phase names that are attributed to administrative work. */
	private static final Set<String> ADMINISTRATIVE_PHASE_NAMES = Set.of(PROGRESS_REPORTING_PHASE_NAME,
			PROJECT_DISCOVERY_PHASE_NAME, PERIODIC_JOB_SCHEDULING_PHASE_NAME, JOB_SEARCH_PHASE_NAME,
			DEAD_CONNECTOR_CHECK_PHASE, JOB_PROGRESS_UPDATE_PHASE_NAME);

	/** The ID of the worker. */
	private final String workerId;

	/** Meta-information about the state and tasks of this worker. */
	private final WorkerClusterStatus clusterStatus;

	/** Meta-information about the state and tasks of this worker thread. */
	private final WorkerClusterStatus.WorkerThreadStatus threadStatus;

	/** The DurableIdGenerator. */
	private final DurableIdGenerator idGenerator;

	/** Instance configuration of the shell as passed to the analyze action. */
	private final InstanceConfiguration instanceConfiguration;

	/** Directory for temporary files. Deleted on shutdown. */
	private TemporaryDirectory tempDirectory;

	/**
	 * Whether it's allowed to interrupt the worker thread. If it is allowed, the thread is currently waiting on the
	 * next execution.
	 */
	private boolean mayBeInterrupted = false;

	/** Lock to prevent server from dying while in analysis. */
	private final ShutdownLock shutdownLock = ShutdownManager.getInstance().obtainShutdownLock();

	/**
	 * The adaptive sleep delay in milliseconds. This controls how often we attempt to wake up for checking new jobs.
	 */
	private long sleepDelayMillis = 1L;

	/** The index layer. */
	private final IndexLayer indexLayer;

	/** The worker index providing the scheduling filter. */
	private final WorkerIndex workerIndex;

	/** The delta index. */
	private final DeltaIndex deltaIndex;

	/** The virtual store index. */
	private final VirtualStoreIndex virtualStoreIndex;

	/** Access to the index used to track the projects. */
	private final ProjectIndex projectIndex;

	/** The lock provider. */
	private final ILockProvider lockProvider;

	/** In-memory index providing access to scheduling data. */
	private final SchedulingData schedulingData;

	/** Worker thread profiling */
	private final WorkerThreadProfilingHelper profilingHelper;

	/** Runnable that is executed to wake up the workers after new jobs may have become available. */
	private final Runnable workerWakeupAction;

	/**
	 * @param workerId
	 *            The ID of the worker.
	 * @param clusterStatus
	 *            Meta-information about the state and tasks of this worker.
	 * @param instanceConfiguration
	 *            Instance configuration of the shell as passed to the analyze action.
	 * @param indexLayer
	 *            The index layer.
	 * @param lockProvider
	 *            The lock provider.
	 * @param schedulingData
	 *            Provides access scheduling-related persistent and in-memory data.
	 * @param idGenerator
	 *            The DurableIdGenerator.
	 * @param workerWakeupAction
	 *            Runnable that is executed to wake up the workers after new jobs may have become available.
	 */
	public WorkerThread(String workerId, WorkerClusterStatus clusterStatus,
	                    InstanceConfiguration instanceConfiguration, IndexLayer indexLayer, ILockProvider lockProvider,
	                    SchedulingData schedulingData, DurableIdGenerator idGenerator, Runnable workerWakeupAction)
			throws StorageException {
		this.setName("Melnevo Worker " + workerId);
		this.setDaemon(true);

		this.workerId = workerId;
		this.clusterStatus = clusterStatus;
		this.threadStatus = clusterStatus.createThreadStatus(workerId);
		this.instanceConfiguration = instanceConfiguration;
		this.indexLayer = indexLayer;
		this.workerIndex = indexLayer.openGlobalIndex(WorkerIndex.class);
		this.deltaIndex = indexLayer.openGlobalIndex(DeltaIndex.class);
		this.virtualStoreIndex = indexLayer.openGlobalIndex(VirtualStoreIndex.class);
		this.projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		this.lockProvider = lockProvider;
		this.schedulingData = schedulingData;
		this.idGenerator = idGenerator;
		this.workerWakeupAction = workerWakeupAction;
		this.profilingHelper = new WorkerThreadProfilingHelper(workerId, threadStatus, indexLayer);

		this.setPriority(WORKER_PRIORITY);
		try {
			// If the temporary directory cannot be created, the whole server shuts down.
			// tempDirectory then stays null.
			this.tempDirectory = FileSystemUtils.getTemporaryDirectoryDeletedOnShutdown(workerId);
		} catch (IOException e) {
			LOGGER.fatal("Could not create temporary directory {}: {}", workerId, e.getMessage(), e);
			ShutdownManager.getInstance().shutdown();
		}
		registerMessageListener();
	}

	/** Starts listening for messages from other workers. */
	private void registerMessageListener() {
		indexLayer.getMessageBroker().registerListener(workerId, new IMessageListener() {
			@Override
			public void receive(String messageString) {
				Messages.WorkerThreadMessageBase message = deserializeMessageString(messageString);
				if (message != null) {
					handleMessage(message);
				}
			}

			/** Deserializes a received message. */
			private static Messages.WorkerThreadMessageBase deserializeMessageString(String messageString) {
				try {
					return JsonUtils
							.deserializeFromJson(messageString, Messages.WorkerThreadMessageBase.class);
				} catch (JsonSerializationException e) {
					// A message that cannot be parsed is logged and dropped, so a malformed
					// message never reaches handleMessage.
					LOGGER.error("Could not deserialize message: {}", messageString);
					return null;
				}
			}
		});
	}

	/** Handles a received message. */
	private void handleMessage(Messages.WorkerThreadMessageBase message) {
		if (message instanceof Messages.CancelTriggerMessage cancelTriggerMessage) {
			synchronized (threadStatus) {
				// This check and cancelTask run under the threadStatus monitor. A cancel only
				// applies when project, task name and commit all match the running task, so a late
				// message never cancels a newer task. A null commit matches only a null running
				// commit.
				if (Objects.equals(cancelTriggerMessage.project, threadStatus.getProjectId()) &&
						Objects.equals(cancelTriggerMessage.taskName, threadStatus.getTaskName()) &&
						Objects.equals(cancelTriggerMessage.commit, threadStatus.getCommit())) {
					threadStatus.cancelTask(cancelTriggerMessage.interrupt);
				} else {
					LOGGER.info("Skipping cancellation of trigger {} as it is different from the current one ({}, {}, {})",
							cancelTriggerMessage, threadStatus.getProjectId(), threadStatus.getTaskName(),
							threadStatus.getCommit());
				}
			}
		} else {
			// Only CancelTriggerMessage is handled. Any other type deserialized from the broker is
			// rejected here.
			throw new UnsupportedOperationException("Unknown message: " + message);
		}
	}

	@Override
	public void loop() {
		if (!waitForValidLicense()) {
			return;
		}

		threadStatus.getOverallBusyTimer().beginBusyPhase();
		try {
			// A round with work returns delay 0, so the next job search follows at once. Any
			// Throwable, OutOfMemoryError included, is caught so the worker loop survives, and the
			// finally block clears interrupts raised during a job, such as a cancel with
			// interrupt.
			sleepDelayMillis = determineNewSleepDelay(performWork(), sleepDelayMillis);
		} catch (Throwable t) {
			handleOutOfMemoryErrorIfApplicable(t);
			handleFatalError(t);
		} finally {
			// Clear interrupt that might have occurred while running the job.
			Thread.interrupted();
		}

		threadStatus.getOverallBusyTimer().beginWaitingPhase();

		// Interrupting is only allowed while sleeping, so this section has to be kept very short!
		synchronized (this) {
			mayBeInterrupted = true;
		}
		ThreadUtils.sleep(sleepDelayMillis);
		synchronized (this) {
			mayBeInterrupted = false;
		}

		// Clear interrupt that might have occurred while sleeping
		Thread.interrupted();
	}

	private void handleOutOfMemoryErrorIfApplicable(Throwable t) {
		// The OutOfMemoryError can be in the cause so start unpacking them
		Throwable current = t;
		// The cause chain is walked because the OutOfMemoryError may be wrapped. Only the first
		// one found is recorded.
		while (current != null) {
			if (current instanceof OutOfMemoryError) {
				// Only the critical system status is recorded for an out of memory error
				try {
					CriticalSystemStateIndex criticalSystemStateIndex = indexLayer.openGlobalIndex(CriticalSystemStateIndex.class);
					criticalSystemStateIndex
							.setStatus(CriticalSystemStateIndex.CriticalSystemStatus
									.createOutOfMemoryStatus());
				} catch (StorageException storageException) {
					LOGGER.error("Error writing critical system state: {}", storageException.getMessage(),
							storageException);
				}
				return;
			}
			current = current.getCause();
		}
	}

	/**
	 * Handling for fatal exceptions in the worker thread. Logs the error and persists it as an event in the worker
	 * log.
	 */
	private void handleFatalError(Throwable t) {
		String message = "Fatal error in worker thread: " + t.getMessage();
		LOGGER.error(message, t);
		logFatalErrorInWorkerLog(message, t);
	}

	/** Logs errors to the worker log. */
	private void logFatalErrorInWorkerLog(String message, Throwable t) {
		try {
			GlobalWorkerLogIndex workerLogIndex = indexLayer.openGlobalIndex(GlobalWorkerLogIndex.class);
			long time = System.currentTimeMillis();
			LoggingEventTransport loggingEvent =
					new LoggingEventTransport(message + "\n" + StringUtils.obtainStackTrace(t), ELogLevel.FATAL,
							time);
			// The fatal-error entry goes under the maintenance project with a privileged job
			// descriptor, since the failure may not belong to any project's job.
			CommitDescriptor commit = CommitDescriptor.createUnbranchedDescriptor(1);
			JobDescriptor job =
					new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
							SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID, ETriggerType.PRIVILEGED,
							getClass().getName(), null, false, "perform work", false);
			WorkerLogData workerLogData = WorkerLogData
					.create(workerId, time, job, job.getInternalProjectId(), commit,
							Collections.singletonList(loggingEvent), Collections.emptyList(),
							ETriggerExecutionResult.FAILED_BADLY);
			workerLogIndex.insertWorkerLog(workerLogData);
		} catch (StorageException e) {
			LOGGER.error("Error writing worker log: {}", e.getMessage(), e);
		}
	}

	/**
	 * Determines the milliseconds to wait for the next run of the thread. Adjusts the sleep delay so that it grows
	 * exponentially over time up to the maximum sleep time.
	 */
	@VisibleForTesting
	protected long determineNewSleepDelay(boolean hadWork, long currentSleepDelay) {
		if (hadWork) {
			// If we found work, continue without sleeping to minimize latency.
			return 0;
		}

		// Increase wait time for the next thread cycle, so that we don't wake up that frequently
		// when no work comes in for a while.
		return Math.min(MAX_SLEEP_TIME_MILLIS, 2 * Math.max(5, currentSleepDelay));
	}

	/** Interrupts the thread if it is not currently doing work. */
	public void interruptIfPossible() {
		synchronized (this) {
			if (mayBeInterrupted) {
				this.interrupt();
			}
		}
	}

	/**
	 * Performs any scheduling and/or job execution duties.
	 *
	 * @return Whether there was any work to do.
	 */
	private boolean performWork() {
		boolean hadWork = false;
		threadStatus.getSchedulingTimer().beginBusyPhase();

		if (schedulingData.isProjectDiscoveryNeeded()) {
			runProjectDiscovery();
			hadWork = true;
		}
		if (runPeriodicJobScheduling()) {
			hadWork = true;
		}
		if (schedulingData.isDeadConnectorCheckNeeded()) {
			if (runDeadConnectorCheck()) {
				hadWork = true;
			}
		}

		threadStatus.getSchedulingTimer().beginWaitingPhase();
		// Loop until all parallel work is done.
		while (supportParallelExecutionOfOtherJob(false)) {
			hadWork = true;
		}
		threadStatus.getSchedulingTimer().beginBusyPhase();

		Optional<ScheduledJob> extractedJob = findNextJob();

		threadStatus.getSchedulingTimer().beginWaitingPhase();

		// process new job or wait for one
		if (extractedJob.isPresent()) {
			ScheduledJob job = extractedJob.get();
			hadWork = true;
			boolean deleted = processJob(job);
			// A job that was not deleted may have produced follow-up jobs, so the wake-up action
			// runs. A deleted job instead invalidates its project's scheduling data.
			if (!deleted) {
				// Wake up the workers so that new jobs are picked up as soon as possible.
				workerWakeupAction.run();
			}
		}

		// wait for parallel work assigned from other workers.
		if (!hadWork) {
			// This helps at most one offered task per round, and only when this thread found
			// nothing else to do.
			hadWork = supportParallelExecutionOfOtherJob(true);
		}

		return hadWork;
	}

	/**
	 * Notifies projects are added, removed and re-activated. Also check for configuration changes.
	 */
	private void runProjectDiscovery() {
		profilingHelper.startPhase(PROJECT_DISCOVERY_PHASE_NAME, null);
		try {
			new ProjectDiscoveryHelper(projectIndex, schedulingData, lockProvider).runProjectDiscovery();
		} catch (StorageException | TriggerCompilationException e) {
			profilingHelper.reportError(e);
		}
		profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);
	}

	/**
	 * Schedules the periodic jobs for all pending ticks.
	 *
	 * @return whether any scheduling was done.
	 */
	private boolean runPeriodicJobScheduling() {
		Lock lock = clusterStatus.getPeriodicJobSchedulingLock();
		// tryLock lets only one thread of this worker schedule periodic jobs at a time. Other
		// threads skip it instead of blocking, and report no work from it.
		if (!lock.tryLock()) {
			// nothing to do to prevent overlapping of scheduling times
			return false;
		}
		try {
			boolean hadWork = false;
			for (int tick : schedulingData.getPeriodicSchedulingData().getPeriodicSchedulingTicks()) {
				runPeriodicJobScheduling(tick);
				hadWork = true;
			}
			return hadWork;
		} finally {
			lock.unlock();
		}
	}

	/** Schedules the periodic jobs of all projects for the given tick. */
	private void runPeriodicJobScheduling(int tick) {
		profilingHelper.startPhase(PERIODIC_JOB_SCHEDULING_PHASE_NAME, null);
		schedulingData.runOnAllProjects(
				projectData -> projectData.runWithPeriodicJobSupport(periodicJobSupport -> {
					try {
						periodicJobSupport.schedulePeriodicJobs(tick, false);
					} catch (StorageException e) {
						profilingHelper.setProjectId(resolveToPublicId(projectData.getInternalProjectId()));
						profilingHelper.reportError(e);
					}
				}));
		workerWakeupAction.run();
		profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);
	}

	/** Resolves the ID of a project without throwing an exception. */
	private PublicProjectId resolveToPublicId(InternalProjectId internalProjectId) {
		try {
			return indexLayer.resolveToPrimaryPublicProjectId(internalProjectId);
		} catch (StorageException e) {
			// If the lookup fails, the internal ID string is used instead, so error reporting
			// itself never throws.
			return new PublicProjectId(internalProjectId.toString());
		}
	}

	/**
	 * Checks for dead connectors.
	 *
	 * @return {@code true} if any actual work was being done.
	 */
	private boolean runDeadConnectorCheck() {
		Lock lock = clusterStatus.getDeadConnectorCheckLock();
		// As with periodic scheduling, a thread that loses the tryLock skips the check rather than
		// waiting, and reports no work.
		if (!lock.tryLock()) {
			// nothing to do to prevent overlapping of scheduling times
			return false;
		}

		try {
			profilingHelper.startPhase(DEAD_CONNECTOR_CHECK_PHASE, null);
			schedulingData.runOnAllProjects(projectData -> {
				try {
					projectData.runDeadConnectorCheck();
				} catch (StorageException e) {
					profilingHelper.setProjectId(resolveToPublicId(projectData.getInternalProjectId()));
					profilingHelper.reportError(e);
				}
			});
			schedulingData.updateLastDeadConnectorCheckTimesteamp();

			return true;
		} finally {
			lock.unlock();
			profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);
		}
	}

	/**
	 * Executes any outstanding parallel tasks from other workers.
	 *
	 * @param forceSingleExecution
	 *            whether to return after finishing a single task execution, even if more work is available.
	 * @return whether any was found & executed.
	 */
	private boolean supportParallelExecutionOfOtherJob(boolean forceSingleExecution) {
		Optional<Pair<WorkerClusterStatus.WorkerThreadStatus, Runnable>> threadAndTask =
				clusterStatus.findWorkerInNeedOfExecutionSupport(forceSingleExecution);

		if (threadAndTask.isEmpty()) {
			return false;
		}

		WorkerClusterStatus.WorkerThreadStatus supportedThread = threadAndTask.get().getFirst();
		// The supporter count is raised before the task runs and lowered afterwards. On the normal
		// path the supported thread sees helpers while its tasks are still in flight.
		supportedThread.getSupportingWorkers().incrementAndGet();
		threadStatus.setSupportedWorker(supportedThread.getWorkerId());

		WorkerJobExecutor currentExecutor = supportedThread.getCurrentExecutor();
		CCSMAssert.isNotNull(currentExecutor, () -> "CurrentExecutor should never be 'null' here.");
		ScheduledJob scheduledJob = supportedThread.getScheduledJob();
		CCSMAssert.isNotNull(scheduledJob, () -> "ScheduledJob should never be 'null' here.");

		// Closing the registration ends this worker's attachment to the other job's executor. With
		// forceSingleExecution false, the helper keeps draining that thread's remaining tasks.
		try (SilentAutoClosable ignoredCleanup = currentExecutor.registerParallelExecution(workerId, scheduledJob)) {
			// execute one parallel task
			threadAndTask.get().getSecond().run();
			if (!forceSingleExecution) {
				// continue to execute any other tasks of that same thread
				supportedThread.participateInTaskExecution();
			}
		}

		supportedThread.getSupportingWorkers().decrementAndGet();

		threadStatus.clear();

		return true;
	}

	/**
	 * Finds the next job for execution.
	 *
	 * @return A {@link ScheduledJob} that had been added to the project for execution, or an empty optional if none
	 * was found.
	 */
	private Optional<ScheduledJob> findNextJob() {
		profilingHelper.startPhase(JOB_SEARCH_PHASE_NAME, null);
		final ProjectSchedulingFilter filter;
		try {
			filter = workerIndex.getSchedulingFilterAccess().get();
		} catch (StorageException e) {
			profilingHelper.reportError(e);
			return Optional.empty();
		}

		// This is a one-element array because the lambda below cannot assign a local variable.
		final ScheduledJob[] foundJob = new ScheduledJob[1];

		// loop through projects to ensure fair scheduling
		final int maxAttempts = schedulingData.getProjectCount() + 1;
		for (int i = 0; i < maxAttempts && foundJob[0] == null; i++) {
			Optional<ProjectSchedulingData> projectSchedulingData =
					schedulingData.getNextUnlockedProject(filter, i == 0);

			projectSchedulingData.ifPresent(data -> data.runWithSchedulingHelper(schedulingHelper -> {
				try {
					schedulingHelper.extractAndAssignNextAssignableJob().ifPresent(job -> foundJob[0] = job);
				} catch (StorageException | TriggerCompilationException e) {
					profilingHelper.setProjectId(resolveToPublicId(schedulingHelper.getInternalProjectId()));
					profilingHelper.reportError(e);
				}
			}));
		}

		profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);

		return Optional.ofNullable(foundJob[0]);
	}

	/**
	 * Process a newly acquired job.
	 *
	 * @return whether the job was deleted during execution and we need to reset scheduling data.
	 */
	private boolean processJob(ScheduledJob scheduledJob) {
		PublicProjectId publicProjectId = resolveToPublicId(scheduledJob.getProjectId());
		profilingHelper.startPhase("job execution", publicProjectId);

		threadStatus.startTask(publicProjectId, scheduledJob.getTriggerName(), scheduledJob.getSchedulingCommit(),
				scheduledJob.getJob().isCancelable());

		try {
			return processJobWithoutErrorHandling(scheduledJob);
		} catch (StorageException | TriggerCompilationException e) {
			profilingHelper.reportError(e);
			return false;
		} finally {
			// Job execution may leave the thread inside the no-shutdown region. It is released
			// here on every path, so shutdown is never blocked by a failed job.
			if (shutdownLock.isInNoShutdownRegion()) {
				shutdownLock.exitNoShutdownRegion();
			}
			profilingHelper.endPhase(false);
		}
	}

	/**
	 * Process a newly acquired job and persist the results.
	 *
	 * @return whether the job was deleted during execution and we need to reset scheduling data.
	 */
	private boolean processJobWithoutErrorHandling(ScheduledJob scheduledJob)
			throws StorageException, TriggerCompilationException {
		JobExecutionResult executionResult = executeJob(scheduledJob);
		if (executionResult.isDeleted()) {
			schedulingData.invalidateProject(scheduledJob.getProjectId());
			return true;
		} else {
			ProjectSchedulingData projectSchedulingData =
					schedulingData.getOrCreateProjectSchedulingData(scheduledJob.getProjectId());
			projectSchedulingData.runWithPeriodicJobSupport(periodicJobSupport -> {
				try {
					boolean projectDeleted = new JobCompletionSupport(scheduledJob.getProjectId(), deltaIndex,
							virtualStoreIndex, periodicJobSupport, indexLayer,
							projectSchedulingData.getProgressPublisher())
							.completeJob(scheduledJob, executionResult, this::handleFatalError);
					if (projectDeleted) {
						schedulingData.invalidateProject(scheduledJob.getProjectId());
					}
				} catch (StorageException | TriggerCompilationException e) {
					// This exception means the original job cannot be persisted & finished
					LOGGER.error("Critical error while persisting results for job {}: {}", scheduledJob.getJob(),
							e.getMessage(), e);
				}
			});
			return false;
		}
	}

	/** Executes a job and returns the {@link JobExecutionResult}. */
	@VisibleForTesting
	protected JobExecutionResult executeJob(ScheduledJob scheduledJob)
			throws StorageException, TriggerCompilationException {
		WorkerJobExecutor workerJobExecutor = new WorkerJobExecutor(
				workerId, instanceConfiguration, indexLayer, resolveToPublicId(scheduledJob.getProjectId()),
				deltaIndex, virtualStoreIndex, projectIndex,
				schedulingData.getOrCreateProjectSchedulingData(scheduledJob.getProjectId()).getTriggerCache(),
				lockProvider, tempDirectory, shutdownLock, idGenerator, new IParallelTaskExecutor() {
			/** Maximum parallelism is bounded by the number of workers. */
			@Override
			public OptionalInt maximumParallelism() {
				// cap the parallelism at MAX_TRIGGER_PARALLEL_THREADS + 1, but never above the number of workers
				return OptionalInt.of(Math.min(WorkerClusterStatus.MAX_TRIGGER_PARALLEL_THREADS + 1,
						clusterStatus.getWorkerCount()));
			}

			@Override
			public <T, R> R executeInParallelAndCombine(Collection<Callable<T>> tasks, Collector<T, ?, R> collector)
					throws ExecutionException, InterruptedException {
				return WorkerThread.this.executeInParallel(tasks, collector);
			}
		});
		// The executor and job are published so supporting workers can find them. They are reset
		// in finally, so a stale executor is never offered for support.
		threadStatus.setCurrentExecutorAndJob(workerJobExecutor, scheduledJob);
		try {
			return workerJobExecutor.executeJob(scheduledJob);
		} finally {
			threadStatus.resetCurrentExecutorAndJob();
		}
	}

	/**
	 * Executes parallel tasks and reports back their results.
	 *
	 * @return the accumulated result.
	 */
	private <R, T> R executeInParallel(Collection<Callable<T>> tasks, Collector<T, ?, R> collector)
			throws ExecutionException {
		// With zero or one task there is nothing to share with other workers. Zero tasks yields
		// the finisher applied to an empty container.
		if (tasks.size() <= 1) {
			return executeSequentially(tasks, collector);
		}

		List<FutureTask<T>> futures = tasks.stream().map(FutureTask::new).toList();

		// offer tasks (except for the last one) to other workers
		threadStatus.offerParallelTasks(futures.subList(0, futures.size() - 1));

		// run the last task ourselves directly
		CollectionUtils.getLast(futures).run();

		// then, execute any remaining offered tasks ourselves
		threadStatus.participateInTaskExecution();

		return waitForExecutionOfTasks(futures, collector);
	}

	/** Executes the tasks one after the other in the current thread and aggregates the result. */
	private static <R, T, A> R executeSequentially(Collection<Callable<T>> tasks, Collector<T, A, R> collector)
			throws ExecutionException {
		var resultContainer = collector.supplier().get();
		var accumulator = collector.accumulator();
		try {
			for (var task : tasks) {
				accumulator.accept(resultContainer, task.call());
			}
			return collector.finisher().apply(resultContainer);
		} catch (ExecutionException e) {
			throw e;
		} catch (Exception e) {
			// Checked exceptions from a task are wrapped in ExecutionException, matching the
			// parallel path. An ExecutionException is passed on without another layer of wrapping.
			throw new ExecutionException(e);
		}
	}

	/**
	 * Waits for all tasks to be finished and returns combined result.
	 *
	 * @throws ExecutionException
	 *             if there was an exception during task execution.
	 */
	private static <T, A, R> R waitForExecutionOfTasks(List<? extends Future<T>> futures,
													   Collector<T, A, R> collector) throws ExecutionException {
		List<Throwable> allExceptions = new ArrayList<>();

		// wait for all tasks even if there's an exception
		A intermediate = collector.supplier().get();
		var accumulator = collector.accumulator();
		// Every future is awaited even after one fails, so no task is still running when this
		// returns. Failures are gathered and raised together after the loop. Results are
		// accumulated in list order, which is the original task order, not the completion order.
		for (Future<T> future : futures) {
			try {
				accumulator.accept(intermediate, future.get());
			} catch (InterruptedException e) {
				allExceptions.add(e);
			} catch (ExecutionException e) {
				if (e.getCause() != null) {
					allExceptions.add(e.getCause());
				} else {
					allExceptions.add(e);
				}
			}
		}

		// report the collected exceptions, if any
		reportAndThrow(allExceptions);

		return collector.finisher().apply(intermediate);
	}

	private static void reportAndThrow(List<Throwable> allExceptions) throws ExecutionException {
		// A single failure is rethrown as is, or wrapped in ExecutionException. Several failures
		// are each logged here, because only one exception can be thrown and the rest would be
		// lost. An empty list returns normally.
		if (allExceptions.size() == 1) {
			Throwable throwable = allExceptions.get(0);
			if (throwable instanceof ExecutionException executionException) {
				throw executionException;
			}
			throw new ExecutionException(throwable);
		}
		if (!allExceptions.isEmpty()) {
			// we cannot throw multiple exceptions but we don't want to lose them. We therefor have no
			// choice but to report them here.
			allExceptions.forEach(exception -> LOGGER.error(exception.getMessage(), exception));
			throw new ExecutionException(
					new RuntimeException("Encountered multiple exceptions during concurrent execution! See " +
							"log for details."));
		}
	}

	/**
	 * Waits until a valid license is available. Returns false if the worker was interrupted (as stopping the cluster
	 * does) while waiting, so that it does no work without a license.
	 */
	private boolean waitForValidLicense() {
		boolean loggedMissingLicense = false;
		LicenseManager licenseManager = LicenseManager.getInstance();
		// This blocks until a non-expired license exists, checking every 10 seconds. The error is
		// logged only once per wait.
		while (licenseManager.getLicense() == null || licenseManager.getLicense().getExpired()) {
			threadStatus.startTask(null, "Waiting for valid license", null, false);
			if (!loggedMissingLicense) {
				LOGGER.error("No valid license. No analyses will be executed anymore.");
				loggedMissingLicense = true;
			}
			ThreadUtils.sleep(Duration.ofSeconds(10).toMillis());
			if (Thread.interrupted()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if the given phase name is attributed to administrative work, e.g. phases like "progress reporting" or
	 * "periodic job scheduling".
	 */
	public static boolean isAdministrativePhaseName(String phaseName) {
		return ADMINISTRATIVE_PHASE_NAMES.contains(phaseName);
	}

	/** Contains DTOs for sending messages from one worker thread to another */
	public static class Messages {

		@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "type")
		private static abstract class WorkerThreadMessageBase {
			@Override
			public String toString() {
				return JsonUtils.serializeToJSON(this);
			}
		}

		public static final class CancelTriggerMessage extends WorkerThreadMessageBase {

			/** The project ID. */
			@JsonProperty("project")
			private final PublicProjectId project;

			/** The name of the analysis task. */
			@JsonProperty("taskName")
			private final String taskName;

			/**
			 * The commit to cancel.
			 * 
			 * This is used to ensure that the trigger is only cancelled if it is the same as the one that is currently
			 * running.
			 */
			@Nullable
			@JsonProperty("commit")
			private final CommitDescriptor commit;

			/** Whether to interrupt the thread if it is currently running the trigger. */
			@JsonProperty("interrupt")
			private final boolean interrupt;

			@JsonCreator
			public CancelTriggerMessage(@JsonProperty("project") PublicProjectId project,
			                            @JsonProperty("taskName") String taskName,
			                            @JsonProperty("commit") @Nullable CommitDescriptor commit,
			                            @JsonProperty("interrupt") boolean interrupt) {
				this.project = project;
				this.taskName = taskName;
				this.commit = commit;
				this.interrupt = interrupt;
			}
		}
	}
}
