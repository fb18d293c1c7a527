package com.melnevo.core.runtime.impl.worker;

import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.trigger.IAnalysisStep;
import com.melnevo.core.cdi.ScopedSeContainer;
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
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.DeltaIndex;
import com.melnevo.core.runtime.impl.analysis.ETriggerExecutionResultState;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.VirtualStoreIndex;
import com.melnevo.core.runtime.impl.analysis.trigger.AnalysisTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.ETriggerType;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.performance.IThreadMemoryMonitor;
import com.melnevo.core.runtime.impl.performance.SectionProfilingMonitor;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.core.runtime.impl.scheduling.AssignedJobs;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.core.runtime.impl.scheduling.TriggerCache;
import com.melnevo.core.shutdown.ShutdownLock;

import eu.galriro.check.framework.shallowparser.util.ParseLogMessage;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Phaser;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LogEvent;
import org.solmerio.engine.commons.util.JsonSerializationException;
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
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.lang.SilentAutoClosable;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Executes the jobs assigned to a worker. */
public class WorkerJobExecutor {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The field name used in the 'job' information in the logging context. */
	private static final String THREAD_CONTEXT_JOB_FIELD = "job";

	/** The field name used in the 'trigger' information in the logging context. */
	private static final String THREAD_CONTEXT_TRIGGER_FIELD = "trigger";

	/** The field name used in the 'project' information in the logging context. */
	private static final String THREAD_CONTEXT_PROJECT_ID_FIELD = "project";

	/** The field name used in the 'commit' information in the logging context. */
	private static final String THREAD_CONTEXT_COMMIT_FIELD = "commit";

	/** Default threshold (15 minutes) after which a job is considered excessively long and triggers a warning. */
	private static final int DEFAULT_LONG_JOB_REPORTING_THRESHOLD_MS = 15 * 60 * 1000;

	/** Threshold for reporting jobs that run longer than this duration, triggering a warning log entry. */
	private static final long LONG_JOB_REPORTING_THRESHOLD_MS = Integer.parseInt(System.getProperty("com.melnevo.worker.max-job-duration", Integer.toString(DEFAULT_LONG_JOB_REPORTING_THRESHOLD_MS)));

	/** The identifier of this worker. */
	private final String workerId;

	/** The instance configuration. */
	private final InstanceConfiguration instanceConfiguration;

	/** The index layer for this thread. */
	private final IndexLayer indexLayer;

	/** The public project ID for which this worker is assigned. */
	private final PublicProjectId publicProjectId;

	/** The {@link DeltaIndex} for this thread. */
	private final DeltaIndex deltaIndex;

	private final VirtualStoreIndex virtualStoreIndex;

	/** The {@link ProjectIndex} for this thread. */
	private final ProjectIndex projectIndex;

	/** The {@link TriggerCache} for this thread. */
	private final TriggerCache triggerCache;

	/** The {@link ILockProvider} for this thread. */
	private final ILockProvider lockProvider;

	/** The {@link TemporaryDirectory} for this thread. */
	private final TemporaryDirectory tempDirectory;

	/** The {@link ShutdownLock} for this thread. */
	private final ShutdownLock shutdownLock;

	/** The {@link DurableIdGenerator} for this thread. */
	private final DurableIdGenerator idGenerator;

	/** The shared {@link IParallelTaskExecutor} for tasks in this thread. */
	private final IParallelTaskExecutor parallelTaskExecutor;

	/** The CDI container passed on to the trigger executors. */
	private final ScopedSeContainer cdiContainer;

	/**
	 * Contains the performance data of helper threads executing parallel tasks (also using this executor) collected
	 * during this job execution.
	 */
	private final List<PerformanceDetailEntry.WorkerPerformanceData> supportingThreadPerformance = Collections.synchronizedList(new ArrayList<>());

	/** A phaser containing all parallel executions, so we can wait for them to complete before ending this job. */
	private final Phaser parallelExecutions = new Phaser(1);

	/** Additional log events to be included in the job execution result. */
	private final List<LogEvent> additionalLogEvents = Collections.synchronizedList(new ArrayList<>());

	/** The analysis step currently being executed, or {@code null}. Used to cancel the running step. */
	private final AtomicReference<IAnalysisStep> currentlyExecutedStep = new AtomicReference<>();

