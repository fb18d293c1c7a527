package com.melnevo.core.log.worker;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.runtime.impl.analysis.ETriggerExecutionResult;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.compare.ComparableUtils;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** Combines all data of a worker log. */
public class WorkerLogData {

	private static final int MAX_LOG_MESSAGES = 10000;

	/** The short log for this entry. */
	final ShortWorkerLog shortWorkerLog;

	/** The detailed log or <code>null</code> if no detailed log exists. */
	final DetailedWorkerLog detailedWorkerLog;

	/** Constructor. */
	@VisibleForTesting
	public WorkerLogData(ShortWorkerLog shortWorkerLog, DetailedWorkerLog detailedWorkerLog) {
		Preconditions.checkNotNull(shortWorkerLog);
		// The short log's hasDetailedLog flag must match whether a detailed log is given.
		// Otherwise an IllegalStateException is thrown.
		Preconditions.checkState(shortWorkerLog.hasDetailedLog == (detailedWorkerLog != null),
				"Must supply detailed worker log if short worker indicates " + " that a detailed worker log exists.");
		this.shortWorkerLog = shortWorkerLog;
		this.detailedWorkerLog = detailedWorkerLog;
	}

	@VisibleForTesting
	public WorkerLogData(ShortWorkerLog shortWorkerLog) {
		this(shortWorkerLog, null);
	}

	/**
	 * Creates worker log data from the given log events. Also determines if we omit
	 * the detailed logs.
	 * 
	 * @param workerId          ID of the Worker which created this log entry.
	 * @param publicProjectId   The publicProjectId ID of the project this entry
	 *                          belongs to.
	 * @param inputDeltas       A list of ({@link IIndexDelta}s that were scheduled
	 *                          by the indexer to the triggered job.
	 * @param jobDescriptor     The job scheduled by the indexer for the worker
	 * @param result            The execution result that resulted by triggering the
	 *                          job
	 * @param workerStartTime   The timestamp that points to the creation of the
	 *                          worker
	 * @param loggingEventsById The logging events that occurred during the
	 *                          execution of the job.
	 */
	public static WorkerLogData create(String workerId, long workerStartTime, JobDescriptor jobDescriptor,
			InternalProjectId publicProjectId, List<LoggingEventTransport> loggingEventsById,
			List<IIndexDelta> inputDeltas, ETriggerExecutionResult result) {
		return create(workerId, workerStartTime, jobDescriptor, publicProjectId, jobDescriptor.getSchedulingCommit(),
				loggingEventsById, inputDeltas, result);
	}

	/**
	 * Creates worker log data from the given log events. Also determines if we omit
	 * the detailed logs.
	 * 
	 * @param workerId          ID of the Worker which created this log entry.
	 * @param publicProjectId   The publicProjectId ID of the project this entry
	 *                          belongs to.
	 * @param commitDescriptor  The specific commit of this log entry.
	 * @param inputDeltas       A list of ({@link IIndexDelta}s that were scheduled
	 *                          by the indexer to the triggered job.
	 * @param jobDescriptor     The job scheduled by the indexer for the worker
	 * @param result            The execution result that resulted by triggering the
	 *                          job
	 * @param workerStartTime   The timestamp that points to the creation of the
	 *                          worker
	 * @param loggingEventsById The logging events that occurred during the
	 *                          execution of the job.
	 */
	public static WorkerLogData create(String workerId, long workerStartTime, JobDescriptor jobDescriptor,
			InternalProjectId publicProjectId, CommitDescriptor commitDescriptor,
			List<LoggingEventTransport> loggingEventsById, List<IIndexDelta> inputDeltas,
			ETriggerExecutionResult result) {
		DetailedWorkerLog detailedWorkerLog = createDetailedWorkerLog(
				LogEntryIdentifier.freshWithTimestamp(workerStartTime), loggingEventsById, result, inputDeltas,
				jobDescriptor.getSchedulingReason(), jobDescriptor.getRollbackId());
		// The short log's hasDetailedLog is derived from the detailed log just built, which keeps
		// the constructor's consistency check satisfied.
		return new WorkerLogData(
				createShortWorkerLog(workerId, workerStartTime, jobDescriptor, publicProjectId, commitDescriptor,
						loggingEventsById, inputDeltas, result, detailedWorkerLog != null), detailedWorkerLog);
	}

	private static int getInputDeltaSize(List<IIndexDelta> inputDeltas) {
		int inputDeltaSize = 0;
		for (IIndexDelta delta : inputDeltas) {
			inputDeltaSize += delta.size();
		}
		return inputDeltaSize;
	}

