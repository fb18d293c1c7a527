package com.melnevo.core.runtime.api.performance;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents one line of performance metrics (scheduler load, worker load, commits/revisions per second and worker queue size)
 * at a given point in time.
 */
@IndexValueClass
public class PerformanceMetricsEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The timestamp this value is for.
	 */
	@JsonProperty("timestamp")
	private final long timestamp;

	/**
	 * The load of the scheduler at this point in time; from 0 to 1, where 1 means maximum load.
	 */
	@JsonProperty("schedulerLoad")
	private final double schedulerLoad;

	/**
	 * The average load of the workers at this point in time; from 0 to 1, where 1 means maximum load.
	 */
	@JsonProperty("workerLoad")
	private final double workerLoad;

	/**
	 * The number of commits per second.
	 */
	@JsonProperty("commitsPerSecond")
	private final double commitsPerSecond;

	/**
	 * The number of (logical) jobs in the queue waiting for the workers to process it, in hundreds.
	 */
	@JsonProperty("workerQueueSizeInHundreds")
	private final double workerQueueSizeInHundreds;

	/**
	 * Constructor
	 * 
	 * @param timestamp        The timestamp this value is for
	 * @param schedulerLoad    The average scheduler load
	 * @param workerLoad       The average worker load
	 * @param commitsPerSecond The average number of commits per second
	 * @param workerQueueSize  The average size of the worker queue
	 */
	public PerformanceMetricsEntry(long timestamp, double schedulerLoad, double workerLoad, double commitsPerSecond,
			double workerQueueSize) {
		this.timestamp = timestamp;
		this.schedulerLoad = schedulerLoad;
		this.workerLoad = workerLoad;
		this.commitsPerSecond = commitsPerSecond;
		// The stored value is divided by 100, e.g. a queue of 250 jobs becomes 2.5.
		this.workerQueueSizeInHundreds = workerQueueSize / 100;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public double getSchedulerLoad() {
		return schedulerLoad;
	}

	public double getWorkerLoad() {
		return workerLoad;
	}

	/**
	 * Returns the per-second value despite the method name.
	 */
	public double getCommitsPerMinute() {
		return commitsPerSecond;
	}

	/**
	 * The size of the queue, measured in hundreds.
	 */
	public double getWorkerQueueSize() {
		return workerQueueSizeInHundreds;
	}

}
