package com.melnevo.service.tasks;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Retrieves a summary of all tasks. This includes the number of open tasks and the number of other tasks created
 * between the baseline and the given timestamp.
 */
@Path("api/projects/{project}/tasks/summary")
public class TaskSummaryService extends ApiBase {

	/** Returns the number of tasks per status between the baseline and the given timestamp. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get task summary", description = "Retrieves the counts of tasks in each possible task state.", tags = {
			"Tasks" }, responses = {
			@ApiResponse(responseCode = "400", description = "Provided timestamp must be greater than the baseline timestamp.") })
	public Map<ETaskStatus, Integer> getTaskSummary(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@DefaultValue("1") @Parameter(description = "The baseline from which tasks that don't have a task status of open are counted.") @QueryParam("baseline") UnresolvedCommitDescriptor baseline,
			@BeanParam TaskServiceQueryOptions taskQueryParameters)
			throws StorageException {
		HistoryAccessOption historyOption = determineHistoryOption(commit);
		long timestamp = historyOption.getTimestamp();
		// Reading head has no real timestamp, so Long.MAX_VALUE counts every task created up to
		// now.
		if (historyOption.isReadHead()) {
			timestamp = Long.MAX_VALUE;
		}

		// An equal baseline and timestamp is allowed and counts only tasks created at exactly that
		// instant.
		if (baseline.getTimestamp() > timestamp) {
			throw new BadRequestException("Timestamp must be greater than baseline timestamp.");
		}

		return createTaskSummary(baseline.getTimestamp(), timestamp, taskQueryParameters);
	}

	private Map<ETaskStatus, Integer> createTaskSummary(long baselineTimestamp, long maxCreatedTimestamp,
			TaskServiceQueryOptions taskQueryParameters) throws StorageException {

		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		List<Task> tasks = taskIndex.getAllTasks();

		// Since we count all open tasks, which may have been created
		// before the given baseline timestamp, we need to apply the filter to
		// the open tasks differently but consistently from how we filter the closed tasks.
		Function<Task, Boolean> filter = task -> task.getStatus() == ETaskStatus.OPEN || wasCreatedBetween(task,
				baselineTimestamp, maxCreatedTimestamp);

		// Only non-status filters are applied here; a status filter would remove entire buckets
		// from the counts.
		return toFilteredStatusCountMap(TaskServiceFilterUtils.applyNonStatusFilters(taskQueryParameters, tasks), filter);
	}

	/**
	 * Given a list of tasks and a filter criterion, returns a map that, for each possible task status will store how
	 * many tasks with the task status and that fulfill the filter are in the list of tasks.
	 */
	public static Map<ETaskStatus, Integer> toFilteredStatusCountMap(List<Task> tasks, Function<Task, Boolean> filter) {
		CounterSet<ETaskStatus> counterSet = CounterSet.forEnum(ETaskStatus.class);
		// Sets every status to 0 first, so statuses with no tasks still appear in the map.
		counterSet.incAll(List.of(ETaskStatus.values()), 0);
		tasks.stream().filter(filter::apply).map(Task::getStatus).forEach(counterSet::inc);
		return counterSet.toMap();
	}

	public static boolean wasCreatedBetween(Task task, long startTimestamp, long endTimestamp) {
		long createdTimestamp = task.getCreated();
		// Both ends inclusive: with start 100 and end 200, tasks created at 100 or 200 both count.
		return startTimestamp <= createdTimestamp && createdTimestamp <= endTimestamp;
	}

	/** Returns whether the task was last updated between the given timestamps, both ends inclusive. */
	public static boolean wasUpdatedBetween(Task task, long startTimestamp, long endTimestamp) {
		long updatedTimestamp = task.getUpdated();
		return startTimestamp <= updatedTimestamp && updatedTimestamp <= endTimestamp;
	}
}
