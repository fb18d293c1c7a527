/*
 * Records one scheduling phase of a worker thread. startPhase stores the phase name, project and
 * start time, and marks the thread status as running a non-cancelable task with no commit.
 * endPhase clears that status and, if asked, writes a performance entry with the start time and
 * the elapsed milliseconds to the project's performance index. If no project is set, it uses the
 * maintenance project. Storage failures are logged and not thrown, so the worker goes on.
 */
package com.melnevo.core.runtime.impl.worker;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.performance.PerformanceDetailEntry;
import com.melnevo.core.runtime.api.performance.PerformanceIndexBase;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Performance profiling helper for a worker thread.
 */
public class WorkerThreadProfilingHelper {

	private static final Logger LOGGER = LogManager.getLogger();

	private final String workerId;

	private final WorkerClusterStatus.WorkerThreadStatus threadStatus;

	private String phaseName;

	private PublicProjectId projectId;

	private long startTimestamp;

	private final IndexLayer indexLayer;

	/** Creates a new profiling helper. */
	public WorkerThreadProfilingHelper(String workerId,
			WorkerClusterStatus.WorkerThreadStatus threadStatus, IndexLayer indexLayer) {
		this.workerId = workerId;
		this.threadStatus = threadStatus;
		this.indexLayer = indexLayer;
	}

	/** Starts recording for the given phase. */
	public void startPhase(String phaseName, PublicProjectId projectId) {
		this.phaseName = phaseName;
		this.projectId = projectId;
		// endPhase subtracts this from the current time: start 1000, end 1450 gives 450 ms.
		startTimestamp = System.currentTimeMillis();

		threadStatus.startTask(projectId, phaseName, null, false);
	}

	/** Reports an exception that occurred for the current phase. */
	public void reportError(Throwable e) {
		LOGGER.error("Critical error during " + phaseName + " (project: " + projectId + ", worker: " + workerId + "): "
				+ e.getMessage(), e);
	}

	/** Ends current phase recording. */
	public void endPhase(boolean logDetails) {
		// Clearing first puts the thread back to idle even if persisting the entry fails.
		threadStatus.clear();

		if (logDetails) {
			long durationMillis = System.currentTimeMillis() - startTimestamp;
			// This local shadows the field; a null field becomes the maintenance project.
			PublicProjectId projectId = Optional.ofNullable(this.projectId)
					.orElse(SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_NAME);
			try {
				PerformanceIndexBase performanceIndex = PerformanceIndexBase.open(indexLayer, projectId);
				PerformanceDetailEntry entry = new PerformanceDetailEntry(EAnalysisState.LIVE_ANALYSIS,
						"Scheduling: " + phaseName, projectId, null,
						new PerformanceDetailEntry.WorkerPerformanceData(workerId, Instant.ofEpochMilli(startTimestamp),
								Duration.ofMillis(durationMillis), 0),
						Collections.emptyList(), 0, 0);
				performanceIndex.addDetailEntry(entry);
			} catch (StorageException e) {
				LOGGER.error("Failed to persist performance data: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Lets a caller set a project known only after the phase began; reportError and endPhase use
	 * it.
	 */
	public void setProjectId(PublicProjectId projectId) {
		this.projectId = projectId;
	}

}