	/**
	 * Creates a new {@link WorkerJobExecutor} for the given worker.
	 *
	 * @param workerId
	 *            The identifier of the worker.
	 * @param instanceConfiguration
	 *            The instance configuration.
	 * @param indexLayer
	 *            The index layer for this thread.
	 * @param publicProjectId
	 *            The public project ID for which this worker is assigned.
	 * @param deltaIndex
	 *            The {@link DeltaIndex} for this thread.
	 * @param virtualStoreIndex
	 *            The {@link VirtualStoreIndex} for this thread.
	 * @param projectIndex
	 *            The {@link ProjectIndex} for this thread.
	 * @param triggerCache
	 *            The {@link TriggerCache} for this thread.
	 * @param lockProvider
	 *            The {@link ILockProvider} for this thread.
	 * @param tempDirectory
	 *            The {@link TemporaryDirectory} for this thread.
	 * @param shutdownLock
	 *            The {@link ShutdownLock} for this thread.
	 * @param idGenerator
	 *            The {@link DurableIdGenerator} for this thread.
	 * @param parallelTaskExecutor
	 *            The shared {@link IParallelTaskExecutor} for tasks in this thread.
	 * @param cdiContainer
	 *            The CDI container passed on to the trigger executors.
	 */
	public WorkerJobExecutor(String workerId, InstanceConfiguration instanceConfiguration, IndexLayer indexLayer,
							 PublicProjectId publicProjectId, DeltaIndex deltaIndex, VirtualStoreIndex virtualStoreIndex,
							 ProjectIndex projectIndex, TriggerCache triggerCache, ILockProvider lockProvider, TemporaryDirectory tempDirectory,
							 ShutdownLock shutdownLock, DurableIdGenerator idGenerator,
							 IParallelTaskExecutor parallelTaskExecutor, ScopedSeContainer cdiContainer) {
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
		this.cdiContainer = cdiContainer;
	}

	/** Main entry point for executing a job. */
	public JobExecutionResult executeJob(ScheduledJob scheduledJob) throws StorageException {
		// Memory is recorded per thread id, so the maximum read for this job covers only the
		// calling thread.
		IThreadMemoryMonitor.MEMORY_MONITOR.startRecording(Thread.currentThread().threadId());
		StorageProfiler storageProfiler = createStorageProfiler();
		SectionProfilingMonitor profilingMonitor = new SectionProfilingMonitor();

		// Fully set up logging environment so that logs can be correctly attributed in case of exceptions.
		try (SilentAutoClosable ignored = prepareLoggingEnvironment(scheduledJob, publicProjectId)) {
			long startTime = System.currentTimeMillis();

			JobExecutionResult result = executeJob(scheduledJob, startTime, storageProfiler, profilingMonitor);
			logPerformanceData(scheduledJob.getJob(), startTime, storageProfiler, profilingMonitor, result);

			return result;
		}
	}

	private JobExecutionResult executeJob(ScheduledJob scheduledJob, long startTime, StorageProfiler storageProfiler,
										  SectionProfilingMonitor profilingMonitor) throws StorageException {
		// Decorator order matters: the profiler sees calls after the multi-threaded-read wrapping,
		// and the interrupt check is the outermost layer, so an interrupted thread stops before
		// any storage access is profiled or performed.
		IndexLayer usedIndexLayer = indexLayer
				.decorate(new MultiThreadedReadsStorageSystemProviderDecorator())
				.decorate(storageProfiler)
				.decorate(new InterruptAwareStorageSystemProviderDecorator());
		try {
			// A temp directory that cannot be prepared leads to rescheduling instead of failure,
			// with no deltas and the epoch as earliest reschedule time.
			if (!prepareAndClear(tempDirectory, scheduledJob.getJob())) {
				return new JobExecutionResult(scheduledJob, JobExecutionResult.EJobResult.RESCHEDULE_REQUESTED,
						PairList.emptyPairList(), Collections.emptyMap(), Instant.EPOCH,
						Collections.emptyNavigableSet(), Set.of());
			}

			return executeTrigger(scheduledJob, startTime, usedIndexLayer, profilingMonitor);
		} catch (Throwable t) {

			// This path should only be triggered in edge cases of the executor.

			LOGGER.fatal("Had a serious error during trigger execution: {}", t.getMessage(), t);
			LOGGER.fatal("This might indicate inconsistencies between the scheduler and the worker.");
			// Building this message reads the progress index and can itself throw
			// StorageException, which then escapes the catch block.
			LOGGER.fatal(buildRunningJobsMessage(scheduledJob, usedIndexLayer));
			logFatalException(scheduledJob.getJob(), startTime, t);
			return new JobExecutionResult(scheduledJob,
					JobExecutionResult.EJobResult.COMPLETED_WITH_UNRECOVERABLE_ERROR, PairList.emptyPairList(),
					Collections.emptyMap(), Instant.EPOCH, Collections.emptyNavigableSet(), Set.of());
		}
	}

