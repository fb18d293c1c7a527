package com.melnevo.core.runtime.impl.worker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.cdi.ScopedSeContainer;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.CriticalSystemStateIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.license.LicenseManager;
import com.melnevo.core.log.worker.GlobalWorkerLogIndex;
import com.melnevo.core.log.worker.WorkerLogData;
import com.melnevo.core.runtime.impl.analysis.DeltaIndex;
import com.melnevo.core.runtime.impl.analysis.ETriggerExecutionResultState;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.VirtualStoreIndex;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.scheduling.CompletionData;
import com.melnevo.core.runtime.impl.scheduling.JobCompletionSupport;
import com.melnevo.core.runtime.impl.scheduling.JobSearchResult;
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
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.function.BiConsumer;
import java.util.stream.Collector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.lang.SilentAutoClosable;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The worker thread is responsible for the discovery of new projects, creating periodic jobs based on project
 * configurations and executing all jobs.
 */
public class WorkerThread extends ShutdownManagerAwareThread {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Priority which will be used by the worker. This priority is fixed.
	 */
	public static final int WORKER_PRIORITY = 4;

	/** Shall detailed performance data be captured at all? */
	public static final boolean LOG_PERFORMANCE_DETAILS = EFeatureToggle.ENABLE_LOG_PERFORMANCE_DETAILS.isEnabled();

	/** Shall detailed performance data for the scheduling loop be captured? */
	private static final boolean LOG_SCHEDULER_PERFORMANCE_DETAILS =
			LOG_PERFORMANCE_DETAILS && EFeatureToggle.ENABLE_LOG_SCHEDULER_PERFORMANCE_DETAILS.isEnabled();

	/** The maximum time to sleep if no jobs are found. */
	public static final Duration MAX_SLEEP_TIME = Duration.ofMillis(200);

	/** Phase name representing the execution of progress reporter updates from any extension. */
	private static final String PROGRESS_REPORTING_PHASE_NAME = "progress reporting";
	/** Phase name representing the project discovery. */
	private static final String PROJECT_DISCOVERY_PHASE_NAME = "project discovery";
	/** Phase name representing the generation of periodic jobs. */
	private static final String PERIODIC_JOB_SCHEDULING_PHASE_NAME = "periodic job scheduling";
	/** Phase name representing the search for new jobs. */
	private static final String JOB_SEARCH_PHASE_NAME = "job search";
	/** Phase name representing the check for dead connectors. */
	private static final String DEAD_CONNECTOR_CHECK_PHASE = "dead connector check";
	/** Phase name representing the propagation of job progress from the server to the client. */
	private static final String JOB_PROGRESS_UPDATE_PHASE_NAME = "job progress update";

	/**
	 * All phase names that hold administrative tasks that are usually not interesting when analyzing logs and excluded
	 * from some performance evaluations.
	 */
	private static final Set<String> ADMINISTRATIVE_PHASE_NAMES = Set.of(
			PROGRESS_REPORTING_PHASE_NAME,
			PROJECT_DISCOVERY_PHASE_NAME,
			PERIODIC_JOB_SCHEDULING_PHASE_NAME,
			JOB_SEARCH_PHASE_NAME,
			DEAD_CONNECTOR_CHECK_PHASE,
			JOB_PROGRESS_UPDATE_PHASE_NAME
	);

	/**
	 * Unique ID of this worker thread, used to distinguish different threads within the same deployed JVM.
	 */
	private final String workerId;

	/** The lane from which this worker takes its jobs. */
	private final EWorkerLane lane;

	/**
	 * Cluster-wide status tracker for monitoring worker activity. Tracks what tasks each worker is executing and shares
	 * this information across threads and JVM instances.
	 */
	private final WorkerClusterStatus clusterStatus;

	/**
	 * Status information of this worker thread tracked by the cluster-wide status tracker. Enables cross-thread
	 * visibility by incrementing reference counters visible across both threads and different JVM instances.
	 */
	private final WorkerClusterStatus.WorkerThreadStatus threadStatus;

	/**
	 * The durable index object used to generate IDs.
	 */
	private final DurableIdGenerator idGenerator;

	/** The instance configuration contains the general configuration of this instance. */
	private final InstanceConfiguration instanceConfiguration;

	/** Temporary directory for delta results and virtual store. */
	private TemporaryDirectory tempDirectory;

