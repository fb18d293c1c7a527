/*
 * Builds a plain-text usage and performance report over all tasks in the global
 * `PrecommitStatisticsIndex`, for callers with the view-system-status permission. The endpoint
 * loads the task list once and passes it to five append helpers in a fixed order, each writing one
 * section into a shared `StringBuilder`. These sections cover completion times and polls,
 * incomplete tasks by age, tasks per user, task counts by recency and termination reason, and
 * upload sizes. Numeric series go through `appendQuartiles`, and age buckets go through two strict
 * before/after filters relative to the current time.
 */
package com.melnevo.service.precommit.debug;

import com.google.common.math.Quantiles;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.precommit.PrecommitStatisticsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.NonNull;

/** For debugging purposes to expose details of what is in the {@link PrecommitStatisticsIndex} */
@Path("api/pre-commit/debug/statistics")
public class PreCommitStatisticsService extends ApiBase {

	/**
	 * Each helper ends its section with a newline and the next one starts with "\n\n", so
	 * reordering the calls only reorders the sections.
	 */
	@GET
	@Operation(summary = "Retrieve statistics on usage of the precommit service", description = "Provides various statistics on usage and performance of the precommit feature (exclusively for the new \"precommit3\" feature).", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public String retrievePrecommitStatistics() throws StorageException {
		PrecommitStatisticsIndex index = openGlobalIndex(PrecommitStatisticsIndex.class);
		UnmodifiableList<PrecommitStatisticsIndex.PrecommitTaskInfo> precommitTasks = index.getAllPreCommitTasks();

		StringBuilder result = new StringBuilder();
		result.append(
				"Statistics on precommit tasks executed since creation of this Melnevo instance (since creation of the database).\n");

		appendPrecommitCompletionDurationStatistics(precommitTasks, result);

		appendIncompleteTaskStatistics(precommitTasks, result);

		appendUserStatistics(precommitTasks, result);

		appendTaskCountStatistics(precommitTasks, result);

		appendTaskSizeStatistics(precommitTasks, result);

		return result.toString();
	}

	private static void appendPrecommitCompletionDurationStatistics(
			UnmodifiableList<PrecommitStatisticsIndex.PrecommitTaskInfo> precommitTaskInfos, StringBuilder stringBuilder) {
		// Only tasks with a termination instant count as completed. The cast applies to the
		// millisecond count before dividing, so the seconds keep their fraction: 1500 ms becomes
		// 1.5, not 1.
		List<Double> durationsSeconds = precommitTaskInfos.stream()
				.filter(task -> task.getTaskTerminationInstant() != null)
				.map(task -> (double) Duration.between(task.taskCreationInstant, task.getTaskTerminationInstant())
						.toMillis() / 1000)
				.toList();
		stringBuilder.append("\n\nOverall Time until a precommit task is completed (in seconds):\n");
		appendQuartiles(stringBuilder, durationsSeconds);

		// The same completed-only filter as above is applied, so both series describe the same set
		// of tasks.
		List<Integer> pollingEvents = precommitTaskInfos.stream()
				.filter(task -> task.getTaskTerminationInstant() != null)
				.map(PrecommitStatisticsIndex.PrecommitTaskInfo::getNumberOfPolls).toList();
		stringBuilder.append(
				"\n\nNumber of polling events until a precommit task is completed (not counting the final polling event that returned the precommit results):\n");
		appendQuartiles(stringBuilder, pollingEvents);
	}

	private static void appendIncompleteTaskStatistics(
			UnmodifiableList<PrecommitStatisticsIndex.PrecommitTaskInfo> precommitTasks, StringBuilder result) {
		List<PrecommitStatisticsIndex.PrecommitTaskInfo> incompleteTasks = precommitTasks.stream()
				.filter(task -> task.getTaskTerminationInstant() == null).toList();
		result.append("\n\nStatistics on incomplete precommit tasks:\n");
		result.append(incompleteTasks.size() + " Tasks are currently incomplete.\n");
		// Each bucket is filtered from the previous, smaller list, which is valid because the
		// thresholds grow older (15 minutes, 1 hour, 1 day). For example, 10 incomplete tasks aged
		// 5 minutes, 30 minutes, 2 hours and 3 days are reported as 10, 3, 2, 1 if those are the
		// only old ones among them. Each threshold takes its own `Instant.now()`.
		List<PrecommitStatisticsIndex.PrecommitTaskInfo> olderThanFifteenMinutes = filterTasksCreatedBefore(
				incompleteTasks, Instant.now().minus(15, ChronoUnit.MINUTES));
		result.append("\t").append(
				olderThanFifteenMinutes.size() + " incomplete tasks were started more than 15 minutes ago.\n");
		List<PrecommitStatisticsIndex.PrecommitTaskInfo> olderThanOneHour = filterTasksCreatedBefore(
				olderThanFifteenMinutes, Instant.now().minus(1, ChronoUnit.HOURS));
		result.append("\t").append(olderThanOneHour.size() + " incomplete tasks were started more than an hour ago.\n");
		List<PrecommitStatisticsIndex.PrecommitTaskInfo> olderThanOneDay = filterTasksCreatedBefore(olderThanOneHour,
				Instant.now().minus(1, ChronoUnit.DAYS));
		result.append("\t").append(olderThanOneDay.size() + " incomplete tasks were started more than one day ago.\n");
	}

	private static void appendUserStatistics(
			UnmodifiableList<PrecommitStatisticsIndex.PrecommitTaskInfo> precommitTasks, StringBuilder result) {
		// One counter is incremented per task under its username, so the number of counter values
		// is reported as the number of users. The quartiles of those values describe the tasks
		// started per user.
		CounterSet<String> tasksPerUser = new CounterSet<>();
		for (PrecommitStatisticsIndex.PrecommitTaskInfo task : precommitTasks) {
			tasksPerUser.inc(task.username);
		}
		result.append("\n\n").append(tasksPerUser.values().size()).append(" users started precommit tasks.\n");
		result.append("\nStarted tasks per user:\n");
		appendQuartiles(result, tasksPerUser.values());
	}

	private static void appendTaskCountStatistics(
			UnmodifiableList<PrecommitStatisticsIndex.PrecommitTaskInfo> precommitTasks, StringBuilder result) {
		result.append("\n\nStatistics on precommit tasks:\n");
		result.append("\t").append(precommitTasks.size() + " tasks were started since creation of the database.\n");
		// These buckets narrow from newest-day to newest-15-minutes, each filtered from the
		// previous list with a later threshold. Every printed count is therefore at most the one
		// before it.
		List<PrecommitStatisticsIndex.PrecommitTaskInfo> newerThanOneDay = filterTasksCreatedAfter(precommitTasks,
				Instant.now().minus(1, ChronoUnit.DAYS));
		result.append("\t").append(newerThanOneDay.size() + " tasks were started since one day ago.\n");
		List<PrecommitStatisticsIndex.PrecommitTaskInfo> newerThanOneHour = filterTasksCreatedAfter(newerThanOneDay,
				Instant.now().minus(1, ChronoUnit.HOURS));
		result.append("\t").append(newerThanOneHour.size() + " tasks were started since an hour ago.\n");
		List<PrecommitStatisticsIndex.PrecommitTaskInfo> newerThanFifteenMinutes = filterTasksCreatedAfter(
				newerThanOneHour, Instant.now().minus(15, ChronoUnit.MINUTES));
		result.append("\t").append(newerThanFifteenMinutes.size() + " tasks were started since 15 minutes ago.\n");

		// Tasks still running have no termination reason and are dropped here.
		List<PrecommitStatisticsIndex.EPrecommitTaskTerminationReason> terminationReasons = precommitTasks.stream()
				.map(PrecommitStatisticsIndex.PrecommitTaskInfo::getTaskTerminationReason).filter(Objects::nonNull)
				.toList();

		// The loop iterates over all enum constants, so reasons that never occurred are printed
		// with a count of 0.
		for (PrecommitStatisticsIndex.EPrecommitTaskTerminationReason terminationReason : PrecommitStatisticsIndex.EPrecommitTaskTerminationReason.values()) {
			long numTasksWithCurrentReason = terminationReasons.stream()
					.filter(reason -> reason == terminationReason).count();
			result.append("\t").append(numTasksWithCurrentReason + " tasks were terminated with reason ")
					.append(terminationReason.toString()).append(".\n");
		}
	}

	private static void appendTaskSizeStatistics(
			UnmodifiableList<PrecommitStatisticsIndex.PrecommitTaskInfo> precommitTasks, StringBuilder result) {
		List<Integer> numberOfFilesPerTask = precommitTasks.stream()
				.map(task -> task.numberOfNewOrChangedFiles).toList();
		result.append("\n\nNumber of uploaded files (ignoring deletions) per precommit task:\n");
		appendQuartiles(result, numberOfFilesPerTask);

		List<Integer> numberOfDeletedFilesPerTask = precommitTasks.stream().map(task -> task.numberOfDeletedFiles)
				.toList();
		result.append("\n\nNumber of deleted files per precommit task:\n");
		appendQuartiles(result, numberOfDeletedFilesPerTask);

		List<Long> sizeOfFilesPerTask = precommitTasks.stream().map(task -> task.numberOfContentChars).toList();
		result.append("\n\nSize of uploaded files (ignoring deletions) per precommit task (in number-of-chars):\n");
		appendQuartiles(result, sizeOfFilesPerTask);
	}

	/**
	 * Guava's `Quantiles.compute` rejects an empty dataset, hence the early return. Indexes 0 and
	 * 4 are the minimum and maximum. Values between data points are linearly interpolated: for 1,
	 * 2, 3, 4 the result is min 1.0, quartile1 1.75, median 2.5, quartile3 3.25, max 4.0.
	 */
	private static void appendQuartiles(StringBuilder result, Collection<? extends Number> data) {
		if (data.isEmpty()) {
			result.append("\tno data available\n");
			return;
		}
		Map<Integer, Double> quartiles = Quantiles.quartiles().indexes(0, 1, 2, 3, 4).compute(data);
		result.append("\tmin:       ").append(quartiles.get(0)).append("\n");
		result.append("\tquartile1: ").append(quartiles.get(1)).append("\n");
		result.append("\tmedian:    ").append(quartiles.get(2)).append("\n");
		result.append("\tquartile3: ").append(quartiles.get(3)).append("\n");
		result.append("\tmax:       ").append(quartiles.get(4)).append("\n");
	}

	/**
	 * The comparison is strict, so a task created exactly at the threshold is excluded.
	 */
	private static @NonNull List<PrecommitStatisticsIndex.PrecommitTaskInfo> filterTasksCreatedBefore(
			List<PrecommitStatisticsIndex.PrecommitTaskInfo> precommitTasks, Instant thresholdTimestamp) {
		return precommitTasks.stream().filter(task -> task.taskCreationInstant.isBefore(thresholdTimestamp)).toList();
	}

	/**
	 * This is the strict counterpart of `filterTasksCreatedBefore`: a task created exactly at the
	 * threshold is in neither list.
	 */
	private static @NonNull List<PrecommitStatisticsIndex.PrecommitTaskInfo> filterTasksCreatedAfter(
			List<PrecommitStatisticsIndex.PrecommitTaskInfo> precommitTasks, Instant thresholdTimestamp) {
		return precommitTasks.stream().filter(task -> task.taskCreationInstant.isAfter(thresholdTimestamp)).toList();
	}

}