	private String buildRunningJobsMessage(ScheduledJob scheduledJob, IndexLayer usedIndexLayer)
			throws StorageException {
		AssignedJobs assignedJobs = new AssignedJobs(
				AnalysisProgressIndexBase.open(usedIndexLayer, scheduledJob.getProjectId()));
		StringBuilder errorMessage = new StringBuilder(
				"Jobs currently running in project '" + indexLayer.resolveToPrimaryPublicProjectId(scheduledJob.getProjectId())
						+ "' (" + scheduledJob.getProjectId() + "):\n");
		for (ScheduledJob job : assignedJobs.getAllJobs()) {
			errorMessage.append("\t");
			if (job.equals(scheduledJob)) {
				errorMessage.append("[FAILING JOB] ");
			}
			errorMessage.append(job).append("\n");
		}
		return errorMessage.toString();
	}

	private JobExecutionResult executeTrigger(ScheduledJob scheduledJob, long startTime, IndexLayer usedIndexLayer,
											  IProfilingMonitor profilingMonitor)
			throws SolmeRioException, TriggerCompilationException, IOException {
		try {
			LOGGER.info("Starting job at {}", startTime);
			TriggerExecutionResult executionResult = switch (scheduledJob.getJob().getTriggerId().getTriggerType()) {
				case PRIVILEGED -> executePrivilegedTrigger(scheduledJob, usedIndexLayer, profilingMonitor);
				case BLOCK -> executeBlockBasedTrigger(scheduledJob, usedIndexLayer, profilingMonitor);
			};
			return buildJobExecutionResult(scheduledJob, startTime, executionResult);
		} finally {
			LOGGER.info("Finished job at {}", System.currentTimeMillis());
		}
	}

	/**
	 * @param scheduledJob
	 *            The scheduled job to execute.
	 * @param indexLayer
	 *            The IndexLayer to use for execution.
	 */
	private TriggerExecutionResult executeBlockBasedTrigger(ScheduledJob scheduledJob, IndexLayer indexLayer,
															IProfilingMonitor profilingMonitor) throws SolmeRioException, TriggerCompilationException {
		ITrigger trigger = triggerCache.findTrigger(scheduledJob.getJob())
				.orElseThrow(() -> new SolmeRioException("Job references invalid trigger: " + scheduledJob.getTriggerId()));
		AnalysisTrigger analysisTrigger = CCSMAssert.checkedCast(trigger, AnalysisTrigger.class);

		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(scheduledJob.getProjectId());
		WorkerAnalysisTriggerExecutor executor = new WorkerAnalysisTriggerExecutor(scheduledJob,
				analysisTrigger.getDescription(), tempDirectory.getPath(), deltaIndex, virtualStoreIndex, idGenerator,
				projectStorageSystem, parallelTaskExecutor, lockProvider, cdiContainer);

		executor.setProfilingMonitor(profilingMonitor);

		ICrossProjectLockSupport crossProjectLockSupport = ICrossProjectLockSupport.createForProject(scheduledJob.getProjectId(),
				projectIndex, lockProvider);

		return executor.execute(triggerCache, projectStorageSystem, indexLayer.openGlobalStorageSystem(),
				crossProjectLockSupport, this::withAnalysisStep);
	}

	/**
	 * @param scheduledJob
	 *            The scheduled job to execute.
	 * @param indexLayer
	 *            The IndexLayer to use for execution.
	 */
	private TriggerExecutionResult executePrivilegedTrigger(ScheduledJob scheduledJob, IndexLayer indexLayer,
															IProfilingMonitor profilingMonitor)
			throws TriggerCompilationException, StorageException, IOException {
		PrivilegedTriggerExecutor executor = new PrivilegedTriggerExecutor(scheduledJob, indexLayer, lockProvider,
				instanceConfiguration, tempDirectory.getPath(), parallelTaskExecutor, profilingMonitor, cdiContainer);

		return executor.execute(this::withAnalysisStep);
	}

	private static @NonNull StorageProfiler createStorageProfiler() {
		if (WorkerThread.LOG_PERFORMANCE_DETAILS) {
			return new DetailedStorageProfiler(false);
		} else {
			return new StorageProfiler();
		}
	}

