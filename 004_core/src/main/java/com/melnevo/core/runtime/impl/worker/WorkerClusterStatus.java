package com.melnevo.core.runtime.impl.worker;

import com.google.common.base.Preconditions;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.core.runtime.impl.util.BusyTimer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents the current status of the worker cluster.
 */
@IndexValueClass
public class WorkerClusterStatus implements Serializable {

	/** Limit for the number of threads working on the parallel tasks offered by one worker. */
	/* package */ static final int MAX_TRIGGER_PARALLEL_THREADS = MelnevoSystemProperties.MAX_TRIGGER_PARALLEL_THREADS
			.getValue();

	private static final long serialVersionUID = 1L;

	private final String processId;

	/** The threads to report status data for. */
	private final List<WorkerThreadStatus> threadStatuses = new ArrayList<>();

	/** The number of jobs in the job queue. */
	private int jobQueueSize;

	/** The overall scheduler load (the sum of all worker threads) */
	private double schedulerLoad;

	/** The overall load of all worker threads (the sum of all worker threads) */
	private double workerLoad;

	/** The time at which this object was last refreshed. */
	private long lastRefreshed;

	/** The lock for triggering the periodic tasks. */
	private final transient Lock periodicJobSchedulingLock = new ReentrantLock();

	/** The lock for checking for dead connectors. */
	private final transient Lock deadConnectorCheckLock = new ReentrantLock();

	public WorkerClusterStatus(String processId) {
		this.processId = Preconditions.checkNotNull(processId);
	}

	/**
	 * The ID of the process this worker is running on.
	 */
	public String getProcessId() {
		return processId;
	}

	/**
	 * Creates status container for a thread.
	 */
	public WorkerThreadStatus createThreadStatus(String workerId) {
		WorkerThreadStatus workerThreadStatus = new WorkerThreadStatus(workerId);
		// The list is not synchronized; thread statuses are expected to be created while the
		// cluster is being set up, before concurrent reads.
		threadStatuses.add(workerThreadStatus);
		return workerThreadStatus;
	}

	/**
	 * Returns the total scheduler load, summed over all worker threads.
	 */
	public double getSchedulerLoad() {
		return schedulerLoad;
	}

	/**
	 * Returns the total worker execution load, summed over all worker threads.
	 */
	public double getWorkerLoad() {
		return workerLoad;
	}

	/**
	 * Returns the number of worker threads in this cluster.
	 */
	public int getWorkerCount() {
		return threadStatuses.size();
	}

	/**
	 * Returns the number of jobs in the job queue.
	 */
	public int getJobQueueSize() {
		return jobQueueSize;
	}

	/**
	 * Returns the statuses of all worker threads.
	 */
	public List<WorkerThreadStatus> getThreadStatuses() {
		return threadStatuses;
	}

	/**
	 * Prepares the data to be persisted to the index.
	 */
	public void prepareDataForPersistence(int jobQueueSize) {
		this.jobQueueSize = jobQueueSize;
		// Loads are sums of per-thread utilizations, so with 4 threads each at 0.5 the cluster
		// load is 2.0, not an average.
		schedulerLoad = threadStatuses.stream()
				.mapToDouble(threadStatus -> threadStatus.getSchedulingTimer().getUtilization()).sum();
		workerLoad = threadStatuses.stream().mapToDouble(threadStatus -> threadStatus.getOverallBusyTimer().getUtilization())
				.sum();
		// Stored as the refresh time; WorkerIndex drops persisted statuses whose time is too old.
		lastRefreshed = System.currentTimeMillis();
	}

	/**
	 * Returns the last time at which this object was refreshed.
	 */
	public long getLastRefreshed() {
		return lastRefreshed;
	}

	/* package */ Lock getPeriodicJobSchedulingLock() {
		return periodicJobSchedulingLock;
	}

	/* package */ Lock getDeadConnectorCheckLock() {
		return deadConnectorCheckLock;
	}