	private static ShortWorkerLog createShortWorkerLog(String workerId, long workerStartTime,
			JobDescriptor jobDescriptor, InternalProjectId publicProjectId, CommitDescriptor commitDescriptor,
			Collection<LoggingEventTransport> loggingEvents, List<IIndexDelta> inputDeltas,
			ETriggerExecutionResult result, boolean hasDetailedLog) {
		int debugCount = 0;
		int fatalCount = 0;
		int errorCount = 0;
		int warningCount = 0;
		int infoCount = 0;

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
			// Any level not counted above, such as INFO or TRACE, is counted as info.
			default:
				infoCount++;
			}
		}

		// Only FAILED_BADLY marks the log as failed. Other non-success results do not.
		boolean hasFailed = result == ETriggerExecutionResult.FAILED_BADLY;
		int inputDeltaSize = getInputDeltaSize(inputDeltas);
		// Counts are taken from all events before truncation, so they can exceed what the detailed
		// log keeps.
		return new ShortWorkerLog(workerId, publicProjectId, jobDescriptor.getTriggerName(),
				LogEntryIdentifier.freshWithTimestamp(workerStartTime), System.currentTimeMillis(), hasFailed,
				debugCount, fatalCount, errorCount, warningCount, infoCount, commitDescriptor, inputDeltaSize,
				hasDetailedLog);
	}

	/**
	 * Create the detailed worker log from the provided logging events. Omits the
	 * detailed log if the worker executed successfully and produced no logging
	 * events.
	 */
	private static DetailedWorkerLog createDetailedWorkerLog(LogEntryIdentifier loggerId,
			List<LoggingEventTransport> loggingEvents, ETriggerExecutionResult result,
			List<IIndexDelta> scheduledDeltas, String schedulingReason, UUID rollbackId) {
		// A successful run with no events gets no detailed log, so hasDetailedLog becomes false. A
		// failed run always gets one, even when it has no events.
		if (loggingEvents.isEmpty() && result == ETriggerExecutionResult.RUN_SUCCESSFULLY) {
			// ignore successful runs without log
			return null;
		}

		// Truncation only applies above the limit, and the feature toggle can switch it off
		// completely.
		if (loggingEvents.size() > MAX_LOG_MESSAGES && !EFeatureToggle.DISABLE_WORKER_LOG_TRUNCATION.isEnabled()) {
			loggingEvents = truncateLogEvents(loggingEvents, MAX_LOG_MESSAGES);
		}

		return new DetailedWorkerLog(loggerId, loggingEvents, result, scheduledDeltas, schedulingReason, rollbackId);
	}

	@VisibleForTesting
	static List<LoggingEventTransport> truncateLogEvents(List<LoggingEventTransport> loggingEvents,
			int maxLogMessages) {
		if (loggingEvents.size() <= maxLogMessages) {
			return loggingEvents;
		}

		// Group by level
		Map<ELogLevel, List<LoggingEventTransport>> eventsByLevel = new EnumMap<>(ELogLevel.class);
		for (LoggingEventTransport event : loggingEvents) {
			eventsByLevel.computeIfAbsent(event.getLevel(), key -> new ArrayList<>()).add(event);
		}

		// Filter by loglevel
		int remainingMessages = maxLogMessages;
		Map<ELogLevel, Integer> removedMessageCountPerLevel = new EnumMap<>(ELogLevel.class);
		// Levels are visited from most to least severe, so severe events keep their slots first.
		// Once the budget is used up, every event of the lower levels is dropped. Example with max
		// 10: 4 ERROR and 20 INFO keep 4 and 6, and the map records INFO=14.
		for (ELogLevel level : Arrays.asList(ELogLevel.values()).reversed()) {
			List<LoggingEventTransport> events = eventsByLevel.getOrDefault(level, Collections.emptyList());
			if (events.size() > remainingMessages) {
				// clear() on the subList view removes the tail from the list held in
				// eventsByLevel. Within a level the earliest events survive, since the lists keep
				// input order.
				List<LoggingEventTransport> eventsToRemove = events.subList(remainingMessages, events.size());
				removedMessageCountPerLevel.put(level, eventsToRemove.size());
				eventsToRemove.clear();
			}

			// Runs after any trimming, so once a level overflows this reaches exactly zero and
			// later levels keep nothing.
			remainingMessages -= events.size();
		}

		// Sort by creation time and log level
		List<LoggingEventTransport> result = new ArrayList<>(maxLogMessages + 1);
		// Merges the per-level lists in time order, with ties broken by level. Each list must
		// already be in time order for the merged result to be sorted.
		Iterators
				.mergeSorted(
						CollectionUtils.map(eventsByLevel.values(), List::iterator),
						Comparator.comparingLong(LoggingEventTransport::getTime)
								.thenComparing(LoggingEventTransport::getLevel))
				.forEachRemaining(result::add);

		// Add a message at the end about the removed messages
		result.add(new LoggingEventTransport(
				"Log truncated because of size! Removed messages per level: %s".formatted(removedMessageCountPerLevel),
				eventsByLevel.keySet().stream().reduce(ELogLevel.OFF, ComparableUtils::max),
				System.currentTimeMillis()));

		return result;
	}

	/** Returns true if the worker result contains warnings or errors */
	public boolean hasErrorsOrWarnings() {
		// Fatal entries are not counted here, only errors and warnings.
		return shortWorkerLog.getErrorCount() > 0 || shortWorkerLog.getWarningCount() > 0;
	}

}