	/**
	 * Set up the MDC environment that will be used for logging within this job. That is, all logging within this job
	 * will be tagged with the identifiers for the triggers executed in the job.
	 * <p>
	 * The returned object can be used to clear the environment again when not needed anymore.
	 */
	private static SilentAutoClosable prepareLoggingEnvironment(ScheduledJob scheduledJob,
																PublicProjectId publicProjectId) {
		ThreadContext.put(THREAD_CONTEXT_JOB_FIELD,
				"%s/%s (@%s)".formatted(publicProjectId, scheduledJob.getTriggerId().getName(),
						scheduledJob.getSchedulingCommitDescriptor()));
		ThreadContext.put(THREAD_CONTEXT_TRIGGER_FIELD, scheduledJob.getTriggerId().getName());
		ThreadContext.put(THREAD_CONTEXT_PROJECT_ID_FIELD, scheduledJob.getProjectId().toString());
		ThreadContext.put(THREAD_CONTEXT_COMMIT_FIELD, String.valueOf(scheduledJob.getSchedulingCommitDescriptor()));

		// Also removes the extra "context" entry set by setAdditionalLog4jContext, so it cannot
		// leak into the next job run on this thread.
		return () -> {
			ThreadContext.remove("context");
			ThreadContext.remove(THREAD_CONTEXT_COMMIT_FIELD);
			ThreadContext.remove(THREAD_CONTEXT_PROJECT_ID_FIELD);
			ThreadContext.remove(THREAD_CONTEXT_TRIGGER_FIELD);
			ThreadContext.remove(THREAD_CONTEXT_JOB_FIELD);
		};
	}

	/**
	 * Adds additional context information to the logging context of the current thread. It is removed again when the
	 * logging environment of the job is cleared.
	 *
	 * @see #prepareLoggingEnvironment(ScheduledJob, PublicProjectId)
	 */
	public static void setAdditionalLog4jContext(String contextInformation) {
		ThreadContext.put("context", contextInformation);
	}

	/** If this job is critical, records a critical event log entry for it. */
	private void logCriticalEvent(JobDescriptor job, long startTime) throws StorageException {
		if (!job.isCritical()) {
			return;
		}

		InternalProjectId projectId = job.getInternalProjectId();
		ShortCriticalEventWorkerLog shortLog = new ShortCriticalEventWorkerLog(workerId, projectId, job.getTriggerId(),
				LogEntryIdentifier.freshWithTimestamp(startTime), System.currentTimeMillis(),
				replaceRollbackRequestedCommitDescriptor(job), job.getSchedulingReason(), job.getRollbackId());

		// The maintenance project has no project storage of its own, so its entries go to the
		// global index; the same split applies to worker, digest and interaction logs.
		if (SchedulingConstants.isMaintenance(projectId)) {
			indexLayer.openGlobalIndex(GlobalCriticalEventWorkerLogIndex.class).insertWorkerLog(shortLog);
		} else {
			ProjectCriticalEventWorkerLogIndex index = indexLayer.openNonHistorizedProjectIndex(
					ProjectCriticalEventWorkerLogIndex.class, projectId);
			index.insertWorkerLog(shortLog);
		}
	}

	/**
	 * If the job has {@link RollbackRequest#ROLLBACK_REQUESTED_COMMIT ROLLBACK_REQUESTED_COMMIT} as its commit
	 * descriptor, we take the oldest rollback commit instead so we get the correct sorting for the worker logs.
	 */
	@VisibleForTesting
	static @Nullable CommitDescriptor replaceRollbackRequestedCommitDescriptor(JobDescriptor job) {
		CommitDescriptor schedulingCommit = job.getSchedulingCommitDescriptor();
		if (!RollbackRequest.ROLLBACK_REQUESTED_COMMIT.equals(schedulingCommit)) {
			return schedulingCommit;
		}

		try {
			// A rollback request is expected to have at least one commit; an empty list makes
			// orElseThrow fail with an unchecked exception, which is not caught here.
			return job.getParameterObject(RollbackRequest.class).rollbackCommits().stream()
					.min(Comparator.naturalOrder())
					.orElseThrow();
		} catch (JsonSerializationException e) {
			// If the request cannot be read, the placeholder commit is kept as the sort key.
			LOGGER.error("Could not deserialize RollbackRequest", e);
			return schedulingCommit;
		}
	}

	/** Stores the given worker log data of the job in the corresponding index. */
	private void insertWorkerLogIntoIndex(JobDescriptor job, WorkerLogData workerLogData) throws StorageException {
		InternalProjectId projectId = job.getInternalProjectId();
		if (SchedulingConstants.isMaintenance(projectId)) {
			indexLayer.openGlobalIndex(GlobalWorkerLogIndex.class).insertWorkerLog(workerLogData);

			insertLogEntryDigest(() -> indexLayer.openGlobalIndex(GlobalWorkerLogDigestIndex.class), workerLogData);
		} else {
			indexLayer.openNonHistorizedProjectIndex(ProjectWorkerLogIndex.class, projectId)
					.insertWorkerLog(workerLogData);

			insertLogEntryDigest(() -> indexLayer.openNonHistorizedProjectIndex(ProjectWorkerLogDigestIndex.class,
					projectId), workerLogData);
		}

	}