	/**
	 * Picks a worker that offers a parallel task and takes one of its offered tasks.
	 * 
	 * @param ignoreMaxParallelThreadLimit
	 *            whether this method will ignore the {@link #MAX_TRIGGER_PARALLEL_THREADS} setting.
	 *
	 * @return An empty optional if no parallel tasks were available, otherwise the {@link WorkerThreadStatus} that
	 *         offered the task together with the polled task.
	 */
	/* package */ Optional<Pair<WorkerThreadStatus, Runnable>> findWorkerInNeedOfExecutionSupport(
			boolean ignoreMaxParallelThreadLimit) {
		for (WorkerClusterStatus.WorkerThreadStatus threadStatus : threadStatuses) {
			// A worker whose helpers plus its own thread already reach the limit is skipped. With
			// a limit of 4, a worker with 3 supporters is skipped, since 3 + 1 >= 4.
			if (!ignoreMaxParallelThreadLimit
					&& threadStatus.supportingWorkers.get() + 1 >= MAX_TRIGGER_PARALLEL_THREADS) {
				continue;
			}

			// poll may return null even after other workers were checked, because other threads
			// take tasks from the same deque concurrently.
			@Nullable
			Runnable task = threadStatus.offeredParallelTasks.poll();
			if (task != null) {
				return Optional.of(Pair.createPair(threadStatus, task));
			}
		}
		return Optional.empty();
	}

	/**
	 * Represents the status of a {@link WorkerThread}.
	 */
	@IndexValueClass
	public static class WorkerThreadStatus implements Serializable {

		@IndexValueClass
		public enum EWorkerThreadRunStatus {
			IDLE, RUNNING, CANCELED, ABORTED
		}

		private final static long serialVersionUID = 1L;

		/** The worker ID. */
		private final String workerId;

		/**
		 * Timers, executor, job and offered tasks are transient and only exist in the live
		 * process, not in persisted copies.
		 */
		private final transient BusyTimer overallBusyTimer;

		private final transient BusyTimer schedulingTimer;

		/**
		 * The currently running worker. If none, the thread is idle.
		 */
		private transient @Nullable WorkerJobExecutor currentExecutor;

		/**
		 * The currently running job. If none, the thread is idle.
		 */
		private transient @Nullable ScheduledJob scheduledJob;

		/**
		 * Parallel tasks that are currently offered to this worker for execution.
		 */
		private final transient Deque<Runnable> offeredParallelTasks = new ConcurrentLinkedDeque<>();

		/**
		 * The currently executed project. If null the thread is idle.
		 */
		private PublicProjectId projectId;

		/**
		 * The currently executed task. If null the thread is idle.
		 */
		private String taskName;

		/**
		 * The currently executed commit. If null the thread is idle.
		 */
		private CommitDescriptor commit;

		/**
		 * The worker ID to which this thread provides execution support to (if there is any).
		 * <p>
		 * Note that this will only be used for display purposes.
		 */
		private @Nullable String supportedWorker;

		/**
		 * The beginning of the current execution task.
		 */
		private long startTimestamp;

		private EWorkerThreadRunStatus runState = EWorkerThreadRunStatus.IDLE;

		private boolean cancelable;

		private final AtomicInteger supportingWorkers = new AtomicInteger();

		private WorkerThreadStatus(String workerId) {
			this.workerId = workerId;
			this.overallBusyTimer = new BusyTimer();
			this.schedulingTimer = new BusyTimer();
		}

		/**
		 * Returns the busy timer recording how long this thread has been busy overall.
		 */
		public BusyTimer getOverallBusyTimer() {
			return overallBusyTimer;
		}

		/**
		 * Returns the timer recording the time a worker thread has been scheduling work.
		 */
		public BusyTimer getSchedulingTimer() {
			return schedulingTimer;
		}

		/**
		 * Marks the start of a new task.
		 */
		public synchronized void startTask(PublicProjectId project, String task, CommitDescriptor commit,
				boolean cancelable) {
			startTimestamp = System.currentTimeMillis();
			projectId = project;
			taskName = task;
			this.commit = commit;
			runState = EWorkerThreadRunStatus.RUNNING;
			this.cancelable = cancelable;
		}

		/**
		 * Clears the current task.
		 */
		public synchronized void clear() {
			projectId = null;
			taskName = null;
			commit = null;
			supportedWorker = null;
			runState = EWorkerThreadRunStatus.IDLE;
			cancelable = false;
			// Clearing also resets the supporter count to zero, so the limit check starts fresh
			// for the next task.
			supportingWorkers.set(0);
		}

		/**
		 * Returns the ID for the associated worker thread.
		 */
		public String getWorkerId() {
			return workerId;
		}

		/**
		 * Returns the currently processed project ID.
		 */
		public PublicProjectId getProjectId() {
			return projectId;
		}

		/**
		 * Returns the currently processed task. Null if the thread is idle.
		 */
		public String getTaskName() {
			return taskName;
		}

		/**
		 * Returns the currently processed revision.
		 */
		public CommitDescriptor getCommit() {
			return commit;
		}

