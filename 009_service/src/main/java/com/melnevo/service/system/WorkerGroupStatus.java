/*
 * Builds the JSON status of one process's worker group from a WorkerClusterStatus, holding the
 * process id, utilization, job queue size and one WorkerStatus per thread. The constructor makes
 * two passes over the thread statuses. The first pass indexes them by worker id and counts the
 * supporters of each worker, and the second pass creates the per-thread statuses from those
 * tables.
 */
package com.melnevo.service.system;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.runtime.impl.worker.WorkerClusterStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CounterSet;

class WorkerGroupStatus {

	@JsonProperty("processId")
	private final String processId;

	@JsonProperty("workers")
	private final List<WorkerStatus> workers = new ArrayList<>();

	@JsonProperty("utilization")
	private final double utilization;

	@JsonProperty("jobQueueSize")
	private final int jobQueueSize;

	WorkerGroupStatus(WorkerClusterStatus clusterStatus) {
		processId = clusterStatus.getProcessId();
		// Math.max prevents division by zero when the group has no workers.
		utilization = clusterStatus.getWorkerLoad() / Math.max(1, clusterStatus.getWorkerCount());
		jobQueueSize = clusterStatus.getJobQueueSize();

		// The first pass must finish before the second, because a supporting thread can be listed
		// before the worker it supports.
		Map<String, WorkerClusterStatus.WorkerThreadStatus> threadStatusByWorkerId = new HashMap<>();
		CounterSet<String> supportersByWorkerId = new CounterSet<>();
		for (WorkerClusterStatus.WorkerThreadStatus threadStatus : clusterStatus.getThreadStatuses()) {
			threadStatusByWorkerId.put(threadStatus.getWorkerId(), threadStatus);
			if (threadStatus.getSupportedWorker() != null) {
				supportersByWorkerId.inc(threadStatus.getSupportedWorker());
			}
		}
		for (WorkerClusterStatus.WorkerThreadStatus threadStatus : clusterStatus.getThreadStatuses()) {
			// An ordinary worker gets its supporter count. A supporting thread is built from the
			// supported worker's status, so it shows that worker's task while keeping its own id
			// and start time.
			if (threadStatus.getSupportedWorker() == null) {
				WorkerStatus workerStatus = new WorkerStatus(threadStatus, supportersByWorkerId.getValue(
						threadStatus.getWorkerId()));
				workers.add(workerStatus);
			} else {
				WorkerStatus supportingWorkerStatus = new WorkerStatus(threadStatus,
						threadStatusByWorkerId.get(threadStatus.getSupportedWorker()));
				workers.add(supportingWorkerStatus);
			}
		}
	}

	public String getProcessId() {
		return processId;
	}

	public List<WorkerStatus> getWorkers() {
		return workers;
	}
}