	/**
	 * Insert the log entry digest into the digest index so we can efficiently query it later when the user wants to see
	 * log entries with errors/warnings.
	 */
	private static void insertLogEntryDigest(
			SupplierWithException<WorkerLogDigestIndexBase, StorageException> digestIndexSupplier,
			WorkerLogData workerLogData)
			throws StorageException {
		// Only entries with errors or warnings get a digest, and the index is only opened in that
		// case.
		if (!workerLogData.hasErrorsOrWarnings()) {
			return;
		}

		digestIndexSupplier.get().insertDigestForLogEntry(workerLogData);
	}

	private JobExecutionResult buildJobExecutionResult(ScheduledJob scheduledJob, long startTime,
													   TriggerExecutionResult executionResult) throws StorageException {
		// Entered before any results are written so that a shutdown cannot interrupt halfway
		// through persisting logs and deltas. The region is not left here.
		shutdownLock.enterNoShutdownRegion();
		logExecutionResults(scheduledJob, startTime, executionResult);

		PairList<String, Long> outputDeltas = getOutputDeltas(scheduledJob, executionResult);
		Map<String, Long> virtualStores = executionResult.writtenVirtualStores();
		Set<String> mutatedWriteStores = executionResult.mutatedWriteStores();
		// Only a successful run carries post-trigger actions and only a reschedule carries an
		// earliest time and rate-limiting actions; all other cases use the epoch and empty sets.
		return switch (executionResult.state()) {
			case ITriggerExecutionResultState.RunSuccessfully r -> new JobExecutionResult(scheduledJob,
					JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY, outputDeltas, virtualStores, Instant.EPOCH,
					r.postTriggerActions(), mutatedWriteStores);
			case ITriggerExecutionResultState.FailedBadly ignored -> new JobExecutionResult(scheduledJob,
					JobExecutionResult.EJobResult.COMPLETED_WITH_ERROR, outputDeltas, virtualStores, Instant.EPOCH,
					Collections.emptyNavigableSet(), mutatedWriteStores);
			case ITriggerExecutionResultState.RescheduleRequested r -> new JobExecutionResult(scheduledJob,
					JobExecutionResult.EJobResult.RESCHEDULE_REQUESTED, outputDeltas, virtualStores,
					r.earliestReschedule(), Collections.unmodifiableSequencedSet(r.rateLimitingActions()),
					mutatedWriteStores);
		};
	}

	/** Collect the output deltas of the trigger execution */
	private PairList<String, Long> getOutputDeltas(ScheduledJob scheduledJob, TriggerExecutionResult executionResult)
			throws StorageException {
		PairList<String, Long> deltas = dumpDeltas(executionResult);
		LOGGER.debug(() -> "Output job: " + scheduledJob.getJob() + " (" + scheduledJob.getInputDeltaStoreNames() + " -> "
				+ deltas);
		return deltas;
	}

	private void logExecutionResults(ScheduledJob scheduledJob, long startTime, TriggerExecutionResult executionResult)
			throws StorageException {
		JobDescriptor job = scheduledJob.getJob();
		// Deletion and reanalysis jobs write no worker log, parse log, interaction log or critical
		// event.
		if (SchedulingConstants.isDeleteOrReanalyze(job)) {
			return;
		}

		List<LogEvent> loggingEvents = mergeLogEvents(executionResult);

		// Parse log events are removed before building the worker log, so they are stored only in
		// the parse log index, not duplicated in the worker log.
		List<LogEvent> nonParseLogEvents = filterAndHandleParsingErrors(job, loggingEvents);
		WorkerLogData workerLogData = WorkerLogData.create(workerId, startTime, job,
				LoggingEventTransport.convertFromLog4j(nonParseLogEvents), executionResult.inputDeltas().values(),
				executionResult.state().getResult());

		// The critical event is recorded before interactions and the worker log are inserted; a
		// storage failure here prevents both later inserts.
		logCriticalEvent(job, startTime);

		logInteractions(job, nonParseLogEvents);
		insertWorkerLogIntoIndex(job, workerLogData);
	}

	private List<LogEvent> mergeLogEvents(TriggerExecutionResult executionResult) {
		List<LogEvent> loggingEvents = new ArrayList<>(executionResult.loggingEvents());
		// Events from the job thread are already in order; sorting is only needed when events from
		// supporting threads were added. For example, events at 100, 300 plus a helper event at
		// 200 become 100, 200, 300.
		if (!additionalLogEvents.isEmpty()) {
			loggingEvents.addAll(additionalLogEvents);
			// Sort by timestamp so that logs from parallel threads are not grouped together erratically
			loggingEvents.sort(Comparator.comparingLong(LogEvent::getTimeMillis));
		}
		return loggingEvents;
	}

