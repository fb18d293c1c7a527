/*
 * Measures how much time passed at each count of concurrently active workers, and which triggers
 * ran while only one worker was active, and reports both as plain text. createPerformanceAnalysis
 * pools and state-filters the detail entries of all indexes. calculateTimePerConcurrentJob then
 * sweeps the worker start and end events in time order, filling a map from active-worker count to
 * time and a map from trigger to exclusive time. calculateTotalRuntime and createOutputString turn
 * both maps into percentages of the non-idle time.
 */
package com.melnevo.service.system.performance;

import static java.util.Comparator.comparing;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.performance.PerformanceDetailEntry;
import com.melnevo.core.runtime.api.performance.PerformanceDetailEntry.WorkerPerformanceData;
import com.melnevo.core.runtime.api.performance.PerformanceIndexBase;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;

/** Analyzes how much time the workers of all jobs spent running concurrently. */
@Path("api/debug/performance/trigger/concurrency")
public class TriggerConcurrencyAnalysisService extends PerformanceDataDownloadServiceBase {

	/**
	 * Needs the administrative global permission. While the detail-logging feature toggle is off,
	 * an explanatory text is returned instead of a report.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get a detailed concurrency analysis", description = "Allows downloading the detailed trigger performance analysis. The feature toggle -Dcom.melnevo.log_performance_details=true must be enabled.", tags = "Debugging")
	public String getConcurrencyPerformanceDetails(
			@Parameter(description = "The Analysis States to include, must value from EAnalysisState enum.") @QueryParam("state") List<EAnalysisState> states)
			throws StorageException {
		if (!EFeatureToggle.ENABLE_LOG_PERFORMANCE_DETAILS.isEnabled()) {
			return "The feature toggle -Dcom.melnevo.log_performance_details=true must be enabled.";
		}

		// Without a state parameter all analysis states are kept. EnumSet.copyOf is reached only
		// with a non-empty list, which it requires.
		EnumSet<EAnalysisState> statesToInclude = EnumSet.allOf(EAnalysisState.class);
		if (!states.isEmpty()) {
			statesToInclude = EnumSet.copyOf(states);
		}
		return createPerformanceAnalysis(statesToInclude);
	}

	/** Calculates the amount of time each worker worked in parallel to other workers */
	private String createPerformanceAnalysis(EnumSet<EAnalysisState> statesToInclude) throws StorageException {
		// Details from every index go into one list, so the sweep puts the workers of all projects
		// on a single timeline.
		PairList<PublicProjectId, PerformanceIndexBase> performanceIndexes = openPerformanceIndexes();
		List<PerformanceDetailEntry> allEntries = new ArrayList<>();
		for (int i = 0; i < performanceIndexes.size(); i++) {
			allEntries.addAll(performanceIndexes.getSecond(i).getAllDetails());
		}

		allEntries = CollectionUtils.filter(allEntries, entry -> statesToInclude.contains(entry.getState()));

		// Filled by the sweep as a side effect, keyed by trigger.
		HashMap<String, Duration> timeForSingleThreadJobs = new HashMap<>();
		HashMap<Integer, Duration> timePerConcurrentJobs = calculateTimePerConcurrentJob(allEntries,
				timeForSingleThreadJobs);
		// The total is the time with at least one active worker and is the denominator of every
		// percentage in the report.
		Duration totalTime = calculateTotalRuntime(timePerConcurrentJobs);

		return createOutputString(timeForSingleThreadJobs, timePerConcurrentJobs, totalTime);
	}

