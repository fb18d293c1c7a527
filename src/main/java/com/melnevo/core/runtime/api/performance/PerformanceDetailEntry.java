package com.melnevo.core.runtime.api.performance;

import com.melnevo.core.runtime.api.progress.EAnalysisState;

import java.io.Serial;
import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler;
import org.solmerio.engine.persistence.store.profiler.StoreOperationStatistics;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Performance data of a single execution of a trigger: the workers that worked on it, the storage accesses and the
 * time spent in the profiled sections. Entries are stored as details and aggregated into
 * {@link PerformanceAggregateEntry}s.
 */
@IndexValueClass
public class PerformanceDetailEntry implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The analysis state in which the trigger was executed. */
	private final EAnalysisState state;

	/** The name of the executed trigger. */
	private final String trigger;

	/** The project for which the trigger was executed. */
	private final PublicProjectId projectId;

	/** The commit for which the trigger was executed or <code>null</code> if there is none. */
	private final @Nullable CommitDescriptor commit;

	/** Performance of the worker that executed the trigger. */
	private final WorkerPerformanceData mainWorkerPerformance;

	/** Performance of the threads that supported the main worker, e.g. by parallel executions. */
	private final List<WorkerPerformanceData> supportingWorkerPerformance;

	/** The number of calls to the storage. */
	private final long storageCalls;

	/** The time spent in storage calls in milliseconds. */
	private final long storageTimeMillis;

	/** The time spent in each profiled section in milliseconds, in the order the sections were added. */
	private final LinkedHashMap<String, Long> sectionTimeMillis = new LinkedHashMap<>();

	/** The detailed statistics of the storage operations by store, if recorded. */
	private @Nullable Map<String, Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics>> storeOperationStatisticsByStore;

	/** Constructor. */
	public PerformanceDetailEntry(EAnalysisState state, String trigger, PublicProjectId projectId,
			@Nullable CommitDescriptor commit, WorkerPerformanceData mainWorkerPerformance,
			List<WorkerPerformanceData> supportingWorkerPerformance, long storageCalls, long storageTimeMillis) {
		this.state = state;
		this.trigger = trigger;
		this.projectId = projectId;
		this.commit = commit;
		this.mainWorkerPerformance = mainWorkerPerformance;
		this.supportingWorkerPerformance = new ArrayList<>(supportingWorkerPerformance);
		this.storageCalls = storageCalls;
		this.storageTimeMillis = storageTimeMillis;
	}

	/** Returns the analysis state in which the trigger was executed. */
	public EAnalysisState getState() {
		return state;
	}

	/** Returns the name of the executed trigger. */
	public String getTrigger() {
		return trigger;
	}

	/** Returns the project for which the trigger was executed. */
	public PublicProjectId getProjectId() {
		return projectId;
	}

	/** Returns the performance of the worker that executed the trigger. */
	public WorkerPerformanceData getMainWorkerPerformance() {
		return mainWorkerPerformance;
	}

	/** Returns the performance of all workers of the execution, the main worker first. */
	public List<WorkerPerformanceData> getWorkerPerformance() {
		List<WorkerPerformanceData> result = new ArrayList<>(supportingWorkerPerformance.size() + 1);
		result.add(mainWorkerPerformance);
		result.addAll(supportingWorkerPerformance);
		return result;
	}

	/** Returns the number of workers that worked on the execution, including the main worker. */
	public int getParallelism() {
		return supportingWorkerPerformance.size() + 1;
	}

	/** Returns the number of calls to the storage. */
	public long getStorageCalls() {
		return storageCalls;
	}

	/** Returns the time spent in storage calls in milliseconds. */
	public long getStorageTimeMillis() {
		return storageTimeMillis;
	}

	/** Returns the time spent in each profiled section in milliseconds. */
	public Map<String, Long> getSectionTimeMillis() {
		return sectionTimeMillis;
	}

	/** Adds the time in milliseconds spent in the named section. */
	public void addSectionTime(String sectionName, long timeMillis) {
		sectionTimeMillis.merge(sectionName, timeMillis, Long::sum);
	}

	/** Returns the detailed statistics of the storage operations by store or <code>null</code> if not recorded. */
	public @Nullable Map<String, Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics>> getStoreOperationStatisticsByStore() {
		return storeOperationStatisticsByStore;
	}

	/** Sets the detailed statistics of the storage operations by store. */
	public void setStoreOperationStatisticsByStore(
			Map<String, Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics>> storeOperationStatisticsByStore) {
		this.storeOperationStatisticsByStore = storeOperationStatisticsByStore;
	}

	/**
	 * Performance of a single worker (thread) working on a trigger execution.
	 *
	 * @param workerId
	 *            the id of the worker.
	 * @param startTime
	 *            when the worker started.
	 * @param duration
	 *            how long the worker worked.
	 * @param maxMemoryBytes
	 *            the maximum memory the worker allocated in bytes.
	 */
	public record WorkerPerformanceData(String workerId, Instant startTime, Duration duration, long maxMemoryBytes)
			implements Serializable {

		/** Returns when the worker finished. */
		public Instant endTime() {
			return startTime.plus(duration);
		}
	}
}