	/** Stores recorded interaction logs in the {@link ProjectInteractionLogIndex}. */
	private void logInteractions(JobDescriptor job, List<LogEvent> logEvents) throws StorageException {
		List<LogEvent> interactionLogEvents = CollectionUtils.filter(logEvents, LoggingUtils::isInteractionLog);
		if (interactionLogEvents.isEmpty()) {
			return;
		}
		InternalProjectId projectId = job.getInternalProjectId();
		if (SchedulingConstants.isMaintenance(projectId)) {
			indexLayer.openGlobalIndex(GlobalInteractionLogIndex.class)
					.insertInteractionLogs(ShortInteractionLog.convert(job.getTriggerId(),
							job.getSchedulingCommitDescriptor(),
							SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID, interactionLogEvents));
		} else {
			indexLayer.openNonHistorizedProjectIndex(ProjectInteractionLogIndex.class, projectId)
					.insertInteractionLogs(ShortInteractionLog.convert(job.getTriggerId(),
							job.getSchedulingCommitDescriptor(), projectId, interactionLogEvents));
		}
	}

	/** Filters the parsing errors from the logs and persists them. */
	private List<LogEvent> filterAndHandleParsingErrors(JobDescriptor job, List<LogEvent> logEvents)
			throws StorageException {
		List<LogEvent> parseLogEvents = new ArrayList<>();
		List<LogEvent> otherEvents = new ArrayList<>();
		for (LogEvent logEvent : logEvents) {
			if (LoggingUtils.isParseLog(logEvent)) {
				parseLogEvents.add(logEvent);
			} else {
				otherEvents.add(logEvent);
			}
		}
		// With no parse events, the original list is returned unchanged rather than the copy.
		if (parseLogEvents.isEmpty()) {
			return logEvents;
		}
		// For pre-commit jobs the parse events are dropped entirely and nothing is persisted.
		if (PreCommitUtils.isPrecommitJob(job)) {
			return otherEvents;
		}
		List<ParseLogEntry> logEntries = convertToParseLogEntries(parseLogEvents, job.getSchedulingCommitDescriptor());
		InternalProjectId projectId = job.getInternalProjectId();
		indexLayer.openNonHistorizedProjectIndex(ParseLogIndex.class, projectId).persistLogEntries(logEntries);
		return otherEvents;
	}

	/**
	 * Takes the {@link LogEvent}s parameter and creates a {@link ParseLogEntry} for each of them.
	 */
	public static @NonNull List<ParseLogEntry> convertToParseLogEntries(List<LogEvent> parseLogEvents,
																		@Nullable CommitDescriptor commit) {
		List<ParseLogEntry> logEntries = new ArrayList<>();
		for (LogEvent event : parseLogEvents) {
			// Every event passed here must carry a ParseLogMessage; any other message type makes
			// the cast fail. The origin step name must match an EParseLogOrigin constant, or
			// valueOf throws.
			ParseLogMessage message = (ParseLogMessage) event.getMessage();
			logEntries.add(new ParseLogEntry(EParseLogOrigin.valueOf(message.getParseLogOriginStep()),
					message.getFormattedMessage(), message.getUniformPath(), commit, message.getLineNumber()));
		}
		return logEntries;
	}

	/**
	 * Prepare the temp directory (i.e. create if necessary) and clear it. Returns {@code false} if the temp directory
	 * could not be correctly initialized.
	 */
	private static boolean prepareAndClear(TemporaryDirectory tempDirectory, JobDescriptor job) {
		try {
			FileSystemUtils.ensureDirectoryExists(tempDirectory.getPath());
			// Entries that cannot be deleted only produce a warning and the job still runs; at
			// most five example paths are logged.
			List<Path> undeletableEntries = tempDirectory.clear();
			if (!undeletableEntries.isEmpty()) {
				LOGGER.warn("Could not delete {} entries in temp dir {} before job {}, for example {}.",
						undeletableEntries.size(), tempDirectory, job,
						undeletableEntries.subList(0, Math.min(undeletableEntries.size(), 5)));
			}
		} catch (Exception e) {
			LOGGER.atError().withThrowable(e).log("Failed to clear temp dir. " +
					"Rescheduling job {} to retry later. " +
					"This might delay the job indefinitely. " +
					"If this error seems systemic, please contact support@vendor.example.", job);
			return false;
		}
		return true;
	}

	/** Store all output deltas as blobs in the delta index and return their IDs */
	private PairList<String, Long> dumpDeltas(TriggerExecutionResult executionResult)
			throws StorageException {
		PairList<String, Long> outputDeltas = new PairList<>();
		PairList<Long, IIndexDelta> valuesToWrite = new PairList<>();

		// Each delta gets its own fresh id, and the returned pairs keep the store name with that
		// id, so a store with three deltas appears three times. All deltas are written in one call
		// after ids are assigned.
		for (Map.Entry<String, List<IIndexDelta>> deltaEntry : executionResult.outputDeltas().entrySet()) {
			String storeName = deltaEntry.getKey();
			List<IIndexDelta> deltas = deltaEntry.getValue();
			for (IIndexDelta delta : deltas) {
				Long deltaId = idGenerator.getNextId();
				valuesToWrite.add(deltaId, delta);
				outputDeltas.add(storeName, deltaId);
			}
		}

		deltaIndex.putDeltas(valuesToWrite);
		return outputDeltas;
	}