		/**
		 * Returns the time stamp at which the current task started.
		 */
		public long getStartTimestamp() {
			return startTimestamp;
		}

		/**
		 * Allows a worker to offer parallel tasks to this worker, i.e. other workers can now pick up the supplied
		 * Runnable-tasks to execute them in parallel.
		 * <p>
		 * If there is for example one task that needs to be parallelized, one can simply offer multiple instances of
		 * that task so (possibly) additional workers can take them up.
		 * <p>
		 * <b>IMPORTANT:</b> Any worker who picks up the offered parallel tasks for execution will poll them. There is no
		 * guarantee about which worker will execute how many tasks of the supplied instances.
		 * 
		 * @param tasks
		 *            The set of tasks that another worker should execute concurrently.
		 * 
		 * @see #participateInTaskExecution()
		 */
		public void offerParallelTasks(Collection<? extends Runnable> tasks) {
			offeredParallelTasks.addAll(tasks);
		}

		/**
		 * Allows a worker to participate in the execution of tasks offered to it by other workers.
		 * <p>
		 * The tasks are picked up in the order they were offered. This is done repeatedly until no more tasks are
		 * available.
		 * 
		 * @see #offerParallelTasks(Collection)
		 */
		public void participateInTaskExecution() {
			// isEmpty and poll are separate steps, so another worker may take the last task in
			// between; the null check covers that case.
			while (!offeredParallelTasks.isEmpty()) {
				@Nullable
				Runnable nextTask = offeredParallelTasks.poll();
				if (nextTask != null) {
					nextTask.run();
				}
			}
		}

		/**
		 * Sets the worker ID to which this thread provides execution support and resets the start time stamp.
		 * <p>
		 * This is only used for display purposes!
		 */
		public void setSupportedWorker(String workerId) {
			// The start time is reset so the display shows how long this thread has been
			// supporting the other worker.
			startTimestamp = System.currentTimeMillis();
			supportedWorker = workerId;
		}

		/**
		 * Returns the worker ID to which this worker is providing execution support, or {@code null} if there is none.
		 */
		public @Nullable String getSupportedWorker() {
			return supportedWorker;
		}

		/**
		 * Returns the worker executing a job in this thread, null if no job is executing
		 */
		public @Nullable WorkerJobExecutor getCurrentExecutor() {
			return currentExecutor;
		}

		/** Returns the job executing on this thread, null if none is executing */
		public @Nullable ScheduledJob getScheduledJob() {
			return scheduledJob;
		}

		/**
		 * Returns the current run status of the worker thread
		 */
		public EWorkerThreadRunStatus getRunState() {
			return runState;
		}

		/**
		 * Attempts to cancel the worker task, or to abort it if {@code interrupt} is set, by delegating to the current
		 * executor. Does nothing if no executor is running.
		 */
		synchronized void cancelTask(boolean interrupt) {
			// Asserts cancelability before the executor null check, so an idle thread that is not
			// cancelable fails the assertion rather than returning quietly.
			CCSMAssert.isTrue(isCancelable(), "Expected task to be cancelable");
			@Nullable
			WorkerJobExecutor executor = currentExecutor;
			if (executor == null) {
				return;
			}

			// The run state is set before the executor is told to cancel, so readers see CANCELED
			// or ABORTED as soon as the request is made.
			runState = interrupt ? EWorkerThreadRunStatus.ABORTED : EWorkerThreadRunStatus.CANCELED;
			executor.cancelStep(interrupt);
		}

		/**
		 * Returns whether this status represents a running task that is cancelable.
		 */
		public boolean isCancelable() {
			return cancelable;
		}

		/**
		 * @param currentExecutor
		 *            Sets the current thread's executor, if this is passed. Otherwise the thread is idle.
		 * @param scheduledJob
		 *            Sets the current thread's job.
		 */
		public void setCurrentExecutorAndJob(WorkerJobExecutor currentExecutor, ScheduledJob scheduledJob) {
			this.currentExecutor = currentExecutor;
			this.scheduledJob = scheduledJob;
		}

		/**
		 * Resets the current executor and job entry to <code>null</code> again, having the current worker be idle.
		 */
		public void resetCurrentExecutorAndJob() {
			setCurrentExecutorAndJob(null, null);
		}

		/**
		 * To how many Runnables this worker is providing execution support to. The caller is responsible for managing this
		 * number.
		 */
		public AtomicInteger getSupportingWorkers() {
			return supportingWorkers;
		}
	}
}
