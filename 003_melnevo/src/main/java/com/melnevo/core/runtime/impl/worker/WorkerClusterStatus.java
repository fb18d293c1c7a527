package com.melnevo.core.runtime.impl.worker;

import com.google.common.base.Preconditions;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.core.runtime.impl.util.BusyTimer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** The status of the cluster. */
@IndexValueClass
public class WorkerClusterStatus implements Serializable {

	/** @see MelnevoSystemProperties#MAX_TRIGGER_PARALLEL_THREADS */
	static final int MAX_TRIGGER_PARALLEL_THREADS = MelnevoSystemProperties.MAX_TRIGGER_PARALLEL_THREADS.getValue();

	private static final long serialVersionUID = 1L;

	private final String processId;

	private int jobQueueSize;

	private final Map<EWorkerLane, WorkerLaneStatus> laneStatuses;

	private long lastRefreshed;

	/** Ensures this node does not schedule two periodic jobs at the same time. */
	private final transient Lock periodicJobSchedulingLock = new ReentrantLock();

	/** Makes sure the check for dead connectors is not run multiple times in parallel. */
	private final transient Lock deadConnectorCheckLock = new ReentrantLock();

	/** Creates a new instance for the given process. */
	public WorkerClusterStatus(String processId) {
		// The process id becomes part of the storage key, so it must not be null.
		this.processId = Preconditions.checkNotNull(processId);
		laneStatuses = new EnumMap<>(EWorkerLane.class);
		// Every lane gets a status up front, so lookups by lane never return null for a lane in
		// ALL.
		for (EWorkerLane lane : EWorkerLane.ALL) {
			laneStatuses.put(lane, new WorkerLaneStatus(lane));
		}
	}

	/** Returns the id of the process. */
	public String getProcessId() {
		return processId;
	}

	/** Returns the number of jobs in the job queue. */
	public int getJobQueueSize() {
		return jobQueueSize;
	}

	/** Creates the worker status object of a single worker that has just been created. */
	public WorkerThreadStatus createThreadStatus(String workerId, EWorkerLane lane) {
		return laneStatuses.get(lane).createThreadStatus(workerId);
	}

	/** Returns the worker lane status for the given lane. */
	public WorkerLaneStatus getLaneStatus(EWorkerLane lane) {
		return laneStatuses.get(lane);
	}

	/** Returns the statuses of all worker threads for all lanes. */
	public Iterable<WorkerThreadStatus> getThreadStatusesForAllLanes() {
		// Each iteration streams the current lanes afresh rather than a snapshot; the iterable can
		// be walked more than once.
		return () -> laneStatuses.values().stream().map(WorkerLaneStatus::getThreadStatuses)
				.flatMap(Collection::stream).iterator();
	}

	/**
	 * Prepares the data for transit. Followed by a persist step with
	 * {@link WorkerIndex.WorkerClusterStatusAccess#persistClusterStatus}.
	 */
	public void prepareDataForPersistence(int jobQueueSize) {
		this.jobQueueSize = jobQueueSize;

		// Recomputes each lane's summed load from the live timers, because the timers are
		// transient and only the sums survive serialization.
		laneStatuses.values().forEach(WorkerLaneStatus::prepareForPersistence);

		// Stamped after the other fields are set; listing drops statuses whose stamp is older than
		// the allowed age.
		lastRefreshed = System.currentTimeMillis();
	}

	/** Returns the timestamp (in ms since 1970) when this cluster status was last refreshed. */
	public long getLastRefreshed() {
		return lastRefreshed;
	}

	/** Returns the lock to ensure that only one periodic job is scheduled at a time. */
	Lock getPeriodicJobSchedulingLock() {
		return periodicJobSchedulingLock;
	}

	/**
	 * Returns the lock to ensure that the dead connector check is not run multiple times in parallel.
	 */
	Lock getDeadConnectorCheckLock() {
		return deadConnectorCheckLock;
	}