	/** Log a fatal exception to the worker log of the job. */
	private void logFatalException(JobDescriptor job, long startTime, Throwable t) throws StorageException {
		LoggingEventTransport loggingEvent = LoggingEventTransport.of(StringUtils.obtainStackTrace(t), ELogLevel.FATAL);

		insertWorkerLogIntoIndex(job,
				WorkerLogData.create(workerId, startTime, job, Collections.singletonList(loggingEvent),
						Collections.emptyList(), ETriggerExecutionResultState.FAILED_BADLY));
	}

	/**
	 * Logs timing and storage performance data collected during a job to the performance index. Failures to store the
	 * data are only logged.
	 */
	private void logPerformanceData(JobDescriptor job, long startTime, StorageProfiler storageProfiler,
									SectionProfilingMonitor profilingMonitor, JobExecutionResult jobResult) {
		if (!shouldLogPerformanceData(job)) {
			return;
		}

		// The job result is mapped back to a trigger state; both error kinds count as a bad
		// failure.
		ETriggerExecutionResultState triggerExecutionResult = switch (jobResult.getResult()) {
			case COMPLETED_SUCCESSFULLY -> ETriggerExecutionResultState.RUN_SUCCESSFULLY;
			case COMPLETED_WITH_ERROR, COMPLETED_WITH_UNRECOVERABLE_ERROR ->
					ETriggerExecutionResultState.FAILED_BADLY;
			case RESCHEDULE_REQUESTED -> ETriggerExecutionResultState.RESCHEDULE_REQUESTED;
		};

		try {
			// Storage failures while recording performance are only logged, so they never change
			// the job result already computed.
			logPerformanceData(job, startTime, storageProfiler, profilingMonitor, triggerExecutionResult);
		} catch (StorageException e) {
			LOGGER.error("Failed to store performance data", e);
		}
	}

	/**
	 * Stores the performance data of the job in the performance index. Also writes a warning to the worker log if the
	 * job exceeded the reporting threshold.
	 */
	private void logPerformanceData(JobDescriptor job, long startTime, StorageProfiler storageProfiler,
									SectionProfilingMonitor profilingMonitor, ETriggerExecutionResultState triggerExecutionResult)
			throws StorageException {
		PerformanceIndexBase performanceIndex = PerformanceIndexBase.open(indexLayer, job.getInternalProjectId());

		// The duration covers everything from start time to now, including result persistence, not
		// just trigger execution.
		long durationMillis = System.currentTimeMillis() - startTime;

		InternalProjectId projectId = job.getInternalProjectId();
		EAnalysisState analysisState = EAnalysisState.LIVE_ANALYSIS;

		// Only non-maintenance projects read their analysis state and get long-job warnings;
		// maintenance jobs always count as live analysis.
		if (!SchedulingConstants.isMaintenance(projectId)) {
			analysisState = indexLayer.openNonHistorizedProjectIndex(ProjectAnalysisProgressIndex.class,
					job.getInternalProjectId()).getAnalysisState();
			if (durationMillis > LONG_JOB_REPORTING_THRESHOLD_MS) {
				WorkerLogData workerLogData = WorkerLogData.create(workerId, startTime, job,
						List.of(LoggingEventTransport.of(
								"Job completed in " + durationMillis + " ms, which exceeds the reporting threshold of " +
										LONG_JOB_REPORTING_THRESHOLD_MS + " ms. " +
										"This is an informational notice; the job was not aborted. " +
										"To adjust the threshold, set the JVM flag " +
										"com.melnevo.worker" + ".max-job-duration (in milliseconds).", ELogLevel.WARN)),
						Collections.emptyList(),
						triggerExecutionResult);
				insertWorkerLogIntoIndex(job, workerLogData);
			}
		}

		PerformanceDetailEntry entry = new PerformanceDetailEntry(analysisState,
				job.getTriggerId().getName(),
				indexLayer.resolveToPrimaryPublicProjectId(job.getInternalProjectId()),
				job.getSchedulingCommitDescriptor(),
				new PerformanceDetailEntry.WorkerPerformanceData(workerId, Instant.ofEpochMilli(startTime),
						Duration.ofMillis(durationMillis), IThreadMemoryMonitor.MEMORY_MONITOR.getMaxMemoryBytes(Thread.currentThread().threadId())),
				supportingThreadPerformance, storageProfiler.getNumberOfCalls(), storageProfiler.getTimeMillis());
		profilingMonitor.appendToEntry(entry);

		// The cast holds because createStorageProfiler creates a DetailedStorageProfiler under the
		// same flag. Detail entries are stored only then, while the aggregate is always updated.
		if (WorkerThread.LOG_PERFORMANCE_DETAILS) {
			entry.setStoreOperationStatisticsByStore(
					((DetailedStorageProfiler) storageProfiler).getOperationStatisticsByStore());
			performanceIndex.addDetailEntry(entry);
		}

		performanceIndex.updateAggregate(entry);
	}

