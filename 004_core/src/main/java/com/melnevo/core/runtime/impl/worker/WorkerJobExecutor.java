/*
 * Runs one scheduled analysis or privileged job on the calling worker thread and reports a
 * JobExecutionResult back to the scheduler. executeJob wraps the index layer with profiling and
 * interrupt-aware decorators and tags the thread's log4j context. It clears the temp directory,
 * then dispatches by trigger type to an analysis or privileged trigger executor. Afterwards it
 * writes parse, interaction, critical-event and worker logs, and stores output deltas for
 * successful runs. Steps run one at a time through withAnalysisStep, and threads that register
 * through registerParallelExecution are awaited before a step ends. Performance data is written in
 * a finally block.
 */
package com.melnevo.core.runtime.impl.worker;

import com.melnevo.core.analysis.IDeltaTranslatingIndex;
import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.IAnalysisStep;
import com.melnevo.core.analysis.trigger.RollbackRequestedCommitDescriptor;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.interaction.GlobalInteractionLogIndex;
import com.melnevo.core.log.interaction.ProjectInteractionLogIndex;
import com.melnevo.core.log.interaction.ShortInteractionLog;
import com.melnevo.core.log.parse.EParseLogOrigin;
import com.melnevo.core.log.parse.ParseLogEntry;
import com.melnevo.core.log.parse.ParseLogIndex;
import com.melnevo.core.log.worker.GlobalCriticalEventWorkerLogIndex;
import com.melnevo.core.log.worker.GlobalWorkerLogDigestIndex;
import com.melnevo.core.log.worker.GlobalWorkerLogIndex;
import com.melnevo.core.log.worker.ProjectCriticalEventWorkerLogIndex;
import com.melnevo.core.log.worker.ProjectWorkerLogDigestIndex;
import com.melnevo.core.log.worker.ProjectWorkerLogIndex;
import com.melnevo.core.log.worker.ShortCriticalEventWorkerLog;
import com.melnevo.core.log.worker.WorkerLogData;
import com.melnevo.core.log.worker.WorkerLogDigestIndexBase;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.runtime.api.performance.PerformanceDetailEntry;
import com.melnevo.core.runtime.api.performance.PerformanceIndexBase;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.DeltaIndex;
import com.melnevo.core.runtime.impl.analysis.ETriggerExecutionResult;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.VirtualStoreIndex;
import com.melnevo.core.runtime.impl.analysis.trigger.AnalysisTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.EPostTriggerSchedulerAction;
import com.melnevo.core.runtime.impl.analysis.trigger.ETriggerType;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.performance.IThreadMemoryMonitor;
import com.melnevo.core.runtime.impl.performance.SectionProfilingMonitor;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.core.runtime.impl.rollback.RollbackTrigger;
import com.melnevo.core.runtime.impl.scheduling.AssignedJobs;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.core.runtime.impl.scheduling.TriggerCache;
import com.melnevo.core.shutdown.ShutdownLock;

import eu.galriro.check.framework.shallowparser.util.ParseLogMessage;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Phaser;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LogEvent;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.IStorageKeyTranslatingIndex;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler;
import org.solmerio.engine.persistence.store.profiler.StorageProfiler;
import org.solmerio.engine.persistence.store.util.InterruptAwareStorageSystemProviderDecorator;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.lang.SilentAutoClosable;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Execution logic for a single job. Executes a single job, handling storage profiling, logging and cleanup of the
 * temporary directory.
 */
