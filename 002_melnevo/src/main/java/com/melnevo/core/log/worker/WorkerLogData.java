package com.melnevo.core.log.worker;

import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.log.LogCount;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.runtime.impl.analysis.ETriggerExecutionResultState;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.jetbrains.annotations.VisibleForTesting;

/** Wrapper object for the detailed and short worker log of one worker log entry */
public class WorkerLogData {

	/**
	 * Contains only minimal information about the worker execution, used for
	 * performance reasons in pages displaying an overview of all worker executions
	 * of a project. Must not be <code>null</code>.
	 */
	final ShortWorkerLog shortWorkerLog;

	/**
	 * Contains detailed information about the worker execution, e.g. the
	 * logging events. The existence of this log is optional. It
	 * for example does not exist if the worker is running or the detailed worker
	 * log was deleted.
	 */
	final DetailedWorkerLog detailedWorkerLog;

	/** Creates an object for testing purposes with a short worker log */
	@VisibleForTesting
	public WorkerLogData(ShortWorkerLog shortWorkerLog, DetailedWorkerLog detailedWorkerLog) {
		// Detailed log must exist if the corresponding flag has been set in short
		// worker log
		Preconditions.checkNotNull(shortWorkerLog);
		// Both directions are enforced: a detailed log without the flag fails just like a missing
		// detailed log with the flag set.
		Preconditions.checkState(shortWorkerLog.hasDetailedLog == (detailedWorkerLog != null),
				"Must supply detailed worker log if short worker indicates "
						+ " that a detailed worker log exists.");

		this.shortWorkerLog = shortWorkerLog;
		this.detailedWorkerLog = detailedWorkerLog;
	}

	/**
	 * Creates an object for testing purposes without a detailed worker log
	 * behind to simulate that the detailed log was deleted.
	 */
	@VisibleForTesting
	public WorkerLogData(ShortWorkerLog shortWorkerLog) {
		// Passing null here only passes the check if the short log says no detailed log exists.
		this(shortWorkerLog, null);
	}

	/**
	 * Creates an object with a detailed and short worker log constructed from
	 * completely available data from the analysis engine.
	 */
	public static WorkerLogData create(String workerId, long startTime, JobDescriptor job,
			InternalProjectId publicProjectId, List<LoggingEventTransport> loggingEvents,
			Collection<IIndexDelta> inputDeltas, ETriggerExecutionResultState result) {
		// Uses the job's scheduling commit as the result commit; the other overload exists for
		// callers that need a different commit.
		return create(workerId, startTime, job, publicProjectId, job.getSchedulingCommitDescriptor(), loggingEvents,
				inputDeltas, result);
	}

	/**
	 * Creates an object with a detailed and short worker log constructed from
	 * completely available data from the analysis engine.
	 *
	 * @param commit
	 *            the commit that is set as the new (result-) commit of the worker
	 *            log, even if the rollbackId is set
	 */
	public static WorkerLogData create(String workerId, long startTime, JobDescriptor job,
			InternalProjectId publicProjectId, CommitDescriptor commit, List<LoggingEventTransport> loggingEvents,
			Collection<IIndexDelta> inputDeltas, ETriggerExecutionResultState result) {
		// The detailed and short logs each get their own identifier from the same start time, so
		// both are keyed by that timestamp.
		DetailedWorkerLog detailedWorkerLog = new DetailedWorkerLog(LogEntryIdentifier.freshWithTimestamp(startTime),
				loggingEvents, result, inputDeltas, job.getSchedulingReason(), job.getRollbackId());

		// The flag is always true here since the detailed log was just constructed, which keeps
		// the constructor check satisfied.
		return new WorkerLogData(
				createShortWorkerLog(workerId, startTime, job, publicProjectId, commit, loggingEvents, inputDeltas,
						result, detailedWorkerLog != null),
				detailedWorkerLog);
	}

	/**
	 * Sums the sizes of all input deltas; an empty collection gives 0.
	 */
	private static int getInputDeltaSize(Collection<IIndexDelta> inputDeltas) {
		int inputDeltaSize = 0;
		for (IIndexDelta delta : inputDeltas) {
			inputDeltaSize += delta.size();
		}
		return inputDeltaSize;
	}

	private static ShortWorkerLog createShortWorkerLog(String workerId, long startTime, JobDescriptor job,
			InternalProjectId publicProjectId, CommitDescriptor commit, Collection<LoggingEventTransport> loggingEvents,
			Collection<IIndexDelta> inputDeltas, ETriggerExecutionResultState result, boolean hasDetailedLog) {
		/* count logging events according to their severity */
		int debugCount = 0;
		int fatalCount = 0;
		int errorCount = 0;
		int warningCount = 0;
		int infoCount = 0;
		// Levels other than DEBUG, FATAL, ERROR and WARN, such as INFO or TRACE, all fall into the
		// info count.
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
			default:
				infoCount++;
			}
		}

		// Only FAILED_BADLY marks the log as failed; other result states count as not failed.
		boolean hasFailed = result == ETriggerExecutionResultState.FAILED_BADLY;

		int inputDeltaSize = getInputDeltaSize(inputDeltas);

		// The end time is taken now, so the short log records when it was built rather than when
		// the job finished.
		return new ShortWorkerLog(workerId, publicProjectId, job.getTriggerName(),
				LogEntryIdentifier.freshWithTimestamp(startTime), System.currentTimeMillis(), hasFailed,
				new LogCount(debugCount, infoCount, warningCount, errorCount, fatalCount), commit, inputDeltaSize,
				hasDetailedLog);
	}

	/**
	 * Returns <code>true</code> if there are any warning or errors in the short
	 * worker log; <code>false</code> otherwise.
	 */
	public boolean hasErrorsOrWarnings() {
		// Covers warnings, errors and fatal events together; debug and info never make this true.
		return shortWorkerLog.getLogCount().warningAndHigher() > 0;
	}
}
