package com.melnevo.core.runtime.api.performance;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;

import java.io.Serializable;
import java.util.Map;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An entry in the {@link PerformanceMetricsIndex} for the resource metrics of all worker lanes at a given time.
 *
 * @param timestamp          The time at which the performance samples were taken (in milliseconds since epoch-start).
 * @param laneMetrics        Maps each worker lane to the latest {@link LaneMetrics}.
 * @param commitsPerSecond   The number of completed revisions per second at the time of recording.
 * @param workerQueueSize    The size of the worker queue.
 */
@IndexValueClass
public record PerformanceMetricsEntry(
		@JsonProperty long timestamp,
		@JsonProperty Map<EWorkerLane, PerformanceMetricsEntry.LaneMetrics> laneMetrics,
		@JsonProperty double commitsPerSecond, @JsonProperty int workerQueueSize) implements Serializable {

	/**
	 * The map is copied so that later changes by the caller do not alter the stored entry;
	 * Map.copyOf throws on a null map, key or value.
	 */
	public PerformanceMetricsEntry {
		// store an immutable copy of the given map
		laneMetrics = Map.copyOf(laneMetrics);
	}

	/**
	 * Metrics for a single worker lane.
	 *
	 * @param schedulerLoad The scheduler load of the worker lane at this time
	 * @param workerLoad The worker load of the worker lane at this time
	 */
	@IndexValueClass
	public record LaneMetrics(
			@JsonProperty double schedulerLoad,
			@JsonProperty double workerLoad) implements Serializable {

	}
}