public class WorkerJobExecutor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Keys this executor puts into the log4j ThreadContext; prepareLoggingEnvironment sets all
	 * four, and its returned closable removes them again together with the "context" key.
	 */
	private static final String THREAD_CONTEXT_JOB_FIELD = "job";
	private static final String THREAD_CONTEXT_TRIGGER_FIELD = "trigger";
	private static final String THREAD_CONTEXT_PROJECT_ID_FIELD = "project";
	private static final String THREAD_CONTEXT_COMMIT_FIELD = "commit";

	/** Default acceptable duration of a single job (15 minutes). */
	private static final int DEFAULT_ACCEPTABLE_JOBS_DURATION_MS = 15 * 60 * 1000;

	/**
	 * Read once at class initialisation; the default is 15 * 60 * 1000 = 900000 ms. The property
	 * value is parsed as an int, so a non-numeric value makes Integer.parseInt throw and class
	 * initialisation fail.
	 */
	private static final long MAX_JOBS_DURATION = Integer
			.parseInt(System.getProperty("com.melnevo.worker.max-job-duration",
					Integer.toString(DEFAULT_ACCEPTABLE_JOBS_DURATION_MS)));

	private final String workerId;
	private final InstanceConfiguration instanceConfiguration;
	private final IndexLayer indexLayer;
	private final PublicProjectId publicProjectId;
	private final DeltaIndex deltaIndex;

	private final VirtualStoreIndex virtualStoreIndex;
	private final ProjectIndex projectIndex;

	private final TriggerCache triggerCache;
	private final ILockProvider lockProvider;
	private final TemporaryDirectory tempDirectory;
	private final ShutdownLock shutdownLock;
	private final DurableIdGenerator idGenerator;
	private final IParallelTaskExecutor parallelTaskExecutor;

	/** Tracks recorded performance data from worker step threads forked by a job. */
	private final List<PerformanceDetailEntry.WorkerPerformanceData> supportingThreadPerformance = Collections
			.synchronizedList(new ArrayList<>());

	/**
	 * Tracks active parallel step executions for this job, allows awaiting their conclusion before further steps can be
	 * executed.
	 */
	private final Phaser parallelExecutions = new Phaser(1);

	/** All log events that were logged by worker step threads forked by a job. */
	private final List<LogEvent> additionalLogEvents = Collections.synchronizedList(new ArrayList<>());

	/** The analysis step that is currently executed, or null if there is none. */
	private final AtomicReference<IAnalysisStep> currentlyExecutedStep = new AtomicReference<>();

	/** Constructor. */
	public WorkerJobExecutor(String workerId, InstanceConfiguration instanceConfiguration, IndexLayer indexLayer,
							 PublicProjectId publicProjectId, DeltaIndex deltaIndex, VirtualStoreIndex virtualStoreIndex,
							 ProjectIndex projectIndex, TriggerCache triggerCache, ILockProvider lockProvider,
							 TemporaryDirectory tempDirectory, ShutdownLock shutdownLock, DurableIdGenerator idGenerator,
							 IParallelTaskExecutor parallelTaskExecutor) {
		this.workerId = workerId;
		this.instanceConfiguration = instanceConfiguration;
		this.indexLayer = indexLayer;
		this.publicProjectId = publicProjectId;
		this.deltaIndex = deltaIndex;
		this.virtualStoreIndex = virtualStoreIndex;
		this.projectIndex = projectIndex;
		this.triggerCache = triggerCache;
		this.lockProvider = lockProvider;
		this.tempDirectory = tempDirectory;
		this.shutdownLock = shutdownLock;
		this.idGenerator = idGenerator;
		this.parallelTaskExecutor = parallelTaskExecutor;
	}

	/** Executes the given job. */
	public JobExecutionResult executeJob(ScheduledJob scheduledJob) throws StorageException {
		// The profiler is kept as a local so that its call counts and timings can be read in the
		// finally block after the decorated layer has been used.
		StorageProfiler storageProfiler = createStorageProfiler();
		// Each job gets its own decorated view of the shared index layer, so the profiler counts
		// only this job's storage calls; the undecorated field is still used for log and
		// performance writes.
		IndexLayer usedIndexLayer = indexLayer.decorate(new MultiThreadedReadsStorageSystemProviderDecorator())
				.decorate(storageProfiler).decorate(new InterruptAwareStorageSystemProviderDecorator());
		// Memory is tracked per thread id; logPerformanceData later reads the peak for the same
		// thread id.
		IThreadMemoryMonitor.MEMORY_MONITOR.startRecording(Thread.currentThread().getId());
		SectionProfilingMonitor profilingMonitor = new SectionProfilingMonitor();

		// This stays RUN_SUCCESSFULLY unless a Throwable escapes, so the performance data is
		// tagged FAILED_BADLY only for that case, not for reschedules or rollbacks reported by the
		// trigger.
		ETriggerExecutionResult executionResult = ETriggerExecutionResult.RUN_SUCCESSFULLY;
		// Try-with-resources removes the ThreadContext keys only after the finally block below, so
		// the performance logging still runs with the job's context.
		try (SilentAutoClosable ignored = prepareLoggingEnvironment(scheduledJob,
				publicProjectId)) {
			long startTime = System.currentTimeMillis();
			try {
				// If the temp directory cannot be recreated or emptied, the trigger is not run at
				// all and the scheduler is asked to reschedule the job.
				if (!prepareAndClear(tempDirectory, scheduledJob.getJob())) {
					return new JobExecutionResult(JobExecutionResult.EJobResult.RESCHEDULE_REQUESTED);
				}

				return executeTrigger(scheduledJob, startTime, usedIndexLayer, profilingMonitor);
			} catch (Throwable t) {
				executionResult = ETriggerExecutionResult.FAILED_BADLY;
				LOGGER.fatal("Had a serious error during trigger execution: {}", t.getMessage(), t);
				LOGGER.fatal("This might indicate inconsistencies between the scheduler and the worker.");
				LOGGER.fatal(buildRunningJobsMessage(scheduledJob, usedIndexLayer));
				logFatalException(scheduledJob.getJob(), startTime, t);
				return new JobExecutionResult(JobExecutionResult.EJobResult.COMPLETED_WITH_UNRECOVERABLE_ERROR);
			} finally {
				// A StorageException while storing performance data is only logged, so it cannot
				// replace the result already chosen by the return statements above.
				try {
					logPerformanceData(scheduledJob.getJob(), startTime, storageProfiler, profilingMonitor,
							executionResult);
				} catch (StorageException e) {
					LOGGER.error("Failed to store performance data", e);
				}
			}
		}
	}

	/**
	 * Builds a message string containing all jobs that are currently running in the project of the provided
	 * scheduledJob. Highlights the provided job in the returned string.
	 */
	private String buildRunningJobsMessage(ScheduledJob scheduledJob, IndexLayer indexLayer) throws StorageException {
		// The progress index is opened through the layer passed in, while the project id below is
		// resolved through the field of the same name, because the parameter shadows it and needs
		// the explicit this.
		AssignedJobs assignedJobs = new AssignedJobs(
				AnalysisProgressIndexBase.open(indexLayer, scheduledJob.getProjectId()));

		StringBuilder errorMessage = new StringBuilder(
				"Jobs currently running in project '" + this.indexLayer
						.resolveToPrimaryPublicProjectId(scheduledJob.getProjectId()) + "' (" + scheduledJob
						.getProjectId() + "):\n");
		// Each running job goes on its own tab-indented line, and the job equal to the given one
		// is prefixed with "[FAILING JOB] ".
		for (ScheduledJob job : assignedJobs.getAllJobs()) {
			errorMessage.append("\t");
			if (job.equals(scheduledJob)) {
				errorMessage.append("[FAILING JOB] ");
			}
			errorMessage.append(job).append("\n");
		}
		return errorMessage.toString();
	}

	/** Executes the given trigger. */
	private JobExecutionResult executeTrigger(ScheduledJob scheduledJob, long startTime, IndexLayer usedIndexLayer,
											  IProfilingMonitor profilingMonitor)
			throws SolmeRioException, TriggerCompilationException, IOException {
		try {
			LOGGER.info("Starting job at {}", startTime);

			// The switch expression has no default branch, so it must cover every trigger type;
			// both branches run the trigger fully before returning the executor, whose state is
			// then read.
			ITriggerExecutor executor = switch (scheduledJob.getJob().getTriggerType()) {
				case BLOCK -> executeBlockBasedTrigger(scheduledJob, usedIndexLayer, profilingMonitor);
				case PRIVILEGED -> executePrivilegedTrigger(scheduledJob, usedIndexLayer, profilingMonitor);
			};

			return buildJobExecutionResult(scheduledJob, startTime, executor);
		} finally {
			// The finish time is logged even when trigger execution throws.
			LOGGER.info("Finished job at {}", System.currentTimeMillis());
		}
	}

	/**
	 * Executes block based trigger as analysis job.
	 */
	private WorkerAnalysisTriggerExecutor executeBlockBasedTrigger(ScheduledJob scheduledJob, IndexLayer indexLayer,
																   IProfilingMonitor profilingMonitor)
			throws SolmeRioException, TriggerCompilationException, IOException {

		// An empty result from the cache means the job names a trigger that cannot be found, which
		// fails the job with a SolmeRioException.
		ITrigger trigger = triggerCache.findTrigger(scheduledJob.getJob())
				.orElseThrow(() -> new SolmeRioException("Job references invalid trigger: "
						+ scheduledJob.getTriggerName()));
		// Block-based jobs must reference an AnalysisTrigger; any other trigger class fails the
		// checked cast.
		AnalysisTrigger analysisTrigger = CCSMAssert.checkedCast(trigger, AnalysisTrigger.class);

		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(scheduledJob.getProjectId());

		WorkerAnalysisTriggerExecutor executor = new WorkerAnalysisTriggerExecutor(scheduledJob,
				analysisTrigger.getDescription(), tempDirectory.getPath(), deltaIndex, virtualStoreIndex,
				idGenerator, projectStorageSystem, parallelTaskExecutor, lockProvider);
		executor.setProfilingMonitor(profilingMonitor);

		// Cross-project locking support is built for the job's project from the project index and
		// the shared lock provider.
		ICrossProjectLockSupport crossProjectLockSupport = ICrossProjectLockSupport
				.createForProject(scheduledJob.getProjectId(), projectIndex, lockProvider);
		// withAnalysisStep is passed as the step callback, so the executor marks each step here
		// and waits for its parallel tasks when the step's closable is closed.
		executor.execute(triggerCache, projectStorageSystem, indexLayer
						.openGlobalStorageSystem(), crossProjectLockSupport,
				this::withAnalysisStep);

		return executor;
	}

	/**
	 * Executes a privileged trigger as task job.
	 */
	private PrivilegedTriggerExecutor executePrivilegedTrigger(ScheduledJob scheduledJob, IndexLayer indexLayer,
															   IProfilingMonitor profilingMonitor)
			throws TriggerCompilationException, StorageException, IOException {
		PrivilegedTriggerExecutor executor = new PrivilegedTriggerExecutor(scheduledJob, indexLayer, lockProvider,
				instanceConfiguration, tempDirectory.getPath(), parallelTaskExecutor, profilingMonitor);

		executor.execute(this::withAnalysisStep);
		return executor;
	}

	/**
	 * Creates a storage profiler instance. See {@link WorkerThread#LOG_PERFORMANCE_DETAILS} for more information.
	 */
	private static @NonNull StorageProfiler createStorageProfiler() {
		// The same flag decides in logPerformanceData whether the profiler is cast to
		// DetailedStorageProfiler, so both places must test the same condition.
		if (WorkerThread.LOG_PERFORMANCE_DETAILS) {
			return new DetailedStorageProfiler(false);
		}
		return new StorageProfiler();
	}

	/**
	 * Sets up the logging environment for the given job.
	 *
	 */
	private static SilentAutoClosable prepareLoggingEnvironment(ScheduledJob scheduledJob, PublicProjectId publicProjectId) {
		// The job field combines the public project id, trigger name and scheduling commit in the
		// form "<project>/<trigger> (@<commit>)".
		ThreadContext.put(THREAD_CONTEXT_JOB_FIELD, "%s/%s (@%s)".formatted(publicProjectId,
				scheduledJob.getTriggerName(), scheduledJob.getSchedulingCommit()));
		ThreadContext.put(THREAD_CONTEXT_TRIGGER_FIELD, scheduledJob.getTriggerName());
		ThreadContext.put(THREAD_CONTEXT_PROJECT_ID_FIELD, scheduledJob.getProjectId().toString());
		// String.valueOf turns a null scheduling commit into the text "null", so it cannot make
		// put fail.
		ThreadContext.put(THREAD_CONTEXT_COMMIT_FIELD, String.valueOf(scheduledJob.getSchedulingCommit()));
		// The returned closable also removes "context", which is set separately through
		// setAdditionalLog4jContext, so that value does not outlive the job on this thread.
		return () -> {
			ThreadContext.remove("context");
			ThreadContext.remove(THREAD_CONTEXT_COMMIT_FIELD);
			ThreadContext.remove(THREAD_CONTEXT_PROJECT_ID_FIELD);
			ThreadContext.remove(THREAD_CONTEXT_TRIGGER_FIELD);
			ThreadContext.remove(THREAD_CONTEXT_JOB_FIELD);
		};
	}

	/** Allows setting additional information for log4j2 context. */
	public static void setAdditionalLog4jContext(String contextInformation) {
		// ThreadContext is per thread, so this only affects log events of the calling thread,
		// until the job's logging closable removes the key.
		ThreadContext.put("context", contextInformation);
	}

	/** Determines the result code on successful job executions. */
	private static JobExecutionResult.EJobResult determineSuccessfulResult(ITrigger trigger) {
		// Only a DELETE_PROJECT post action is reported differently; every other action is
		// reported as plain success.
		if (trigger.getPostTriggerSchedulerAction() == EPostTriggerSchedulerAction.DELETE_PROJECT) {
			return JobExecutionResult.EJobResult.COMPLETED_WITH_PROJECT_DELETION;
		}
		return JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY;
	}

	/** Logs the job (including timings) as a critical event if it is considered to be a critical event. */
	private void logCriticalEvent(JobDescriptor job, long startTime) throws StorageException {
		if (!job.isCritical()) {
			return;
		}

		// Critical events of the maintenance project go to the global index, and all others go to
		// the non-historized index of their own project.
		InternalProjectId projectId = job.getInternalProjectId();

		// The commit stored here passes through replaceRollbackRequestedCommitDescriptor, so
		// rollback jobs are logged with their first scheduling hint rather than the rollback
		// request descriptor.
		ShortCriticalEventWorkerLog shortLog = new ShortCriticalEventWorkerLog(workerId, projectId,
				job.getTriggerName(), LogEntryIdentifier.freshWithTimestamp(startTime), System.currentTimeMillis(),
				replaceRollbackRequestedCommitDescriptor(job), job.getSchedulingReason(), job.getRollbackId());
		if (SchedulingConstants.isMaintenance(projectId)) {
			indexLayer.openGlobalIndex(GlobalCriticalEventWorkerLogIndex.class).insertWorkerLog(shortLog);
		} else {
			ProjectCriticalEventWorkerLogIndex index = indexLayer
					.openNonHistorizedProjectIndex(ProjectCriticalEventWorkerLogIndex.class, projectId);
			index.insertWorkerLog(shortLog);
		}
	}

	/**
	 * If {@link RollbackTrigger} was scheduled with a {@link RollbackRequestedCommitDescriptor}, we replace it by its
	 * first scheduling hint. Note that this can be <code>null</code> if there are no scheduling hints.
	 */
	@VisibleForTesting
	static @Nullable CommitDescriptor replaceRollbackRequestedCommitDescriptor(JobDescriptor job) {
		CommitDescriptor schedulingCommit = job.getSchedulingCommit();
		// Only jobs of RollbackTrigger are rewritten; any other trigger keeps its scheduling
		// commit, including a null one.
		if (!job.getTriggerName().equals(RollbackTrigger.class.getName())) {
			return schedulingCommit;
		} else if (!(schedulingCommit instanceof RollbackRequestedCommitDescriptor)) {
			return schedulingCommit;
		}
		// For example, hints [c1, c2] yield c1, and an empty hint list yields null, so callers
		// must accept a null commit.
		UnmodifiableList<CommitDescriptor> schedulingHints = ((RollbackRequestedCommitDescriptor) schedulingCommit).getSchedulingHints();

		if (schedulingHints.isEmpty()) {
			return null;
		}

		return schedulingHints.get(0);
	}

	/**
	 * Writes the worker log to the global indexes for the maintenance project and to the project's
	 * own non-historized indexes otherwise, adding a digest entry only when the log has errors or
	 * warnings.
	 */
	private void insertWorkerLogIntoIndex(JobDescriptor job, WorkerLogData workerLogData) throws StorageException {
		InternalProjectId projectId = job.getInternalProjectId();
		if (SchedulingConstants.isMaintenance(projectId)) {
			indexLayer.openGlobalIndex(GlobalWorkerLogIndex.class).insertWorkerLog(workerLogData);
			// The digest index is passed as a supplier, so it is opened only when
			// insertLogEntryDigest finds errors or warnings to record.
			insertLogEntryDigest(() -> indexLayer.openGlobalIndex(GlobalWorkerLogDigestIndex.class), workerLogData);
		} else {
			indexLayer.openNonHistorizedProjectIndex(ProjectWorkerLogIndex.class, projectId)
					.insertWorkerLog(workerLogData);
			insertLogEntryDigest(() -> indexLayer.openNonHistorizedProjectIndex(ProjectWorkerLogDigestIndex.class, projectId), workerLogData);
		}
	}

	/**
	 * Inserts an index entry into the provided {@link WorkerLogDigestIndexBase} if the given {@link WorkerLogData} has
	 * errors or warnings.
	 */
	private static void insertLogEntryDigest(SupplierWithException<WorkerLogDigestIndexBase, StorageException> digestIndexSupplier,
											 WorkerLogData workerLogData) throws StorageException {
		if (!workerLogData.hasErrorsOrWarnings()) {
			return;
		}

		WorkerLogDigestIndexBase digestIndex = digestIndexSupplier.get();
		digestIndex.insertDigestForLogEntry(workerLogData);
	}

	/**
	 * Builds the job execution result to return to the scheduler. This also writes any logs/deltas to the index related
	 * to the trigger execution.
	 */
	private JobExecutionResult buildJobExecutionResult(ScheduledJob scheduledJob, long startTime,
													   ITriggerExecutor executor) throws StorageException {
		// The no-shutdown region is entered before the first log or delta is written.
		shutdownLock.enterNoShutdownRegion();
		logExecutionResults(scheduledJob, startTime, executor);

		// The output commit may be absent; it is then passed on as null in every result built
		// below.
		CommitDescriptor outputCommit = executor.getCommit().orElse(null);
		TriggerExecutionResultWrapper executionResult = executor.getExecutionResult();
		if (executionResult.state == ETriggerExecutionResult.RUN_SUCCESSFULLY) {
			return buildJobExecutionResult(scheduledJob, executor, outputCommit);
		}

		// On any non-successful state the virtual stores written by the trigger are discarded
		// before the scheduler is told the outcome.
		virtualStoreIndex.discardVirtualStores(executor.getWrittenVirtualStoreNameToId().values());

		// RESCHEDULE_REQUESTED is the only case that forwards the earliest reschedule timestamp
		// and post-trigger actions.
		return switch (executionResult.state) {
			case RESCHEDULE_REQUESTED -> new JobExecutionResult(JobExecutionResult.EJobResult.RESCHEDULE_REQUESTED,
					outputCommit, null, null, executionResult.earliestRescheduleTimestamp,
					executionResult.postTriggerActions);
			case ROLLBACK_REQUESTED -> new JobExecutionResult(JobExecutionResult.EJobResult.ROLLBACK_REQUESTED,
					outputCommit);
			case FAILED_BADLY -> new JobExecutionResult(JobExecutionResult.EJobResult.COMPLETED_WITH_ERROR,
					outputCommit);
			// This branch exists only to keep the switch exhaustive, since the successful state
			// has already returned above.
			case RUN_SUCCESSFULLY -> throw new IllegalStateException("Unexpected value: " + executionResult.state);
		};
	}

	/** Builds a job execution result that notifies success to the scheduler. */
	private JobExecutionResult buildJobExecutionResult(ScheduledJob scheduledJob, ITriggerExecutor executor,
													   CommitDescriptor outputCommit) throws StorageException {
		// Deltas and virtual stores stay null unless the run produced a real commit that is not a
		// rollback request.
		PairList<String, Long> outputDeltas = null;
		Map<String, Long> virtualStores = null;
		if (outputCommit != null && !(outputCommit instanceof RollbackRequestedCommitDescriptor)) {
			// Only analysis-based executors have recording stores; for other executors with a real
			// commit the result carries null deltas and null virtual stores, and nothing is
			// discarded.
			if (executor instanceof AnalysisTriggerExecutorBase analysisTriggerExecutor) {
				outputDeltas = dumpDeltas(analysisTriggerExecutor.recordingStores,
						analysisTriggerExecutor.getOpenIndexes(), scheduledJob,
						analysisTriggerExecutor.getTrigger().getMaxOutputDeltaSize());
				virtualStores = executor.getWrittenVirtualStoreNameToId();
			}
		} else {
			// Without a usable output commit the written virtual stores are not reported, so they
			// are discarded here.
			virtualStoreIndex.discardVirtualStores(executor.getWrittenVirtualStoreNameToId().values());
		}

		return new JobExecutionResult(determineSuccessfulResult(executor.getTrigger()), outputCommit, outputDeltas,
				virtualStores, 0L, executor.getExecutionResult().postTriggerActions);
	}

	/**
	 * Logs the execution results such as parse errors or trigger execution errors in our indexes.
	 */
	private void logExecutionResults(ScheduledJob scheduledJob, long startTime,
									 ITriggerExecutor executor) throws StorageException {
		// For delete and reanalyze jobs, we do not write any log entries.
		JobDescriptor job = scheduledJob.getJob();
		if (SchedulingConstants.isDeleteOrReanalyze(job)) {
			return;
		}

		// Log events of forked threads are merged in first, so parse, interaction and worker logs
		// also contain what those threads logged.
		List<LogEvent> loggingEvents = mergeLogEvents(executor);
		// Parse events are split off here and stored separately, so the worker log below only
		// holds the remaining events.
		List<LogEvent> nonParseLogEvents = filterAndHandleParsingErrors(job, loggingEvents);

		WorkerLogData workerLogData = WorkerLogData.create(workerId, startTime, job, job.getInternalProjectId(),
				LoggingEventTransport.convertFromLog4j(nonParseLogEvents), executor.getInputDeltas(),
				executor.getExecutionResult().state);
		// The critical event is recorded before the interaction log and the worker log.
		logCriticalEvent(job, startTime);
		logInteractions(job, nonParseLogEvents);
		insertWorkerLogIntoIndex(job, workerLogData);
	}

	/**
	 * Merges all log events the parallel supporting threads of this job executor executed previously using {@link
	 * #registerParallelExecution} with the log events of the current trigger executor.
	 */
	private List<LogEvent> mergeLogEvents(ITriggerExecutor executor) {
		// Without forked-thread events the executor's events are only copied, keeping their
		// existing order.
		if (additionalLogEvents.isEmpty()) {
			return new ArrayList<>(executor.getLoggingEvents());
		}
		List<LogEvent> loggingEvents = new ArrayList<>(executor.getLoggingEvents());
		loggingEvents.addAll(additionalLogEvents);
		// The merge is ordered by event time; List.sort is stable, so events with equal timestamps
		// keep executor events first and then forked-thread events in the order they were added.
		loggingEvents.sort(Comparator.comparingLong(LogEvent::getTimeMillis));
		return loggingEvents;
	}

	/** Logs interaction logs if there are any in the given list of logging events. */
	private void logInteractions(JobDescriptor job, List<LogEvent> logEvents) throws StorageException {
		List<LogEvent> interactionLogEvents = CollectionUtils.filter(logEvents, LoggingUtils::isInteractionLog);
		if (interactionLogEvents.isEmpty()) {
			return;
		}

		InternalProjectId projectId = job.getInternalProjectId();
		// Interaction logs of the maintenance project go to the global index under the maintenance
		// project id constant, and all others go to their own project's index.
		if (SchedulingConstants.isMaintenance(projectId)) {
			indexLayer.openGlobalIndex(GlobalInteractionLogIndex.class).insertInteractionLogs(
					ShortInteractionLog.convert(job.getTriggerName(), job.getSchedulingCommit(),
							SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID, interactionLogEvents));
		} else {
			indexLayer.openNonHistorizedProjectIndex(ProjectInteractionLogIndex.class, projectId)
					.insertInteractionLogs(ShortInteractionLog
							.convert(job.getTriggerName(), job.getSchedulingCommit(), projectId, interactionLogEvents));
		}
	}

	/**
	 * Separates parse log events from the provided list of logEvents. If the job is not a pre-commit job, the parse
	 * log events will be written to the index. Regardless of the job type, the list of non-parse-log events is returned
	 */
	private List<LogEvent> filterAndHandleParsingErrors(JobDescriptor job,
														List<LogEvent> logEvents) throws StorageException {
		List<LogEvent> parseLogEvents = new ArrayList<>();
		List<LogEvent> otherEvents = new ArrayList<>();
		for (LogEvent logEvent : logEvents) {
			if (LoggingUtils.isParseLog(logEvent)) {
				parseLogEvents.add(logEvent);
			} else {
				otherEvents.add(logEvent);
			}
		}
		// When there are no parse events, otherEvents equals the input, so the original list is
		// returned unchanged.
		if (parseLogEvents.isEmpty()) {
			return logEvents;
		} else if (PreCommitUtils.isPrecommitJob(job)) {
			return otherEvents;
		}

		List<ParseLogEntry> logEntries = convertToParseLogEntries(parseLogEvents,
				job.getSchedulingCommit());

		InternalProjectId projectId = job.getInternalProjectId();
		// Parse entries are persisted to the project's parse log index with the job's scheduling
		// commit.
		indexLayer.openNonHistorizedProjectIndex(ParseLogIndex.class, projectId).persistLogEntries(logEntries);
		return otherEvents;
	}

	/**
	 * Converts a list of parse-log events to {@link ParseLogEntry}s.
	 */
	public static @NonNull List<ParseLogEntry> convertToParseLogEntries(List<LogEvent> parseLogEvents,
																		@Nullable CommitDescriptor commit) {
		List<ParseLogEntry> logEntries = new ArrayList<>();
		for (LogEvent event : parseLogEvents) {
			// Every event's message must be a ParseLogMessage, otherwise the cast throws
			// ClassCastException; the origin step name must also match an EParseLogOrigin
			// constant, or valueOf throws IllegalArgumentException.
			ParseLogMessage message = (ParseLogMessage) event.getMessage();
			logEntries.add(new ParseLogEntry(EParseLogOrigin.valueOf(message.getParseLogOriginStep()),
					message.getFormattedMessage(), message.getUniformPath(), commit, message.getLineNumber()));
		}
		return logEntries;
	}

	/**
	 * Ensures that the temporary directory still exists and clears it. Returns false if it the aforementioned steps
	 * fail.
	 */
	private static boolean prepareAndClear(TemporaryDirectory tempDirectory, JobDescriptor job) {
		try {
			// The directory is recreated first in case it was deleted, and then emptied so that
			// files from the previous job cannot leak into this one.
			FileSystemUtils.ensureDirectoryExists(tempDirectory.getPath());
			tempDirectory.clear();
			return true;
		} catch (Exception e) {
			LOGGER.atError().withThrowable(e).log("Failed to clear temp dir. " +
					"Rescheduling job {} to retry later. " +
					"This might delay the job indefinitely. " +
					"If this error seems systemic, please contact support@vendor.example.", job);
			return false;
		}
	}

	/**
	 * Writes the non-empty deltas of the recording stores to the delta index and returns the IDs of the written deltas
	 * per store.
	 */
	private PairList<String, Long> dumpDeltas(PairList<String, RecordingStore> recordingStores,
											  UnmodifiableMap<String, IStorageIndex> openIndexes,
											  ScheduledJob scheduledJob, int maxDeltaSize) throws StorageException {
		PairList<String, Long> outputDeltas = new PairList<>();
		PairList<Long, IIndexDelta> deltasToWrite = new PairList<>();
		// The recording stores are indexed pairs of store name and store, so store i and its name
		// are read with getSecond(i) and getFirst(i).
		for (int i = 0; i < recordingStores.size(); i++) {
			KeyDelta keyDelta = recordingStores.getSecond(i).obtainDelta();
			if (keyDelta.isEmpty()) {
				continue;
			}

			String storeName = recordingStores.getFirst(i);
			// If no index is open under the store name, get returns null, and resolveDelta then
			// falls back to the raw key delta because instanceof is false for null.
			IIndexDelta resolvedDelta = resolveDelta(openIndexes.get(storeName), keyDelta, storeName);
			if (resolvedDelta.isEmpty()) {
				continue;
			}

			// Each piece gets its own id and its own output pair, so the same store name can
			// appear several times in the result, once per piece.
			for (IIndexDelta delta : splitDeltaIfNecessary(resolvedDelta, maxDeltaSize)) {
				CCSMAssert.isFalse(delta.isEmpty(), "Obtained empty delta");
				// A split piece must be the same class as the resolved delta or a subclass of it.
				CCSMAssert.isTrue(resolvedDelta.getClass().isAssignableFrom(delta.getClass()),
						() -> "Obtained delta of a different type, expected %s but got %s"
								.formatted(resolvedDelta.getClass(), delta.getClass()));

				long deltaId = idGenerator.getNextId();
				deltasToWrite.add(deltaId, delta);
				outputDeltas.add(storeName, deltaId);
			}
		}

		// All deltas of the job are written in one putDeltas call, and the call is skipped when
		// there is nothing to write.
		if (!deltasToWrite.isEmpty()) {
			deltaIndex.putDeltas(deltasToWrite);
		}

		LOGGER.debug(() -> "Output job: " + scheduledJob.getJob() + " (" + scheduledJob.getInputDeltaStoreNames()
				+ " -> " + outputDeltas.extractFirstList());

		return outputDeltas;
	}

	/** Resolves the deltas using the index if necessary. */
	private static IIndexDelta resolveDelta(IStorageIndex index, KeyDelta keyDelta, String storeName)
			throws StorageException {
		// Delta-translating indexes must return a non-null delta that is not a KeyDelta; an empty
		// result signals that there are no changes.
		if (index instanceof IDeltaTranslatingIndex<?> deltaTranslatingIndex) {
			IIndexDelta resolvedDelta = deltaTranslatingIndex.resolveDelta(keyDelta);
			CCSMAssert.isNotNull(resolvedDelta,
					() -> "Index %s (%s) resolved the delta to null. Should be empty instead.".formatted(storeName,
							index.getClass()));
			CCSMAssert.isFalse(resolvedDelta instanceof KeyDelta,
					() -> "Index %s (%s) illegally created %s".formatted(storeName, index.getClass(), KeyDelta.class));
			return resolvedDelta;
		}
		if (index instanceof IStorageKeyTranslatingIndex keyTranslatingIndex) {
			return keyTranslatingIndex.resolveDelta(keyDelta);
		}
		// Indexes that translate neither deltas nor keys keep the raw key delta unchanged.
		return keyDelta;
	}

	/** Splits the given delta into multiple deltas if it exceeds {@code maxDeltaSize}. */
	private static List<? extends IIndexDelta> splitDeltaIfNecessary(IIndexDelta baseDelta, int maxDeltaSize) {
		// The test is strictly greater: with a limit of 100, a delta of size 100 stays whole,
		// while one of size 250 is passed to split(100).
		if (baseDelta.size() > maxDeltaSize) {
			return baseDelta.split(maxDeltaSize);
		}

		return List.of(baseDelta);
	}

	/**
	 * Writes the stack trace of the given throwable as fatal event directly to the job log.
	 */
	private void logFatalException(JobDescriptor job, long startTime, Throwable t) throws StorageException {
		// The whole stack trace becomes a single FATAL event with the current time.
		LoggingEventTransport loggingEvent = new LoggingEventTransport(StringUtils.obtainStackTrace(t),
				ELogLevel.FATAL, System.currentTimeMillis());
		CommitDescriptor commit = job.getSchedulingCommit();
		// A job without a scheduling commit falls back to a fixed unbranched descriptor, so
		// WorkerLogData always receives a commit.
		if (commit == null) {
			commit = CommitDescriptor.createUnbranchedDescriptor(1L);
		}
		// Input deltas are passed as an empty list because the executor and its data are not
		// available after a Throwable.
		insertWorkerLogIntoIndex(job, WorkerLogData.create(workerId, startTime, job, job.getInternalProjectId(),
				commit, Collections.singletonList(loggingEvent), Collections.emptyList(),
				ETriggerExecutionResult.FAILED_BADLY));
	}

	/** Logs the performance data for a job. */
	private void logPerformanceData(JobDescriptor job, long startTime, StorageProfiler storageProfiler,
									SectionProfilingMonitor profilingMonitor,
									ETriggerExecutionResult eTriggerExecutionResult) throws StorageException {
		PerformanceIndexBase performanceIndex = PerformanceIndexBase.open(indexLayer, job.getInternalProjectId());

		// The duration is measured from the start time taken in executeJob, so it includes result
		// building and log writing, not only the trigger run.
		long durationMillis = System.currentTimeMillis() - startTime;
		InternalProjectId projectId = job.getInternalProjectId();
		// Maintenance jobs are recorded as LIVE_ANALYSIS and get no slow-job warning; only project
		// jobs read their analysis state from the progress index.
		EAnalysisState analysisState = EAnalysisState.LIVE_ANALYSIS;
		if (!SchedulingConstants.isMaintenance(projectId)) {
			analysisState = indexLayer.openNonHistorizedProjectIndex(ProjectAnalysisProgressIndex.class,
					job.getInternalProjectId()).getAnalysisState();
			// With the default limit of 900000 ms, a job of 1000000 ms gets a WARN entry added to
			// its worker log, and one of exactly 900000 ms does not.
			if (durationMillis > MAX_JOBS_DURATION) {
				WorkerLogData workerLogData = WorkerLogData.create(workerId, startTime, job, projectId, List.of(
						new LoggingEventTransport(
								"Job took " + durationMillis + " milliseconds, " +
										"which is longer than " + MAX_JOBS_DURATION + " milliseconds " +
										". To change the acceptable duration, set the JVM flag: " +
										"com.melnevo.worker.max-job-duration to a different millisecond threshold.",
								ELogLevel.WARN, DateTimeUtils.millisNow())), Collections.emptyList(), eTriggerExecutionResult);
				insertWorkerLogIntoIndex(job, workerLogData);
			}
		}

		if (!shouldLogPerformanceData(job)) {
			return;
		}

		// The entry combines this thread's timing and peak memory with the per-thread data
		// collected from forked supporting threads and the profiler's call count and time.
		PerformanceDetailEntry entry = new PerformanceDetailEntry(analysisState, job.getTriggerName(),
				indexLayer.resolveToPrimaryPublicProjectId(job.getInternalProjectId()),
				job.getSchedulingCommit(),
				new PerformanceDetailEntry.WorkerPerformanceData(workerId, Instant.ofEpochMilli(startTime),
						Duration.ofMillis(durationMillis),
						IThreadMemoryMonitor.MEMORY_MONITOR.getMaxMemoryBytes(Thread.currentThread().getId())),
				supportingThreadPerformance, storageProfiler.getNumberOfCalls(), storageProfiler.getTimeMillis());
		profilingMonitor.appendToEntry(entry);
		if (WorkerThread.LOG_PERFORMANCE_DETAILS) {
			// This cast holds because createStorageProfiler builds a DetailedStorageProfiler under
			// the same flag.
			entry.setStoreOperationStatisticsByStore(
					((DetailedStorageProfiler) storageProfiler).getOperationStatisticsByStore());
			performanceIndex.addDetailEntry(entry);
		}
		// The aggregate is updated for every logged job, while detail entries are added only when
		// detailed profiling is on.
		performanceIndex.updateAggregate(entry);
	}

	/**
	 * Determines if currently executed job should be logged in our performance index. Privileged jobs that delete or
	 * reanalyze the project, or whose trigger can't be compiled, are not logged.
	 */
	private boolean shouldLogPerformanceData(JobDescriptor job) {
		// Only privileged jobs can be excluded; every other trigger type is always logged.
		if (job.getTriggerType() != ETriggerType.PRIVILEGED) {
			return true;
		}

		try {
			EPostTriggerSchedulerAction postTriggerSchedulerAction = triggerCache.getTrigger(job)
					.getPostTriggerSchedulerAction();
			return postTriggerSchedulerAction != EPostTriggerSchedulerAction.DELETE_PROJECT
					&& postTriggerSchedulerAction != EPostTriggerSchedulerAction.REANALYZE_PROJECT;
		} catch (TriggerCompilationException e) {
			return false;
		}
	}

	/** Registers a parallel task as part of this job execution progress, returned close must be called to end it. */
	SilentAutoClosable registerParallelExecution(String supportingWorkerId, ScheduledJob scheduledJob) {
		// Runs on the supporting thread: the appender is initialised and the ThreadContext keys
		// are set for that thread, since ThreadContext is thread-local.
		MelnevoLogAppender.init();
		SilentAutoClosable loggingCleanup = prepareLoggingEnvironment(scheduledJob, publicProjectId);
		// Each registration adds one party to the phaser, so awaitParallelExecutions cannot
		// advance until this task's closable has been closed.
		parallelExecutions.register();
		Instant startTime = DateTimeUtils.now();
		// On close, the log events and timing are stored before the party arrives, so the waiting
		// job thread sees them once it resumes; the thread context is cleared last through
		// andThen.
		return ((SilentAutoClosable) () -> {
			appendParallelExecutionData(MelnevoLogAppender.getLogEvents(), startTime, supportingWorkerId);
			parallelExecutions.arriveAndDeregister();
		}).andThen(loggingCleanup);
	}

	/** Adds the given information to this job, such that it is also logged along with the job. */
	private void appendParallelExecutionData(UnmodifiableList<LogEvent> logEvents, Instant startTime,
											 String workerId) {
		additionalLogEvents.addAll(logEvents);
		// The peak memory is read for the thread that closes the registration, which is the
		// supporting thread when it closes its own closable.
		supportingThreadPerformance.add(new PerformanceDetailEntry.WorkerPerformanceData(workerId, startTime,
				Duration.between(startTime, DateTimeUtils.now()),
				IThreadMemoryMonitor.MEMORY_MONITOR.getMaxMemoryBytes(Thread.currentThread().getId())));
	}

	/**
	 * The phaser starts with one party for the job thread, which arrives and waits here until
	 * every registered task has arrived and deregistered; that party stays registered, so the same
	 * phaser can be awaited again for the next step.
	 */
	private void awaitParallelExecutions() {
		parallelExecutions.arriveAndAwaitAdvance();
	}

	/**
	 * Marks the given step as currently executed. Closing the result awaits all parallel executions and unsets the
	 * step.
	 */
	private SilentAutoClosable withAnalysisStep(IAnalysisStep step) {
		// Only one step may be active per executor; a second call before the first step's closable
		// is closed throws IllegalStateException.
		if (!currentlyExecutedStep.compareAndSet(null, step)) {
			throw new IllegalStateException("There is already a different step being executed");
		}

		return () -> {
			// Parallel executions are awaited before the step is unset, so cancelStep can still
			// reach the step while its forked tasks finish.
			awaitParallelExecutions();
			if (!currentlyExecutedStep.compareAndSet(step, null)) {
				throw new IllegalStateException(
						"Unable to unset step %s as a different one is being executed.".formatted(step));
			}
		};
	}

	/**
	 * Can be called from another thread; it reads the step set by withAnalysisStep and forwards
	 * the cancellation to it, and does nothing if no step is active.
	 */
	public void cancelStep(boolean interrupt) {
		ICancelable delegate = this.currentlyExecutedStep.get();

		if (delegate == null) {
			// no step was set so we don't have to cancel anything
			return;
		}

		delegate.cancel(interrupt);
	}
}