	/**
	 * Used to ensure no shutdown is concurrently in progress.
	 */
	private final ShutdownLock shutdownLock = ShutdownManager.getInstance().obtainShutdownLock();

	/**
	 * Delay in milliseconds of how long the thread should wait for analysis jobs to arrive before doing house-keeping
	 * tasks e.g. check for new projects or execute periodic jobs.
	 */
	private long sleepDelayMillis = 1;

	/** The index layer instance. */
	private final IndexLayer indexLayer;

	/** The delta index needed for the administrative jobs. */
	private final DeltaIndex deltaIndex;

	/** Used for accessing and storing virtual store data. */
	private final VirtualStoreIndex virtualStoreIndex;

	/** The project index. */
	private final ProjectIndex projectIndex;

	private final ILockProvider lockProvider;

	/**
	 * Contains persistence indices and caches for the scheduling logic (such as {@link ProjectSchedulingData}).
	 */
	private final SchedulingData schedulingData;

	/** Friend that takes care of profiling and logging. */
	private final WorkerThreadProfilingHelper profilingHelper;

	/**
	 * Service to manage wake-up signals from other threads of the cluster. Coordinates signaling between worker threads
	 * within the same JVM instance.
	 */
	private final WorkerWakeupService wakeupService;

	/**
	 * The license manager is used for checking the license. Jobs are only executed if a valid license is available.
	 */
	private final LicenseManager licenseManager = LicenseManager.getInstance();

	/** The CDI container scoped to this worker thread, used to dispatch CDI events during trigger execution. */
	private final ScopedSeContainer cdiContainer;

	/**
	 * Trigger executors may run tasks in parallel to speed up the processing of large subparts of code. This executor
	 * serves as the access point to create such parallelism. It does so by offering all the tasks to other workers and
	 * helping them with those tasks, until the whole task group is completed.
	 * <p>
	 * This prevents complete exclusion of other jobs during the execution of parallel tasks (e.g, during a trigger),
	 * so that other jobs are executed concurrently with the parallel branch of another trigger.
	 */
	private final IParallelTaskExecutor parallelTaskExecutor = new IParallelTaskExecutor() {
		// The reported parallelism is the trigger-thread limit plus this thread, but never more
		// than the workers in this lane. For example, a limit of 3 with 8 workers gives 4, and a
		// limit of 3 with 2 workers gives 2.
		@Override
		public OptionalInt maximumParallelism() {
			// Provide the actual number of threads available to effectively exploit parallelism:
			// Maximum number of threads handling trigger-only jobs (defined limit)
			// + This thread, which always executes one part of the parallel computation
			// limited by the number of workers in this lane
			return OptionalInt.of(Math.min(
					WorkerClusterStatus.MAX_TRIGGER_PARALLEL_THREADS + 1,
					clusterStatus.getLaneStatus(lane).getWorkerCount()
			));
		}

		@Override
		public <T, R> R executeInParallelAndCombine(Collection<Callable<T>> tasks, Collector<T, ?, R> collector)
				throws ExecutionException, InterruptedException {
			return executeInParallel(tasks, collector);
		}
	};

	/**
	 * Constructor.
	 *
	 * @param clusterStatus        Status information of all other threads across all JVM instances in this cluster.
	 *                             Mainly used to keep track of the threads in <i>neighbouring instances</i> of the same
	 *                             deployment.
	 */
	public WorkerThread(
			String workerId, EWorkerLane lane, WorkerClusterStatus clusterStatus,
			InstanceConfiguration instanceConfiguration,
			IndexLayer indexLayer, ILockProvider lockProvider, SchedulingData schedulingData,
			DurableIdGenerator idGenerator, WorkerWakeupService wakeupService, ScopedSeContainer cdiContainer)
			throws StorageException {
		// As a daemon thread, the worker does not keep the JVM alive.
		setDaemon(true);

		this.workerId = workerId;
		this.lane = lane;
		this.clusterStatus = clusterStatus;
		this.threadStatus = clusterStatus.createThreadStatus(workerId, lane);
		setName(threadStatus.getThreadName());
		this.instanceConfiguration = instanceConfiguration;

		this.indexLayer = indexLayer;
		deltaIndex = indexLayer.openGlobalIndex(DeltaIndex.class);
		virtualStoreIndex = indexLayer.openGlobalIndex(VirtualStoreIndex.class);
		projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);

