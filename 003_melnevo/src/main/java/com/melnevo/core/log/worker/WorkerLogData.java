/*
 * Builds and holds the paired short and detailed log entries for one worker run. create derives
 * both entries from the same start time, job descriptor, logging events, input deltas and result
 * state. The detailed entry keeps the events and delta keys. The short entry reduces them to
 * per-level counts, a summed delta size, a failure flag and a finish time. hasErrorsOrWarnings
 * reads only the short entry's counts.
 */
package com.melnevo.core.log.worker;

import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.log.LogCount;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.runtime.impl.analysis.ETriggerExecutionResultState;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * This class stores all worker-run related data.
 */
public class WorkerLogData {

	final ShortWorkerLog shortWorkerLog;
	final DetailedWorkerLog detailedWorkerLog;

	@VisibleForTesting
	public WorkerLogData(ShortWorkerLog shortWorkerLog, DetailedWorkerLog detailedWorkerLog) {
		// Both entries are required to be non-null, so the package-private fields can be read
		// without null checks.
		this.shortWorkerLog = Objects.requireNonNull(shortWorkerLog, "shortWorkerLog");
		this.detailedWorkerLog = Objects.requireNonNull(detailedWorkerLog, "detailedWorkerLog");
	}

	/** Creates the short and detailed log data for a worker run. */
	public static WorkerLogData create(
			String workerId,
			long startTime,
			JobDescriptor job,
			List<LoggingEventTransport> loggingEvents,
			Collection<IIndexDelta> inputDeltas,
			ETriggerExecutionResultState result
	) {
		// Each entry gets its own identifier from a separate freshWithTimestamp call that uses the
		// same start time.
		DetailedWorkerLog detailedWorkerLog = new DetailedWorkerLog(
				LogEntryIdentifier.freshWithTimestamp(startTime),
				loggingEvents,
				result,
				inputDeltas,
				job.getSchedulingReason(),
				job.getRollbackId());

		return new WorkerLogData(
				createShortWorkerLog(workerId, startTime, job, loggingEvents, inputDeltas, result),
				detailedWorkerLog
		);
	}

	/**
	 * Unlike DetailedWorkerLog, this method throws on a null collection, so create needs non-null
	 * deltas; a total above Integer.MAX_VALUE would wrap.
	 */
	private static int getInputDeltaSize(Collection<IIndexDelta> inputDeltas) {
		int inputDeltaSize = 0;

		for (IIndexDelta delta : inputDeltas) {
			inputDeltaSize += delta.size();
		}

		return inputDeltaSize;
	}

	private static ShortWorkerLog createShortWorkerLog(
			String workerId,
			long timestamp,
			JobDescriptor job,
			Collection<LoggingEventTransport> loggingEvents,
			Collection<IIndexDelta> inputDeltas,
			ETriggerExecutionResultState result
	) {
		int debugCount = 0, fatalCount = 0, errorCount = 0, warningCount = 0, infoCount = 0;
		for (LoggingEventTransport event : loggingEvents) {
			switch (event.getLevel()) {
				case DEBUG:
					debugCount++;
					break;
				case FATAL:
					fatalCount++;
					break;
				case ERROR:
					errorCount++;
					break;
				case WARN:
					warningCount++;
					break;
				// Any level without its own case is counted as info.
				default:
					infoCount++;
			}
		}

		// Only FAILED_BADLY counts as failed, and ShortWorkerLog then reports the FATAL index log
		// level.
		boolean hasFailed = result == ETriggerExecutionResultState.FAILED_BADLY;

		int inputDeltaSize = getInputDeltaSize(inputDeltas);
		// The finish time is read now, after the detailed entry is built. For example, a run
		// started at 1000 and logged at 1250 shows "took 250ms".
		return new ShortWorkerLog(workerId,
				job.getInternalProjectId(),
				job.getTriggerId(),
				LogEntryIdentifier.freshWithTimestamp(timestamp),
				System.currentTimeMillis(),
				hasFailed,
				new LogCount(debugCount, infoCount, warningCount, errorCount, fatalCount),
				job.getSchedulingCommitDescriptor(),
				inputDeltaSize
		);
	}

	/**
	 * Returns whether any warnings or more severe messages were logged.
	 */
	public boolean hasErrorsOrWarnings() {
		// True as soon as one warning, error or fatal event is counted.
		return shortWorkerLog.getLogCount().warningAndHigher() > 0;
	}
}