	private static @NonNull String createOutputString(HashMap<String, Duration> timeForSingleThreadJobs,
													 HashMap<Integer, Duration> timePerConcurrentJobs, Duration totalTime) {
		StringBuilder builder = new StringBuilder();
		builder.append("Time per worker load (Percent of total time, excluding idle):\n");
		// Buckets print in the map's iteration order. Bucket 0 holds idle time and is skipped, and
		// durations print in ISO-8601 form such as PT18S.
		for (Map.Entry<Integer, Duration> entry : timePerConcurrentJobs.entrySet()) {
			if (entry.getKey() == 0) {
				continue;
			}
			builder.append(entry.getKey())
					.append(": ")
					.append(entry.getValue())
					.append(" (")
					.append(String.format("%2.2f", (entry.getValue().toMillis() / (double) totalTime.toMillis()) * 100))
					.append("%)\n");
		}

		PairList<String, Duration> timePerConcurrentJobsList = PairList.fromMap(timeForSingleThreadJobs);
		// Sorting longest first lets the loop below print the up to ten triggers with the most
		// exclusive time.
		timePerConcurrentJobsList.sort(Comparator.<ImmutablePair<String, Duration>, Duration>comparing(ImmutablePair::getSecond).reversed());

		builder.append("\nTop 10: Time spent by jobs that ran exclusively (Percent of total time, excluding idle):\n");
		for (int i = 0; i < Math.min(10, timePerConcurrentJobsList.size()); i++) {
			builder.append(timePerConcurrentJobsList.getFirst(i))
					.append(": ")
					.append(timePerConcurrentJobsList.getSecond(i))
					.append(" (")
					.append(String.format("%2.2f",
							(timePerConcurrentJobsList.getSecond(i).toMillis() / (double) totalTime.toMillis()) * 100))
					.append("%)\n");
		}
		return builder.toString();
	}

	/**
	 * Uses a sweep algorithm to find out how much time was spent sequentially, in total and per trigger.
	 */
	private static @NonNull HashMap<Integer, Duration> calculateTimePerConcurrentJob(
			List<PerformanceDetailEntry> allEntries, HashMap<String, Duration> timeForSingleThreadJobs) {
		// Each worker run sits in both deques, one ordered by start and one by end, and each turn
		// handles whichever event is due next. Take A at 0–10 s and B at 12–20 s: start A credits
		// bucket 0 with zero, and end A adds 10 s to bucket 1 and gives A's trigger its 10 s.
		// Start B adds the 2 s gap to bucket 0, and end B brings bucket 1 to 18 s and gives B's
		// trigger 8 s.
		Deque<TriggerSpecificWorkerPerformanceData> entriesByStartTime = getEntriesByTime(allEntries,
				WorkerPerformanceData::startTime);
		Deque<TriggerSpecificWorkerPerformanceData> entriesByEndTime = getEntriesByTime(allEntries,
				WorkerPerformanceData::endTime);

		// The first start event is credited to bucket 0 while it has no value, so the span from
		// the epoch is never counted.
		Instant lastEvent = Instant.EPOCH;

		// Holds worker ids; its size is the concurrency level used as bucket key.
		HashSet<String> workersActive = new HashSet<>();

		HashMap<Integer, Duration> timePerConcurrentJobs = new HashMap<>();

		while (!entriesByStartTime.isEmpty() || !entriesByEndTime.isEmpty()) {
			/* Start events are left but no end events: the remaining jobs have not finished yet */
			if (entriesByStartTime.peek() != null && entriesByEndTime.peek() == null) {
				return timePerConcurrentJobs;
			}
			// An effectively final copy of lastEvent is needed inside the lambdas passed to
			// compute.
			Instant finalLastEvent = lastEvent;
			// A start strictly before the next end goes first. On equal instants the end is
			// handled first, so a worker ending exactly when another starts does not count as
			// overlap.
			if (eventIsCompleted(entriesByStartTime, entriesByEndTime)) {
				lastEvent = calculateTimeForConcurrentJob(entriesByStartTime, timePerConcurrentJobs, workersActive,
						finalLastEvent, lastEvent);
				continue;
			}

			TriggerSpecificWorkerPerformanceData newEndedEvent = entriesByEndTime.poll();
			if (newEndedEvent == null) {
				continue;
			}

			// Both credits use the active count that still includes the ending worker, so they
			// must run before the removal below.
			computeTimeForConcurrentJobs(timePerConcurrentJobs, workersActive, finalLastEvent, newEndedEvent);
			computeTimeForSingleThreadJobs(timeForSingleThreadJobs, workersActive, newEndedEvent, finalLastEvent);
			workersActive.remove(newEndedEvent.performanceData().workerId());
			// The next span is measured from this end time.
			lastEvent = newEndedEvent.performanceData().endTime();
		}
		return timePerConcurrentJobs;
	}

