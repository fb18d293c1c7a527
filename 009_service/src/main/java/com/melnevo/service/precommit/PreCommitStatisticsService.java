/*
 * Builds a plain-text report on precommit tasks read from a global index. The GET handler loads
 * every task record once and hands that one list and one shared StringBuilder to five append
 * helpers, which add titled sections in call order. Distributions go through appendQuartiles as
 * min, quartiles, median and max. Time-window counts come from chained creation-time filters
 * against Instant.now().
 */
package com.melnevo.service.precommit;

import com.google.common.math.Quantiles;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.precommit.PrecommitStatisticsIndex;
import com.melnevo.index.precommit.PrecommitStatisticsIndex.EPrecommitTaskTerminationReason;
import com.melnevo.index.precommit.PrecommitStatisticsIndex.PrecommitTaskInfo;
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

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Provides various statistics on usage of the precommit service.
 */
@Path("api/debug/pre-commit-statistics")
public class PreCommitStatisticsService extends ApiBase {

	/** Provides statistics on precommit usage. */
	@GET
	@Operation(summary = "Retrieve statistics on usage of the precommit service", description = "Provides various statistics on usage and performance of the precommit feature (exclusively for the new \"precommit3\" feature).", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public String retrievePrecommitStatistics()
			throws StorageException {
		// Every section below is computed from the single task list read here, so all sections
		// describe the same snapshot.
		PrecommitStatisticsIndex index = openGlobalIndex(PrecommitStatisticsIndex.class);

		UnmodifiableList<PrecommitTaskInfo> precommitTasks = index.getAllPreCommitTasks();

		StringBuilder result = new StringBuilder(
				"Statistics on precommit tasks executed since creation of this Melnevo instance "
						+ "(since creation of the database).\n");

		// Call order fixes the order of sections in the returned text; each helper only appends.
		appendPrecommitCompletionDurationStatistics(precommitTasks, result);
		appendIncompleteTaskStatistics(precommitTasks, result);
		appendUserStatistics(precommitTasks, result);
		appendTaskCountStatistics(precommitTasks, result);
		appendTaskSizeStatistics(precommitTasks, result);

		return result.toString();
	}

	private static void appendPrecommitCompletionDurationStatistics(
			UnmodifiableList<PrecommitTaskInfo> precommitTaskInfos,
			StringBuilder stringBuilder) {
		// Only terminated tasks have a duration. Milliseconds are divided by 1000.0 to keep
		// fractions, e.g. 2500 ms becomes 2.5 seconds. Tasks without a termination instant are
		// counted in the incomplete-task section instead.
		List<Double> durationsSeconds = precommitTaskInfos.stream()
				.filter(task -> task.getTaskTerminationInstant() != null).map(
						task -> (Duration.between(task.taskCreationInstant, task.getTaskTerminationInstant())
								.toMillis()) / 1000.0)
				.toList();
		stringBuilder.append("\n\nOverall Time until a precommit task is completed (in seconds):\n");
		appendQuartiles(stringBuilder, durationsSeconds);

		// The same termination filter is applied, so poll counts and durations cover the same set
		// of tasks.
		List<Integer> pollingEvents = precommitTaskInfos.stream()
				.filter(task -> task.getTaskTerminationInstant() != null)
				.map(PrecommitTaskInfo::getNumberOfPolls).toList();
		stringBuilder.append(
				"\n\nNumber of polling events until a precommit task is completed (not counting the final polling event that returned the precommit results):\n");
		appendQuartiles(stringBuilder, pollingEvents);
	}

	private static void appendIncompleteTaskStatistics(
			UnmodifiableList<PrecommitTaskInfo> precommitTasks, StringBuilder result) {
		List<PrecommitTaskInfo> incompleteTasks = precommitTasks.stream()
				.filter(task -> task.getTaskTerminationInstant() == null).toList();
		result.append("\n\nStatistics on incomplete precommit tasks:\n");
		result.append((incompleteTasks.size() + " Tasks are currently incomplete.\n"));
		// Filters are chained, each working on the previous result: a task older than an hour is
		// also older than 15 minutes. For example, a task created two hours ago counts in the
		// 15-minute and one-hour lines but not the one-day line.
		List<PrecommitTaskInfo> olderThanFifteenMinutes = filterTasksCreatedBefore(incompleteTasks,
				Instant.now().minus(15, ChronoUnit.MINUTES));
		result.append("\t").append(olderThanFifteenMinutes.size())
				.append(" incomplete tasks were started more than 15 minutes ago.\n");
		List<PrecommitTaskInfo> olderThanOneHour = filterTasksCreatedBefore(olderThanFifteenMinutes,
				Instant.now().minus(1, ChronoUnit.HOURS));
		result.append("\t").append(olderThanOneHour.size()).append(" incomplete tasks were started more than an hour ago.\n");
		List<PrecommitTaskInfo> olderThanOneDay = filterTasksCreatedBefore(olderThanOneHour,
				Instant.now().minus(1, ChronoUnit.DAYS));
		result.append("\t").append(olderThanOneDay.size()).append(" incomplete tasks were started more than one day ago.\n");
	}

	private static void appendUserStatistics(UnmodifiableList<PrecommitTaskInfo> precommitTasks,
			StringBuilder result) {
		// Counts tasks per username, so the quartiles below describe how many tasks each user
		// started.
		CounterSet<String> tasksPerUser = new CounterSet<>();
		for (PrecommitTaskInfo task : precommitTasks) {
			tasksPerUser.inc(task.username);
		}

		// The number of per-user counts is reported as the number of users. For example, tasks by
		// users a, a and b give counts 2 and 1, so two users, with quartiles taken over [1, 2].
		result.append("\n\n").append(tasksPerUser.values().size()).append(" users started precommit tasks.\n");

		result.append("\nStarted tasks per user:\n");
		appendQuartiles(result, tasksPerUser.values());
	}

	private static void appendTaskCountStatistics(UnmodifiableList<PrecommitTaskInfo> precommitTasks,
			StringBuilder result) {
		result.append("\n\nStatistics on precommit tasks:\n");
		result.append("\t").append(precommitTasks.size()).append(" tasks were started since creation of the database.\n");
		// The windows nest from widest to narrowest, so each filter only scans the survivors of
		// the previous one, and the four counts never increase down the list.
		List<PrecommitTaskInfo> newerThanOneDay = filterTasksCreatedAfter(precommitTasks,
				Instant.now().minus(1, ChronoUnit.DAYS));
		result.append("\t").append(newerThanOneDay.size()).append(" tasks were started since one day ago.\n");
		List<PrecommitTaskInfo> newerThanOneHour = filterTasksCreatedAfter(newerThanOneDay,
				Instant.now().minus(1, ChronoUnit.HOURS));
		result.append("\t").append(newerThanOneHour.size()).append(" tasks were started since an hour ago.\n");
		List<PrecommitTaskInfo> newerThanFifteenMinutes = filterTasksCreatedAfter(newerThanOneHour,
				Instant.now().minus(15, ChronoUnit.MINUTES));
		result.append("\t").append(newerThanFifteenMinutes.size()).append(" tasks were started since 15 minutes ago.\n");

		// Tasks with no termination reason are dropped, so only terminated tasks are counted per
		// reason.
		List<EPrecommitTaskTerminationReason> terminationReasons = precommitTasks.stream()
				.map(PrecommitTaskInfo::getTaskTerminationReason).filter(Objects::nonNull).toList();
		// Iterating over the enum constants, not over the reasons found, prints a line for every
		// reason, including reasons with a count of 0.
		for (EPrecommitTaskTerminationReason terminationReason : EPrecommitTaskTerminationReason.values()) {
			long numTasksWithCurrentReason = terminationReasons.stream()
					.filter(reason -> reason == terminationReason).count();
			result.append("\t").append(numTasksWithCurrentReason).append(" tasks were terminated with reason ")
					.append(terminationReason.toString()).append(".\n");
		}
	}

	private static void appendTaskSizeStatistics(UnmodifiableList<PrecommitTaskInfo> precommitTasks,
			StringBuilder result) {
		List<Integer> numberOfFilesPerTask = precommitTasks.stream().map(task -> task.numberOfNewOrChangedFiles)
				.toList();
		result.append("\n\nNumber of uploaded files (ignoring deletions) per precommit task:\n");
		appendQuartiles(result, numberOfFilesPerTask);

		List<Integer> numberOfDeletedFilesPerTask = precommitTasks.stream()
				.map(task -> task.numberOfDeletedFiles).toList();
		result.append("\n\nNumber of deleted files per precommit task:\n");
		appendQuartiles(result, numberOfDeletedFilesPerTask);

		List<Long> sizeOfFilesPerTask = precommitTasks.stream().map(task -> task.numberOfContentChars).toList();
		result.append("\n\nSize of uploaded files (ignoring deletions) per precommit task (in number-of-chars):\n");
		appendQuartiles(result, sizeOfFilesPerTask);
	}

	/**
	 * Guava's quantile computation throws on an empty dataset, so an empty list, such as when no
	 * task has terminated yet, prints a placeholder instead.
	 */
	private static void appendQuartiles(StringBuilder result, Collection<? extends @NonNull Number> data) {
		if (data.isEmpty()) {
			result.append("\tno data available\n");
			return;
		}
		// Index 0 of the quartile scale is the minimum and 4 the maximum. Guava interpolates
		// linearly between sorted values: for [1, 2, 3, 4] this gives quartile1 1.75, median 2.5
		// and quartile3 3.25.
		Map<@NonNull Integer, @NonNull Double> quartiles = Quantiles.quartiles().indexes(0, 1, 2, 3, 4).compute(data);
		result.append("\tmin:       ").append(quartiles.get(0)).append("\n");
		result.append("\tquartile1: ").append(quartiles.get(1)).append("\n");
		result.append("\tmedian:    ").append(quartiles.get(2)).append("\n");
		result.append("\tquartile3: ").append(quartiles.get(3)).append("\n");
		result.append("\tmax:       ").append(quartiles.get(4)).append("\n");
	}

	/**
	 * isBefore is strict, so a task created exactly at the threshold is not counted.
	 */
	private static @NonNull List<PrecommitTaskInfo> filterTasksCreatedBefore(
			List<PrecommitTaskInfo> precommitTasks, Instant thresholdTimestamp) {
		return precommitTasks.stream().filter(task -> task.taskCreationInstant.isBefore(thresholdTimestamp))
				.toList();
	}

	/**
	 * isAfter is strict, so a task created exactly at the threshold is left out of the newer
	 * window.
	 */
	private static @NonNull List<PrecommitTaskInfo> filterTasksCreatedAfter(
			List<PrecommitTaskInfo> precommitTasks, Instant thresholdTimestamp) {
		return precommitTasks.stream().filter(task -> task.taskCreationInstant.isAfter(thresholdTimestamp))
				.toList();
	}
}