	/** Performance data is not logged for privileged deletion and reanalysis jobs. */
	private static boolean shouldLogPerformanceData(JobDescriptor job) {
		// True for every non-privileged job and for privileged jobs that are neither deletion nor
		// reanalysis.
		return (job.getTriggerId().getTriggerType() != ETriggerType.PRIVILEGED) ||
				!SchedulingConstants.isDeleteOrReanalyze(job);
	}

	/**
	 * Called by supporting worker threads to register the start of a parallel execution of a task run by this worker.
	 */
	/* package */ SilentAutoClosable registerParallelExecution(String supportingWorkerId, ScheduledJob scheduledJob) {
		MelnevoLogAppender.init();
		SilentAutoClosable loggingCleanup = prepareLoggingEnvironment(scheduledJob, publicProjectId);

		// NOTE: We must register before returning from this method in order to avoid clients trying
		// to deregister before even registering.
		parallelExecutions.register();

		Instant startTime = DateTimeUtils.now();
		// The phaser is registered before this point, so the closer can always arrive; start time
		// is taken after registration and setup, so reported durations cover only the caller's
		// work between this call and close.
		return ((SilentAutoClosable) () -> {
			// The appender's events are read on the supporting thread itself, before
			// deregistering, so they are part of the merged job log once the main thread's await
			// returns.
			appendParallelExecutionData(MelnevoLogAppender.getLogEvents(), startTime, supportingWorkerId);

			// NOTE: We must deregister before returning from this lambda in order to avoid clients waiting for
			// arrivals forever.
			parallelExecutions.arriveAndDeregister();
		}).andThen(loggingCleanup);
	}

	/** Appends log events, timing and memory data from a parallel execution to the data collected for this job. */
	private void appendParallelExecutionData(UnmodifiableList<LogEvent> logEvents, Instant startTime,
											 String workerId) {
		additionalLogEvents.addAll(logEvents);
		supportingThreadPerformance.add(new PerformanceDetailEntry.WorkerPerformanceData(workerId, startTime,
				Duration.between(startTime, DateTimeUtils.now()), IThreadMemoryMonitor.MEMORY_MONITOR.getMaxMemoryBytes(Thread.currentThread().threadId())));
	}

	/**
	 * Waits for all parallel executions registered via {@link #registerParallelExecution(String, ScheduledJob)} to
	 * complete.
	 */
	private void awaitParallelExecutions() {
		// The phaser starts with one party for the job thread itself, so this waits only for
		// supporting threads registered since the previous phase; with none registered it returns
		// immediately.
		parallelExecutions.arriveAndAwaitAdvance();
	}

	/**
	 * Marks a new {@link IAnalysisStep} as currently being executed, making sure the {@link #cancelStep} method can
	 * access it. Closing the returned object waits for all parallel executions and unsets the step again.
	 */
	private SilentAutoClosable withAnalysisStep(IAnalysisStep step) {
		// Only one step may be active per executor; a second step before the first is closed is
		// rejected rather than overwriting the reference that cancelStep uses.
		if (!currentlyExecutedStep.compareAndSet(null, step)) {
			throw new IllegalStateException("There is already a different step being executed");
		}
		return () -> {
			// Parallel work of the step must finish before the step is unset, otherwise a
			// cancellation arriving meanwhile would find no step while helper threads still run.
			awaitParallelExecutions();

			// Fails if the reference was changed by someone else while the step ran, which would
			// mean the one-step-at-a-time rule was broken.
			if (!currentlyExecutedStep.compareAndSet(step, null)) {
				throw new IllegalStateException(
						"Unable to unset step %s as a different one is being executed.".formatted(step));
			}
		};
	}

	/**
	 * Cancels the currently executed step, if any. Otherwise, the cancellation is ignored.
	 */
	public void cancelStep(boolean interrupt) {
		// Read once so that a step being unset concurrently cannot turn into null between the
		// check and the cancel call.
		ICancelable delegate = currentlyExecutedStep.get();
		if (delegate == null) {
			return;
		}

		delegate.cancel(interrupt);
	}
}