	private static Instant calculateTimeForConcurrentJob(Deque<TriggerSpecificWorkerPerformanceData> entriesByStartTime,
														 HashMap<Integer, Duration> timePerConcurrentJobs, HashSet<String> workersActive,
														 Instant finalLastEvent, Instant lastEvent) {
		TriggerSpecificWorkerPerformanceData performanceData = entriesByStartTime.poll();
		if (performanceData == null) {
			return lastEvent;
		}
		WorkerPerformanceData newStartedEvent = performanceData.performanceData();
		// The span since the previous event goes to the concurrency level that held during it,
		// before the new worker is added.
		timePerConcurrentJobs.compute(workersActive.size(),
				(key, value) -> calculateDuration(value, finalLastEvent, newStartedEvent));
		workersActive.add(newStartedEvent.workerId());
		return newStartedEvent.startTime();
	}

	private static Duration calculateDuration(Duration value, Instant finalLastEvent,
											  WorkerPerformanceData newStartedEvent) {
		// A bucket seen for the first time starts at zero here; the span is added only once the
		// bucket already holds a value.
		if (value == null) {
			return Duration.ZERO;
		}
		return value.plus(Duration.between(finalLastEvent, newStartedEvent.startTime()));
	}

	private static void computeTimeForConcurrentJobs(HashMap<Integer, Duration> timePerConcurrentJobs,
													 HashSet<String> workersActive, Instant finalLastEvent,
													 TriggerSpecificWorkerPerformanceData newEndedEvent) {
		// A bucket seen first at an end event receives the full span from the previous event to
		// this end.
		timePerConcurrentJobs.compute(workersActive.size(), (key, value) -> {
			Duration timeInEvent = Duration.between(finalLastEvent, newEndedEvent.performanceData().endTime());
			if (value == null) {
				return timeInEvent;
			}
			return value.plus(timeInEvent);
		});
	}

	private static void computeTimeForSingleThreadJobs(HashMap<String, Duration> timeForSingleThreadJobs,
													   HashSet<String> workersActive, TriggerSpecificWorkerPerformanceData newEndedEvent,
													   Instant finalLastEvent) {
		// Exactly one active worker means the ending worker ran alone since the previous event.
		if (workersActive.size() == 1) {
			timeForSingleThreadJobs.compute(newEndedEvent.trigger(), (key, value) -> {
				// A trigger's first credit is the worker's whole duration; later credits add only
				// the span since the previous event.
				if (value == null) {
					return newEndedEvent.performanceData().duration();
				}
				return value.plus(Duration.between(finalLastEvent, newEndedEvent.performanceData().endTime()));
			});
		}
	}

	/**
	 * Checks whether both a next start and a next end event exist and the next start event happens before the next
	 * end event.
	 */
	private static boolean eventIsCompleted(Deque<TriggerSpecificWorkerPerformanceData> entriesByStartTime,
											Deque<TriggerSpecificWorkerPerformanceData> entriesByEndTime) {
		// Because isBefore is strict, equal start and end instants return false and the end is
		// handled first.
		return (entriesByStartTime.peek() != null && entriesByEndTime.peek() != null && entriesByStartTime.peek()
				.performanceData().startTime().isBefore(entriesByEndTime.peek().performanceData().endTime()));
	}

	/**
	 * Flattens each detail's worker runs, tags each run with its entry's trigger, and sorts them
	 * by the given instant into a LinkedList used as a queue.
	 */
	private static @NonNull Deque<TriggerSpecificWorkerPerformanceData> getEntriesByTime(
			List<PerformanceDetailEntry> allEntries,
			Function<WorkerPerformanceData, Instant> keyExtractor) {
		return allEntries.stream()
				.flatMap(pde -> pde.getWorkerPerformance().stream()
						.map(wp -> new TriggerSpecificWorkerPerformanceData(pde.getTrigger(), wp)))
				.sorted(comparing(TriggerSpecificWorkerPerformanceData::performanceData,
						comparing(keyExtractor))).collect(Collectors.toCollection(LinkedList::new));
	}

	/** Used to retain the triggers for the sweep algorithm. */
	private record TriggerSpecificWorkerPerformanceData(String trigger, WorkerPerformanceData performanceData) {
	}

	/**
	 * Skips bucket 0, the time with no active worker. In the example above, the total is 18 s.
	 */
	private static Duration calculateTotalRuntime(HashMap<Integer, Duration> timePerConcurrentJobs) {
		Duration totalTime = Duration.ZERO;
		for (Map.Entry<Integer, Duration> entry : timePerConcurrentJobs.entrySet()) {
			if (entry.getKey() > 0) {
				totalTime = totalTime.plus(entry.getValue());
			}
		}
		return totalTime;
	}

}