	/**
	 * Finds a worker in the given lane that offered tasks and returns it together with one of its offered tasks.
	 */
	Optional<Pair<WorkerThreadStatus, Runnable>> findWorkerInNeedOfExecutionSupport(EWorkerLane lane,
			boolean ignoreMaxParallelThreadLimit) {
		return laneStatuses.get(lane).findWorkerInNeedOfExecutionSupport(ignoreMaxParallelThreadLimit);
	}

	/** Offers the given tasks of the given worker to other threads that might be idling. */
	public void offerParallelTasks(WorkerThreadStatus threadStatus, Collection<? extends Runnable> tasks) {
		laneStatuses.get(threadStatus.getLane()).offerParallelTasks(threadStatus, tasks);
	}

	/** Status of a worker lane. See {@link WorkerThreadStatus}. */
	@IndexValueClass
	public static class WorkerLaneStatus implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The lane of these worker threads. */
		private final EWorkerLane lane;

		/** The worker thread statuses of all worker threads in this lane. */
		private final List<WorkerThreadStatus> threadStatuses = new ArrayList<>();

		/**
		 * The thread statuses that currently have offered tasks. This is a concurrent key-set of a
		 * {@link ConcurrentHashMap}.
		 */
		private final transient Set<WorkerThreadStatus> statusesWithOfferedTasks = ConcurrentHashMap.newKeySet();

		/** The estimated load on the scheduler, summed over all worker threads of this lane. */
		private double schedulerLoad;

		/** The estimated load on the workers, summed over all worker threads of this lane. */
		private double workerLoad;

		private WorkerLaneStatus(EWorkerLane lane) {
			this.lane = lane;
		}

		private WorkerThreadStatus createThreadStatus(String workerId) {
			WorkerThreadStatus workerThreadStatus = new WorkerThreadStatus(workerId, lane);
			threadStatuses.add(workerThreadStatus);
			return workerThreadStatus;
		}

		private void offerParallelTasks(WorkerThreadStatus threadStatus, Collection<? extends Runnable> tasks) {
			// Tasks are added before the status is registered, so a finder that sees the status in
			// the set also finds its tasks; in the other order it could poll an empty deque and
			// drop the worker again.
			threadStatus.offeredParallelTasks.addAll(tasks);
			statusesWithOfferedTasks.add(threadStatus);
		}

		private Optional<Pair<WorkerThreadStatus, Runnable>> findWorkerInNeedOfExecutionSupport(
				boolean ignoreMaxParallelThreadLimit) {
			// Skips workers whose supporters plus the owner would reach the limit; for example,
			// with a limit of 4 a worker that already has 3 supporters gets no further help unless
			// the limit is ignored.
			for (WorkerThreadStatus threadStatus : statusesWithOfferedTasks) {
				if (!ignoreMaxParallelThreadLimit
						&& threadStatus.supportingWorkers.get() + 1 >= MAX_TRIGGER_PARALLEL_THREADS) {
					continue;
				}
				// Polls instead of peeking, so two finders racing on the same worker can never
				// take the same task; a null result means another thread drained the deque first.
				Runnable task = threadStatus.offeredParallelTasks.poll();
				if (task != null) {
					return Optional.of(Pair.createPair(threadStatus, task));
				} else {
					// Drops a worker from the set once its deque is empty, so later scans skip it;
					// a worker that is dropped here but re-offers tasks is added again.
					forgetIfNothingOffered(threadStatus);
				}
			}

			return Optional.empty();
		}

		/**
		 * Removes the given status from the statuses with offered tasks, unless it has offered tasks again in the
		 * meantime.
		 */
		private void forgetIfNothingOffered(WorkerThreadStatus threadStatus) {
			// Removing before the emptiness check is what closes the race: an offer that lands
			// after the remove is seen by the check, and one that lands before it has already
			// re-added the status itself.
			statusesWithOfferedTasks.remove(threadStatus);

			// check whether we missed any tasks that are offered now from another thread and
			// reregister in that case.
			if (!threadStatus.offeredParallelTasks.isEmpty()) {
				statusesWithOfferedTasks.add(threadStatus);
			}
		}

