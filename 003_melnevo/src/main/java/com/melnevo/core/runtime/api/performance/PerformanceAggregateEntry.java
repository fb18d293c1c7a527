package com.melnevo.core.runtime.api.performance;

import com.melnevo.core.runtime.api.progress.EAnalysisState;

import java.io.Serializable;
import java.util.IntSummaryStatistics;
import java.util.LinkedHashMap;
import java.util.LongSummaryStatistics;
import java.util.Map;

import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler;
import org.solmerio.engine.persistence.store.profiler.StoreOperationStatistics;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Record for storing aggregate performance statistics that are generated and merged on-the-fly.
 */
@IndexValueClass
public class PerformanceAggregateEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The overall analysis state */
	private final EAnalysisState state;

	/**
	 * The result for which the analysis took place, i.e., the name of the trigger.
	 */
	private final String trigger;
	 /**
	  * The number of executions for which this entry provides statistics.
	  */
	private long executionCount;

	/**
	 * Statistics on the analysis parallelism, i.e., how many threads the analysis step used on average.
	 */
	private final IntSummaryStatisticsHolder triggerParallelism = new IntSummaryStatisticsHolder();

	/**
	 * Statistics on the wall clock analysis time of a trigger, measured on the main worker.
	 */
	private final LongSummaryStatisticsHolder triggerRuntimeMillis = new LongSummaryStatisticsHolder();

	/**
	 * Statistics on the aggregated wall clock analysis time of a trigger (i.e., the time of each worker performing
	 * work for the trigger).
	 */
	private final LongSummaryStatisticsHolder aggregatedWallTimeMillis = new LongSummaryStatisticsHolder();

	/**
	 * Statistics on the maximum memory allocated by the runtime process in bytes.
	 */
	private final LongSummaryStatisticsHolder maxMemoryBytes = new LongSummaryStatisticsHolder();

	/**
	 * Statistics on the number of calls to the storages.
	 */
	private final LongSummaryStatisticsHolder storageCalls = new LongSummaryStatisticsHolder();

	/**
	 * Statistics on the runtime of storage operations in milliseconds.
	 */
	private final LongSummaryStatisticsHolder storageTimeMillis = new LongSummaryStatisticsHolder();

	/**
	 * Statistics on the runtime of detailed sections in milliseconds. Note that not every execution may contain all
	 * sections.
	 */
	private final LinkedHashMap<String, LongSummaryStatisticsHolder> sectionTimeMillis = new LinkedHashMap<>();

	/**
	 * Maps each used storage ID to a map of StoreOperation enums to the aggregated statistics about all store
	 * operations of each type.
	 */
	private Map<String, Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics>> storageOperationStatistics;

	/**
	 * Create a new empty set of statistics.
	 */
	public PerformanceAggregateEntry(EAnalysisState state, String trigger) {
		this.state = state;
		this.trigger = trigger;
	}

	/**
	 * Adds the given details as an execution to the statistics.
	 */
	public void update(PerformanceDetailEntry entry) {
		// Each call counts one execution even though worker loops below may add several samples,
		// so executionCount can differ from the counts inside the statistics.
		executionCount++;

		triggerRuntimeMillis.update(entry.getMainWorkerPerformance().duration().toMillis());

		// Every worker contributes a sample, so these statistics count worker runs rather than
		// executions; e.g. three workers add three durations per update.
		for (var workerPerformanceData : entry.getWorkerPerformance()) {
			aggregatedWallTimeMillis.update(workerPerformanceData.duration().toMillis());
			maxMemoryBytes.update(workerPerformanceData.maxMemoryBytes());
		}

		triggerParallelism.update(entry.getParallelism());
		storageCalls.update(entry.getStorageCalls());
		storageTimeMillis.update(entry.getStorageTimeMillis());

		// Sections absent from an execution are simply not updated, so per-section counts can be
		// lower than executionCount.
		for (var sectionTime : entry.getSectionTimeMillis().entrySet()) {
			sectionTimeMillis.computeIfAbsent(sectionTime.getKey(), key -> new LongSummaryStatisticsHolder())
					.update(sectionTime.getValue());
		}

		mergeStorageOperationStatistics(entry.getStoreOperationStatisticsByStore());
	}

	/**
	 * Merge the additional storage statistics into this entry.
	 *
	 * @param newStoreStatistics the additional storage statistics to add.
	 */
	private void mergeStorageOperationStatistics(
			Map<String, Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics>> newStoreStatistics) {
		// When this entry has no map yet, the incoming map is adopted by reference and later
		// merges change it in place, including the map held by the source.
		if (getStorageOperationStatistics() == null && newStoreStatistics != null) {
			// this entry is empty but new entry has values, simply take them
			storageOperationStatistics = newStoreStatistics;
		} else if (getStorageOperationStatistics() != null && newStoreStatistics != null) {
			// If the incoming map is null, existing statistics stay unchanged.
			aggregateStoreStatistics(newStoreStatistics);
		}
	}

	/**
	 * Aggregate the new storage operation statistics into this entry.
	 */
	private void aggregateStoreStatistics(
			Map<String, Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics>> newStoreStatistics) {
		for (var statisticEntry : newStoreStatistics.entrySet()) {
			getStorageOperationStatistics()
					.merge(statisticEntry.getKey(), statisticEntry.getValue(),
							PerformanceAggregateEntry::mergeStoreStatistics);
		}
	}

	/**
	 * Merge the newly added statistics into the original ones for a single storage.
	 */
	private static Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics> mergeStoreStatistics(
			Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics> oldValue,
			Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics> newValue) {

		// The old per-store map is changed in place, and operations seen on only one side are kept
		// as they are.
		for (var operationStatistic : newValue.entrySet()) {
			oldValue.merge(operationStatistic.getKey(), operationStatistic.getValue(),
					StoreOperationStatistics::aggregate);
		}
		return oldValue;
	}

	/**
	 * Merges the two given entries into a new entry. {@link #getTrigger()} and {@link #getState()} must match for
	 * the two entries.
	 */
	public static PerformanceAggregateEntry merge(PerformanceAggregateEntry entry1, PerformanceAggregateEntry entry2) {
		// Only entries with the same state and trigger may be merged, because the result keeps
		// just one of each.
		CCSMAssert.isTrue(entry1.getState() == entry2.getState(), "States must match!");
		CCSMAssert.isTrue(entry1.getTrigger().equals(entry2.getTrigger()), "Triggers must match!");

		// Both inputs are merged into a fresh entry rather than one into the other, so neither
		// entry's own statistics change; adopted storage maps can still be shared.
		PerformanceAggregateEntry result = new PerformanceAggregateEntry(entry1.getState(), entry1.getTrigger());
		result.merge(entry1);
		result.merge(entry2);
		return result;
	}

	private void merge(PerformanceAggregateEntry entry) {
		executionCount += entry.getExecutionCount();
		triggerRuntimeMillis.merge(entry.triggerRuntimeMillis);
		aggregatedWallTimeMillis.merge(entry.aggregatedWallTimeMillis);
		triggerParallelism.merge(entry.triggerParallelism);
		maxMemoryBytes.merge(entry.maxMemoryBytes);
		storageCalls.merge(entry.storageCalls);
		storageTimeMillis.merge(entry.storageTimeMillis);

		for (var sectionTime : entry.getSectionTimeMillis()) {
			sectionTimeMillis.computeIfAbsent(sectionTime.getKey(), key -> new LongSummaryStatisticsHolder())
					.merge(sectionTime.getValue());
		}

		mergeStorageOperationStatistics(entry.getStorageOperationStatistics());
	}

	/** The overall analysis state */
	public EAnalysisState getState() {
		return state;
	}

	/** The result for which the analysis took place, i.e., the name of the trigger. */
	public String getTrigger() {
		return trigger;
	}

	/** The number of executions for which this entry provides statistics. */
	public long getExecutionCount() {
		return executionCount;
	}

	/** Statistics on the wall clock analysis time of a trigger in milliseconds. */
	public LongSummaryStatistics getTriggerRuntimeMillis() {
		return triggerRuntimeMillis.getStatistics();
	}

	/** Statistics on the aggregated wall clock analysis time of a trigger in milliseconds. */
	public LongSummaryStatistics getAggregatedWallTimeMillis() {
		return aggregatedWallTimeMillis.getStatistics();
	}

	/**
	 * Statistics on the analysis parallelism, i.e., how many threads the analysis step used on average.
	 */
	public IntSummaryStatistics getTriggerParallelism() {
		return triggerParallelism.getStatistics();
	}

	/** Statistics on the maximum memory allocated by the runtime process in bytes. */
	public LongSummaryStatistics getMaxMemoryBytes() {
		return maxMemoryBytes.getStatistics();
	}

	/** Statistics on the calls to the storages. */
	public LongSummaryStatistics getStorageCalls() {
		return storageCalls.getStatistics();
	}

	/** Statistics on the runtime of storage operations, in milliseconds. */
	public LongSummaryStatistics getStorageTimeMillis() {
		return storageTimeMillis.getStatistics();
	}

	/**
	 * Statistics on the runtime of detailed sections in milliseconds. Note that not every execution may contain all
	 * sections.
	 */
	public Iterable<Map.Entry<String, LongSummaryStatistics>> getSectionTimeMillis() {
		// Each iteration builds a new stream, so the iterable can be walked more than once and
		// shows the current sections in insertion order.
		return () -> sectionTimeMillis.entrySet().stream()
				.map(e -> Map.entry(e.getKey(), e.getValue().getStatistics())).iterator();
	}

	/**
	 * Returns the storage operation statistics. Is null if no entry was added yet.
	 */
	public Map<String, Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics>> getStorageOperationStatistics() {
		return storageOperationStatistics;
	}

}