		this.lockProvider = lockProvider;
		this.schedulingData = schedulingData;
		this.idGenerator = idGenerator;
		this.wakeupService = wakeupService;
		this.cdiContainer = cdiContainer;
		profilingHelper = new WorkerThreadProfilingHelper(workerId, threadStatus, indexLayer);

		setPriority(WORKER_PRIORITY);

		try {
			tempDirectory = FileSystemUtils.getTemporaryDirectoryDeletedOnShutdown(workerId);
		} catch (IOException e) {
			// Without a temporary directory, jobs cannot store delta results, so the whole
			// instance is shut down.
			LOGGER.fatal("Could not create temporary directory {}: {}", workerId, e.getMessage(), e);
			ShutdownManager.getInstance().shutdown();
		}

		registerMessageListener();
	}

	private void registerMessageListener() {
		indexLayer.getMessageBroker().registerListener(workerId, new IMessageListener() {
			@Override
			public void receive(String messageString) {
				Messages.WorkerThreadMessageBase message = deserializeMessageString(messageString);

				if (message != null) {
					handleMessage(message);
				}
			}

			private Messages.WorkerThreadMessageBase deserializeMessageString(String messageString) {
				try {
					return JsonUtils.deserializeFromJson(messageString, Messages.WorkerThreadMessageBase.class);
				} catch (JsonSerializationException e) {
					LOGGER.error("Could not deserialize message: {}", messageString);
					// A message that cannot be deserialized is logged and dropped. Returning null
					// makes the listener skip handling.
					return null;
				}
			}
		});
	}

	private void handleMessage(Messages.WorkerThreadMessageBase message) {
		// Cancel messages arrive on the message broker's listener thread. The project, task and
		// commit are compared under the threadStatus lock so a task that started in the meantime
		// is not cancelled by mistake.
		if (message instanceof Messages.CancelTriggerMessage cancelTriggerMessage) {
			// Synchronization for ThreadStatus is necessary here, since message listener is another thread.
			synchronized (threadStatus) {
				if (Objects.equals(cancelTriggerMessage.project, threadStatus.getProjectId()) &&
						Objects.equals(cancelTriggerMessage.taskName, threadStatus.getTaskName()) &&
						Objects.equals(cancelTriggerMessage.commit, threadStatus.getCommit())) {
					threadStatus.cancelTask(cancelTriggerMessage.interrupt);
				} else {
					LOGGER.info("Skipping cancellation of trigger {} as it is different from the current one ({}, " +
							"{}, {})", cancelTriggerMessage, threadStatus.getProjectId(), threadStatus.getTaskName(),
							threadStatus.getCommit());
				}
			}
			return;
		}
		// Message types other than CancelTriggerMessage fail loudly instead of being ignored.
		throw new UnsupportedOperationException("Unknown message: " + message);
	}

	@Override
	public void loop() {
		waitForValidLicense();

		// The signal token is taken before doing work, so a wake-up signal sent during the work is
		// not lost. awaitWork compares against this token.
		long signalToken = wakeupService.getSignalToken(lane);
		threadStatus.getOverallBusyTimer().beginBusyPhase();
		try {
			sleepDelayMillis = determineNewSleepDelay(performWork(), sleepDelayMillis);
		} catch (Throwable t) {
			// Any Throwable, including Errors, is caught so the loop keeps running. Out-of-memory
			// errors are first recorded as the critical system state.
			handleOutOfMemoryErrorIfApplicable(t);
			handleFatalError(t, JobDescriptor
					.forMaintenanceProject()
					.withPrivilegedTrigger(PrivilegedTriggerBase.class)
					.withSchedulingReason("perform work")
					.withRollbackRelevant(false)
					.withCancelable(false)
					.build());
		} finally {
			// Clear interrupt state on the main worker thread in case any parallel tasks were interrupted.
			Thread.interrupted();
		}
		threadStatus.getOverallBusyTimer().beginWaitingPhase();
		wakeupService.awaitWork(lane, signalToken, sleepDelayMillis);

		// Clear interrupt state on the main worker thread in case any parallel tasks were interrupted.
		Thread.interrupted();
	}

	private void handleOutOfMemoryErrorIfApplicable(Throwable t) {
		Throwable cause = t;
		// The cause chain is walked so an OutOfMemoryError wrapped inside another exception is
		// also recorded. Only the first one found is recorded.
		while (cause != null) {
			if (cause instanceof OutOfMemoryError) {
				try {
					indexLayer.openGlobalIndex(CriticalSystemStateIndex.class).setStatus(
							CriticalSystemStateIndex.CriticalSystemStatus.createOutOfMemoryStatus());
				} catch (StorageException storageException) {
					LOGGER.error("Error writing critical system state: {}", storageException.getMessage(),
							storageException);
				}
				break;
			}
			cause = cause.getCause();
		}
	}

	private void handleFatalError(Throwable t, JobDescriptor job) {
		String message = "Fatal error in worker thread: " + t.getMessage();
		LOGGER.error(message, t);
		logFatalErrorInWorkerLog(message, t, job);
	}

	/**
	 * Write error message to log for this worker. This is meant for fatal errors, such as OutOfMemoryErrors. In such
	 * cases, the {@link WorkerJobExecutor}'s logging support cannot be used, as the error may have completely
	 * overwhelmed the system.
	 */
	private void logFatalErrorInWorkerLog(String message, Throwable t, JobDescriptor job) {
		try {
			GlobalWorkerLogIndex workerLogIndex = indexLayer.openGlobalIndex(GlobalWorkerLogIndex.class);
			long time = System.currentTimeMillis();

			String messageWithStacktrace = message + "\n" + StringUtils.obtainStackTrace(t);
			LoggingEventTransport loggingEvent = new LoggingEventTransport(messageWithStacktrace, ELogLevel.FATAL, time,
					getName(), Collections.emptyMap());

			WorkerLogData workerLogData =
					WorkerLogData.create(workerId, time, job, Collections.singletonList(loggingEvent),
							Collections.emptyList(), ETriggerExecutionResultState.FAILED_BADLY);

			workerLogIndex.insertWorkerLog(workerLogData);
		} catch (StorageException e) {
			LOGGER.error("Error writing worker log: {}", e.getMessage(), e);
		}
	}

	/**
	 * Returns the new sleep delay to use for the scheduling loop.
	 */
	@VisibleForTesting
	protected long determineNewSleepDelay(boolean hadWork, long currentSleepDelay) {
		if (hadWork) {
			// Next loop should be done immediately as there might be more work to do
			return 0;
		}

		// Backoff when idle: the current delay is first raised to at least 5, then doubled, then
		// capped at MAX_SLEEP_TIME. Examples: 0 -> 10, 1 -> 10, 10 -> 20, 80 -> 160, 160 -> 200,
		// 200 -> 200. A single round with work resets it to 0.
		return Math.min(MAX_SLEEP_TIME.toMillis(), 2 * Math.max(5, currentSleepDelay));
	}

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
			var performedCheck = runDeadConnectorCheck();
			if (performedCheck) {
				hadWork = true;
			}
		}

		threadStatus.getSchedulingTimer().beginWaitingPhase();
		// First priority: continue supporting other workers we are supporting
		while (supportParallelExecutionOfOtherJob(false)) {
			hadWork = true;
		}
		threadStatus.getSchedulingTimer().beginBusyPhase();
		Optional<ScheduledJob> extractedJob = findNextJob();

		threadStatus.getSchedulingTimer().beginWaitingPhase();
		if (extractedJob.isPresent()) {
			ScheduledJob job = extractedJob.get();
			hadWork = true;
			// Other workers are signalled before and after the job runs, because the search may
			// have left or created more schedulable jobs.
			wakeupService.signalNewJobs();
			processJob(job);
			wakeupService.signalNewJobs();
		}

		// Forced single-task help is given only when this round found nothing else to do.
		if (!hadWork) {
			// After handling jobs, start supporting others only if others dont have any work available.
			hadWork = supportParallelExecutionOfOtherJob(true);
		}

		return hadWork;
	}

	private void runProjectDiscovery() {
		profilingHelper.startPhase(PROJECT_DISCOVERY_PHASE_NAME, null);

		try {
			new ProjectDiscoveryHelper(projectIndex, schedulingData, lockProvider).runProjectDiscovery();
		} catch (StorageException | TriggerCompilationException e) {
			profilingHelper.reportError(e);
		}

		profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);
	}

	private boolean runPeriodicJobScheduling() {
		Lock lock = clusterStatus.getPeriodicJobSchedulingLock();
		// Only one thread at a time schedules periodic jobs. Any other thread skips the step
		// instead of blocking on the lock.
		if (!lock.tryLock()) {
			return false;
		}

		try {
			List<Integer> periodicSchedulingTicks =
					schedulingData.getPeriodicSchedulingData().getPeriodicSchedulingTicks();
			for (int tick : periodicSchedulingTicks) {
				runPeriodicJobScheduling(tick);
			}
			// This counts as work only if at least one tick was processed.
			return !periodicSchedulingTicks.isEmpty();
		} finally {
			lock.unlock();
		}
	}

	private void runPeriodicJobScheduling(int tick) {
		profilingHelper.startPhase(PERIODIC_JOB_SCHEDULING_PHASE_NAME, null);

		schedulingData.runOnAllProjects(projectData -> projectData.runWithPeriodicJobSupport(periodicJobSupport -> {
			try {
				periodicJobSupport.schedulePeriodicJobs(tick, false);
			} catch (StorageException e) {
				// An error in one project is attributed to that project and does not stop
				// scheduling for the other projects.
				profilingHelper.setProjectId(resolveToPublicId(projectData.getInternalProjectId()));
				profilingHelper.reportError(e);
			}
		}));

		wakeupService.signalNewJobs();
		profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);
	}

	private PublicProjectId resolveToPublicId(InternalProjectId internalProjectId) {
		try {
			return indexLayer.resolveToPrimaryPublicProjectId(internalProjectId);
		} catch (StorageException e) {
			// If resolution fails, the internal id is used as a public id so that error reporting
			// still has a project label.
			return new PublicProjectId(internalProjectId.toString());
		}
	}

	private boolean runDeadConnectorCheck() {
		Lock lock = clusterStatus.getDeadConnectorCheckLock();
		// As with periodic scheduling, a contended lock means another thread runs the check, so
		// this thread skips it.
		if (!lock.tryLock()) {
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
			// The timestamp is updated even if some projects failed, so the check is not repeated
			// immediately.
			schedulingData.updateLastDeadConnectorCheckTimesteamp();

			return true;
		} finally {
			lock.unlock();
			profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);
		}
	}

	/**
	 * Tries to support another worker with a task execution.
	 *
	 * @return true if support was given, false otherwise.
	 */
	private boolean supportParallelExecutionOfOtherJob(boolean forceSingleExecution) {
		Optional<Pair<WorkerClusterStatus.WorkerThreadStatus, Runnable>> threadAndTask =
				clusterStatus.findWorkerInNeedOfExecutionSupport(lane, forceSingleExecution);

		if (threadAndTask.isEmpty()) {
			return false;
		}

		WorkerClusterStatus.WorkerThreadStatus supportedThread = threadAndTask.get().getFirst();
		Runnable task = threadAndTask.get().getSecond();
		runHelpTask(supportedThread, task, forceSingleExecution);
		return true;
	}

	private void runHelpTask(WorkerClusterStatus.WorkerThreadStatus supportedThread, Runnable task,
							 boolean forceSingleExecution) {
		// The supporting-worker counter is incremented before the task runs and decremented
		// afterwards. The decrement is not in a finally block, so an exception from the task
		// leaves the counter raised.
		supportedThread.getSupportingWorkers().incrementAndGet();
		threadStatus.setSupportedWorker(supportedThread.getWorkerId());

		// The current executor and the job must be present, otherwise this WorkerThread would not be searching for
		// workers to help.
		WorkerJobExecutor currentExecutor = supportedThread.getCurrentExecutor();
		CCSMAssert.isNotNull(currentExecutor, () -> "CurrentExecutor should never be 'null' here.");
		ScheduledJob scheduledJob = supportedThread.getScheduledJob();
		CCSMAssert.isNotNull(scheduledJob, () -> "ScheduledJob should never be 'null' here.");
		try (SilentAutoClosable ignoredCleanup = currentExecutor.registerParallelExecution(workerId, scheduledJob)) {
			task.run();
			// Forced single execution runs exactly one task. Otherwise this thread keeps helping
			// until the supported job's task group is finished.
			if (!forceSingleExecution) {
				// Only support the given worker if the worker was asked to provide support in order to be able to
				// continue the originally scheduled job. Otherwise, this could lead to workers being stuck in another
				// job.
				supportedThread.participateInTaskExecution();
			}
		}

		supportedThread.getSupportingWorkers().decrementAndGet();
		threadStatus.clear();
	}

	private Optional<ScheduledJob> findNextJob() {
		profilingHelper.startPhase(JOB_SEARCH_PHASE_NAME, null);

		// Determine schedulingFilter among all worker status objects
		ProjectSchedulingFilter filter;
		try {
			filter = schedulingData.getSchedulingFilter();
		} catch (StorageException e) {
			profilingHelper.reportError(e);
			return Optional.empty();
		}

		Set<ProjectSchedulingData> skippedProjects = new IdentityHashSet<>();
		ScheduledJob foundJob = null;

		// +1 to iterate at least once through all projects (by selecting mostOutdatedProject) and in case we
		// reset the remaining project list we need to iterate the _complete_ list again
		int maxAttempts = schedulingData.getProjectCount() + 1;
		for (int i = 0; i < maxAttempts && foundJob == null; ++i) {

			Optional<ProjectSchedulingData> projectSchedulingData =
					schedulingData.getNextProject(lane, filter, i == 0, skippedProjects);

			if (projectSchedulingData.isEmpty()) {
				// no further project available, stop search for more data
				break;
			} else {
				ProjectSchedulingData data = projectSchedulingData.get();
				Optional<JobSearchResult> searchResult = data.searchForJob(lane, error -> {
					profilingHelper.setProjectId(resolveToPublicId(data.getInternalProjectId()));
					profilingHelper.reportError(error);
				});
				if (searchResult.isEmpty()) {
					// Projects without a job are collected by identity so later attempts in the
					// same search can skip them.
					skippedProjects.add(data);
				} else {
					foundJob = searchResult.get().assignedJob();
				}
			}
		}

		profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);
		return Optional.ofNullable(foundJob);
	}

	/** Processes a single job. */
	private void processJob(ScheduledJob scheduledJob) {
		PublicProjectId publicProjectId = resolveToPublicId(scheduledJob.getProjectId());
		profilingHelper.startPhase("job execution", publicProjectId);

		threadStatus.startTask(
				publicProjectId,
				scheduledJob.getTriggerId().getName(),
				scheduledJob.getSchedulingCommitDescriptor(),
				scheduledJob.getJob().isCancelable()
		);
		try {
			processJobWithoutErrorHandling(scheduledJob);
		} catch (StorageException | TriggerCompilationException e) {
			profilingHelper.reportError(e);
		} finally {
			// A no-shutdown region entered during the job is always exited here, even when the job
			// failed.
			if (shutdownLock.isInNoShutdownRegion()) {
				shutdownLock.exitNoShutdownRegion();
			}

			// Job execution is never logged through the scheduler detail flag.
			profilingHelper.endPhase(false);
		}
	}

	/**
	 * This method executes a job and is called in {@link #processJob(ScheduledJob)}. Exceptions are caught and reported
	 * by {@link #processJob(ScheduledJob)}.
	 */
	private void processJobWithoutErrorHandling(ScheduledJob scheduledJob)
			throws StorageException, TriggerCompilationException {
		// The actual job is executed here
		JobExecutionResult executionResult = executeJob(scheduledJob);

		// Deleted projects drop their cached scheduling data, and completion handling is skipped.
		if (executionResult.isDeleted()) {
			schedulingData.invalidateProject(scheduledJob.getProjectId());
			return;
		}

		ProjectSchedulingData projectSchedulingData =
				schedulingData.getOrCreateProjectSchedulingData(scheduledJob.getProjectId());
		AtomicReference<CompletionData> completionDataReference = new AtomicReference<>();

		projectSchedulingData.runWithPeriodicJobSupport(periodicJobSupport -> {
			var jobCompletionSupport = new JobCompletionSupport(
					scheduledJob.getProjectId(),
					periodicJobSupport,
					indexLayer,
					projectSchedulingData.getProgressPublisher()
			);
			completionDataReference.set(jobCompletionSupport.completeJob(executionResult, t ->
					handleFatalError(t, scheduledJob.getJob())
			));
		});

		// completeJob is expected to run synchronously inside runWithPeriodicJobSupport. If it did
		// not, the reference would be null here and requireNonNull would throw.
		CompletionData completionData = Objects.requireNonNull(completionDataReference.get());
		projectSchedulingData.reportCompletedRevisions(completionData.completedRevisions());

		try {
			JobCompletionSupport.removeUnusedIds(deltaIndex, virtualStoreIndex, completionData.unusedIds());
		} catch (StorageException e) {
			handleFatalError(e, scheduledJob.getJob());
		}
	}

	/**
	 * Executes the given job.
	 */
	protected @VisibleForTesting JobExecutionResult executeJob(ScheduledJob scheduledJob)
			throws StorageException, TriggerCompilationException {
		@NonNull WorkerJobExecutor workerJobExecutor = getWorkerJobExecutor(scheduledJob);

		// The executor and job are published so other workers can find and support this job's
		// parallel tasks. They are reset afterwards even if execution throws.
		threadStatus.setCurrentExecutorAndJob(workerJobExecutor, scheduledJob);
		try {
			return workerJobExecutor.executeJob(scheduledJob);
		} finally {
			threadStatus.resetCurrentExecutorAndJob();
		}
	}

	private @NonNull WorkerJobExecutor getWorkerJobExecutor(ScheduledJob scheduledJob)
			throws StorageException, TriggerCompilationException {
		return new WorkerJobExecutor(
				workerId,
				instanceConfiguration,
				indexLayer,
				resolveToPublicId(scheduledJob.getProjectId()),
				deltaIndex,
				virtualStoreIndex,
				projectIndex,
				schedulingData.getOrCreateProjectSchedulingData(scheduledJob.getProjectId()).getTriggerCache(),
				lockProvider,
				tempDirectory,
				shutdownLock,
				idGenerator,
				parallelTaskExecutor,
				cdiContainer
		);
	}

	/**
	 * Given a set of tasks, executes all but the last one in a {@link FutureTask}, and offers the {@link FutureTask}s to
	 * other workers. Afterward, the last {@link FutureTask} is manually run and the method waits for the completion of
	 * all future tasks.
	 *
	 * @return The result of all elements of the input set, applied on the result collector.
	 * @throws ExecutionException if one or multiple of the tasks explode with an exception.
	 */
	private <R, T> R executeInParallel(Collection<Callable<T>> tasks, Collector<T, ?, R> collector)
			throws ExecutionException {
		// Zero or one task gains nothing from offering work to other workers. Those inputs run on
		// this thread, so an empty collection still yields the collector's finisher applied to an
		// empty container.
		if (tasks.size() <= 1) {
			return executeSequentially(tasks, collector);
		}

		List<FutureTask<T>> futures = tasks.stream().map(FutureTask::new).toList();
		// All tasks except the last are offered to other workers, and this thread runs the last
		// one itself. With 4 tasks, 3 are offered and 1 runs locally.
		List<FutureTask<T>> offeredTasks = futures.subList(0, futures.size() - 1);

		// first we only run one task in this worker, so we give others a head start to pick up work
		clusterStatus.offerParallelTasks(threadStatus, offeredTasks);
		wakeupService.signalTasksOffered(lane, offeredTasks.size());
		// The local task runs only after the offer and the wake-up signal. This gives waiting
		// workers a head start on the offered tasks.
		CollectionUtils.getLast(futures).run();
		// once we run out of work, ensure we still help with pending tasks:
		threadStatus.participateInTaskExecution();
		// only once other threads are done, we check if we missed their last offerings in the mean time, then we wait
		return waitForExecutionOfTasks(futures, collector);
	}

	/**
	 * Executes the given tasks sequentially and applies the results on the given collector. If any of the tasks fails
	 * with an exception, a ExecutionException is thrown that wraps any other exceptions, if needed.
	 */
	private static <R, T, A> R executeSequentially(Collection<Callable<T>> tasks, Collector<T, A, R> collector)
			throws ExecutionException {
		A resultContainer = collector.supplier().get();
		BiConsumer<A, T> accumulator = collector.accumulator();

		try {
			for (Callable<T> task : tasks) {
				// Any checked or runtime exception from a task aborts the remaining tasks and is
				// wrapped in an ExecutionException. This matches the contract of the parallel
				// path.
				accumulator.accept(resultContainer, task.call());
			}
			return collector.finisher().apply(resultContainer);
		} catch (ExecutionException e) {
			throw e;
		} catch (Exception e) {
			throw new ExecutionException(e);
		}
	}

	/**
	 * Waits for the execution of all {@link Future}s and returns their results, applied on the given collector. In
	 * case any of the futures terminate with any {@link Exception} subclass, no results are returned but the exception
	 * is thrown. If multiple of the futures completed exceptionally, a {@link ExecutionException} is thrown with
	 * suppressed exceptions representing all exceptions that occurred.
	 */
	private static <T, A, R> R waitForExecutionOfTasks(List<? extends Future<T>> futures,
													   Collector<T, A, R> collector)
			throws ExecutionException {
		List<Throwable> allExceptions = new ArrayList<>();
		A intermediate = collector.supplier().get();
		BiConsumer<A, T> accumulator = collector.accumulator();

		// Futures are drained in input order, so the accumulator sees results in task order no
		// matter which worker finished first. A failed future does not stop the loop, so every
		// task is awaited before any error is thrown.
		for (Future<T> future : futures) {
			try {
				accumulator.accept(intermediate, future.get());
			} catch (InterruptedException e) {
				// If we have an interruption, there may be pending tasks executed:
				allExceptions.add(e);
			} catch (ExecutionException e) {
				// The cause is unwrapped so the rethrown ExecutionException wraps the task's own
				// exception rather than a nested wrapper.
				if (e.getCause() != null) {
					allExceptions.add(e.getCause());
				} else {
					allExceptions.add(e);
				}
			}
		}

		// If any exception was collected, the partially accumulated results are discarded and
		// nothing is returned.
		reportAndThrow(allExceptions);

		return collector.finisher().apply(intermediate);
	}

	/**
	 * Throws all given exceptions, if any. In case only one exception was given, it is thrown. If more exceptions were
	 * given, all exceptions are logged and then thrown on a new {@link ExecutionException} that will be thrown instead.
	 */
	private static void reportAndThrow(List<Throwable> allExceptions) throws ExecutionException {
		// A single failure is rethrown as is when it is already an ExecutionException, which
		// avoids double wrapping. Several failures are combined into one exception with the
		// individual ones attached as suppressed.
		if (allExceptions.size() == 1) {
			Throwable throwable = allExceptions.getFirst();
			if (throwable instanceof ExecutionException executionException) {
				throw executionException;
			}
			throw new ExecutionException(throwable);
		} else if (!allExceptions.isEmpty()) {
			ExecutionException executionException = new ExecutionException(
					new RuntimeException("Encountered multiple exceptions during concurrent execution! See log for " +
							"details.")
			);
			allExceptions.forEach(exception -> {
				LOGGER.error(exception.getMessage(), exception);
				executionException.addSuppressed(exception);
			});
			throw executionException;
		}
	}

	/**
	 * Wait for a valid license. Called when no valid license is available.
	 */
	private void waitForValidLicense() {
		boolean loggedMissingLicense = false;
		// Jobs are never taken while the license is invalid. The check is repeated every 10
		// seconds and the error is logged only once per wait.
		while (!licenseManager.isLicenseValid()) {
			threadStatus.startTask(null, "Waiting for valid license", null, false);
			if (!loggedMissingLicense) {
				LOGGER.error("No valid license. No analyses will be executed anymore.");
				loggedMissingLicense = true;
			}
			ThreadUtils.sleep(Duration.ofSeconds(10).toMillis());
		}
	}

	/**
	 * Checks if the given phase name represents an administrative phase name
	 */
	public static boolean isAdministrativePhaseName(String phaseName) {
		return ADMINISTRATIVE_PHASE_NAMES.contains(phaseName);
	}

	public static class Messages {
		/**
		 * The concrete class name is written into the "type" property so messages deserialize to
		 * the right subclass.
		 */
		@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "type")
		private abstract static class WorkerThreadMessageBase {
			@Override
			public String toString() {
				// toString yields the JSON form, which the skip log message in handleMessage uses.
				return JsonUtils.serializeToJSON(this);
			}
		}

		public static final class CancelTriggerMessage extends WorkerThreadMessageBase {
			@JsonProperty
			private final PublicProjectId project;
			@JsonProperty
			private final String taskName;
			@JsonProperty
			private final @Nullable CommitDescriptor commit;
			@JsonProperty
			private final boolean interrupt;

			@JsonCreator
			public CancelTriggerMessage(@JsonProperty PublicProjectId project, @JsonProperty String taskName,
										@JsonProperty @Nullable CommitDescriptor commit,
										@JsonProperty boolean interrupt) {
				this.project = project;
				this.taskName = taskName;
				this.commit = commit;
				this.interrupt = interrupt;
			}
		}
	}

}