		private void prepareForPersistence() {
			// Sums the utilization of every thread, so the lane total can exceed 1 when several
			// threads are busy.
			schedulerLoad = threadStatuses.stream().mapToDouble(threadStatus -> {
				return threadStatus.getSchedulingTimer().getUtilization();
			}).sum();

			workerLoad = threadStatuses.stream().mapToDouble(threadStatus -> {
				return threadStatus.getOverallBusyTimer().getUtilization();
			}).sum();
		}

		/** Returns the lane. */
		public EWorkerLane getLane() {
			return lane;
		}

		/** Returns the estimated load on the scheduler, summed over all worker threads of this lane. */
		public double getSchedulerLoad() {
			return schedulerLoad;
		}

		/** Returns the estimated load on the workers, summed over all worker threads of this lane. */
		public double getWorkerLoad() {
			return workerLoad;
		}

		/** Returns the number of workers available. */
		public int getWorkerCount() {
			return threadStatuses.size();
		}

		/** Returns the status of each thread. */
		public UnmodifiableList<WorkerThreadStatus> getThreadStatuses() {
			// Callers get a read-only view, so adding threads stays the job of createThreadStatus.
			return CollectionUtils.asUnmodifiable(threadStatuses);
		}

	}

	/** Status of a single worker. Stored in SolmeRio store. */
	@IndexValueClass
	public static class WorkerThreadStatus implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The ID of the worker. */
		private final String workerId;

		/** The lane for this worker thread. */
		private final EWorkerLane lane;

		/** Tracks how often the worker was busy with something. */
		private final transient BusyTimer overallBusyTimer = new BusyTimer();

		/** Tracks how often the worker was busy doing scheduling/polling work. */
		private final transient BusyTimer schedulingTimer = new BusyTimer();

		/**
		 * The current executor that is known to be used for running a job. See {@link WorkerJobExecutor}.
		 */
		private transient @Nullable WorkerJobExecutor currentExecutor;

		/**
		 * The current scheduled job as originally scheduled in the scheduling filter. See {@link ScheduledJob}.
		 */
		private transient @Nullable ScheduledJob scheduledJob;

		/** Tasks offered by this worker for parallel execution by other workers. */
		private final transient Deque<Runnable> offeredParallelTasks = new ConcurrentLinkedDeque<>();

		/** The project that is/was last active. */
		private PublicProjectId projectId;

		/** The task that is/was last active. */
		private String taskName;

		/** The commit this worker was most recently working on. */
		private CommitDescriptor commit;

		/** The ID of the worker we're currently supporting. */
		private @Nullable String supportedWorker;

		/** The timestamp of the beginning of the current task. */
		private long startTimestamp;

		/** The state of the last run task */
		private EWorkerThreadRunStatus runState = EWorkerThreadRunStatus.IDLE;

		/** Indicates whether the current run can be canceled/aborted. */
		private boolean cancelable;

		/** The number of workers supporting this one in the execution of parallelized steps. */
		private final AtomicInteger supportingWorkers = new AtomicInteger();

		private WorkerThreadStatus(String workerId, EWorkerLane lane) {
			this.workerId = workerId;
			this.lane = lane;
		}

		/** Returns the timer that tracks how often the worker was busy with something. */
		public BusyTimer getOverallBusyTimer() {
			return overallBusyTimer;
		}

		/** Returns the timer that tracks how often the worker was busy doing scheduling/polling work. */
		public BusyTimer getSchedulingTimer() {
			return schedulingTimer;
		}

		/** Method to annotate the worker with details about the job it is currently working on. */
		public synchronized void startTask(PublicProjectId project, String task, CommitDescriptor commit,
				boolean cancelable) {
			startTimestamp = System.currentTimeMillis();
			this.projectId = project;
			this.taskName = task;
			this.commit = commit;
			runState = EWorkerThreadRunStatus.RUNNING;
			this.cancelable = cancelable;
		}

		/**
		 * Called when the job the worker was working on is finished or interrupted (to clear all task-related details).
		 */
		public synchronized void clear() {
			projectId = null;
			taskName = null;
			commit = null;
			supportedWorker = null;
			runState = EWorkerThreadRunStatus.IDLE;
			cancelable = false;
			// Resetting the supporter count lets the next task of this worker start with no
			// supporters counted against the parallel limit.
			supportingWorkers.set(0);
		}

		/** Returns the worker ID. */
		public String getWorkerId() {
			return workerId;
		}

		/** Returns the lane. */
		public EWorkerLane getLane() {
			return lane;
		}

		/** Returns the thread name. */
		public String getThreadName() {
			return lane.getThreadNamePrefix() + " " + workerId;
		}

		/** Returns the project of the current task. It is {@code null} if no task is running. */
		public PublicProjectId getProjectId() {
			return projectId;
		}

		/** Returns the name of the current task. It is {@code null} if no task is running. */
		public String getTaskName() {
			return taskName;
		}

		/** Returns the commit of the current task. It is {@code null} if no task is running. */
		public CommitDescriptor getCommit() {
			return commit;
		}

		/** Returns the timestamp of the beginning of the current task. */
		public long getStartTimestamp() {
			return startTimestamp;
		}

		/** Runs the tasks offered by this worker until none are left. */
		public void participateInTaskExecution() {
			// Several supporters may drain the same deque at once, so the poll can still return
			// null after a non-empty check; the null test covers that case.
			while (!offeredParallelTasks.isEmpty()) {
				Runnable nextTask = offeredParallelTasks.poll();
				if (nextTask != null) {
					nextTask.run();
				}
			}
		}

		/** Returns the ID of the worker we're currently supporting. It is null if no worker is supported. */
		public @Nullable String getSupportedWorker() {
			return supportedWorker;
		}

		/** Sets the supported worker. */
		public void setSupportedWorker(String workerId) {
			// Supporting another worker restarts the task start time, so the displayed duration
			// covers only the support work.
			startTimestamp = System.currentTimeMillis();
			this.supportedWorker = workerId;
		}

		/** See {@link #currentExecutor}. */
		public @Nullable WorkerJobExecutor getCurrentExecutor() {
			return currentExecutor;
		}

		/** See {@link #scheduledJob}. */
		public @Nullable ScheduledJob getScheduledJob() {
			return scheduledJob;
		}

		/** Returns the state of the current task's execution. */
		public EWorkerThreadRunStatus getRunState() {
			return runState;
		}

		/** Cancels the current task, interrupting it if requested. */
		synchronized void cancelTask(boolean interrupt) {
			// Callers must check isCancelable first; with no executor set, the call returns
			// without changing the run state.
			CCSMAssert.isTrue(isCancelable(), "Expected task to be cancelable");
			WorkerJobExecutor executor = currentExecutor;
			if (executor == null) {
				return;
			}
			// The state is set before the executor is told to cancel, so anyone reading the state
			// during shutdown already sees CANCELED or ABORTED.
			runState = interrupt ? EWorkerThreadRunStatus.ABORTED : EWorkerThreadRunStatus.CANCELED;
			executor.cancelStep(interrupt);
		}

		public boolean isCancelable() {
			return cancelable;
		}

		/**
		 * Call when the current task starts.
		 * <p>
		 * The passed references are held until they are {@link #resetCurrentExecutorAndJob reset}.
		 */
		public void setCurrentExecutorAndJob(WorkerJobExecutor currentExecutor, ScheduledJob scheduledJob) {
			this.currentExecutor = Objects.requireNonNull(currentExecutor, "currentExecutor");
			this.scheduledJob = Objects.requireNonNull(scheduledJob, "scheduledJob");
		}

		/** Clears the references to the current job/executor. See also {@link #setCurrentExecutorAndJob}. */
		public void resetCurrentExecutorAndJob() {
			currentExecutor = null;
			scheduledJob = null;
		}

		/** Returns the number of workers supporting this one in the execution of parallelized steps. */
		public AtomicInteger getSupportingWorkers() {
			return supportingWorkers;
		}

		@IndexValueClass
		public enum EWorkerThreadRunStatus {

			/** The run is waiting for a job. */
			IDLE,

			/** A job is being executed. */
			RUNNING,

			/** The run has been canceled and is in the shutdown process. */
			CANCELED,

			/**
			 * The run has been aborted by interrupting the {@link Thread} and is in the shutdown process.
			 */
			ABORTED
		}

	}
}
