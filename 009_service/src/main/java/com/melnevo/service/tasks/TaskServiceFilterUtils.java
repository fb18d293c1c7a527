/*
 * Narrows a task list by the request's query options and then orders it, and looks up single tasks
 * by ID. The full pipeline runs the status filter first, then the tag, assignee and author
 * filters, then sorts. A task must pass every active filter to stay in the list. Each filter
 * passes the list through untouched when its option is null or empty. The non-status filters can
 * also run on their own, which lets callers treat status separately.
 */
package com.melnevo.service.tasks;

import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskUtils;
import com.melnevo.service.base.ESortOrder;

import jakarta.ws.rs.NotFoundException;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utility functions for filtering tasks.
 */
public class TaskServiceFilterUtils {

	/** Applies all request filters from the {@link TaskServiceQueryOptions} and sorts the result. */
	protected static List<Task> applyFiltersAndSort(TaskServiceQueryOptions params, List<Task> tasks) {
		// Status is filtered separately so that callers counting statuses can skip it and use
		// applyNonStatusFilters alone.
		tasks = filterByStatus(params, tasks);
		tasks = applyNonStatusFilters(params, tasks);
		// Sorting happens in place, so the list returned by the last filter must be modifiable.
		sortTasks(params, tasks);
		return tasks;
	}

	protected static List<Task> applyNonStatusFilters(TaskServiceQueryOptions params, List<Task> tasks) {
		tasks = filterByTag(params, tasks);
		tasks = filterByAssignee(params, tasks);
		tasks = filterByAuthor(params, tasks);
		return tasks;
	}

	private static void sortTasks(TaskServiceQueryOptions params, List<Task> tasks) {
		// The sort property is bound with a default of ID, so it is not checked for null here.
		Comparator<Task> comparator = params.getSortBy().createComparator();
		if (params.getSortOrder() == ESortOrder.DESCENDING) {
			// Only DESCENDING reverses the order; ASCENDING and any other value keep the
			// comparator's natural order.
			comparator = comparator.reversed();
		}
		tasks.sort(comparator);
	}

	/** Filters the tasks by their ID. */
	protected static List<Task> filterByIds(TaskServiceQueryOptions params, List<Task> tasks) {
		List<Integer> ids = params.getIds();
		if (CollectionUtils.isNullOrEmpty(ids)) {
			return tasks;
		}
		// A task is kept when its ID appears anywhere in the requested list, using a linear lookup
		// per task.
		return CollectionUtils.filter(tasks, task -> ids.contains(task.getId()));
	}

	private static List<Task> filterByTag(TaskServiceQueryOptions params, List<Task> tasks) {
		List<String> tags = params.getTags();
		if (CollectionUtils.isNullOrEmpty(tags)) {
			return tasks;
		}
		// Tags match case-insensitively, and a task must carry every requested tag. For example, a
		// request for Bug and ui keeps a task tagged bug, UI and urgent, but drops a task tagged
		// only bug.
		CaseInsensitiveStringSet caseInsensitiveTags = new CaseInsensitiveStringSet(tags);
		Predicate<Task> isContained = task -> {
			CaseInsensitiveStringSet taskSet = new CaseInsensitiveStringSet(task.getTags());
			return taskSet.containsAll(caseInsensitiveTags);
		};
		return CollectionUtils.filter(tasks, isContained);
	}

	/** Filters all tasks that are not in the provided status. */
	protected static List<Task> filterByStatus(TaskServiceQueryOptions params, List<Task> tasks) {
		List<ETaskStatus> statuses = params.getStatuses();
		if (CollectionUtils.isNullOrEmpty(statuses)) {
			return tasks;
		}
		// Collapsing the statuses into a set removes duplicate requested statuses before matching.
		Set<ETaskStatus> statusSet = new HashSet<>(statuses);
		return TaskUtils.filterTasksByStatus(tasks, statusSet);
	}

	private static List<Task> filterByAssignee(TaskServiceQueryOptions params, List<Task> tasks) {
		// The assignee must exactly match one of the requested names, because the names are
		// compared through a plain HashSet.
		return CollectionUtils
				.filter(tasks, new UserTaskFilterPredicate(TaskServiceQueryOptions.ASSIGNEE_PARAMETER_NAME, params,
						(assignees, task) -> assignees.contains(task.getAssignee())));
	}

	private static List<Task> filterByAuthor(TaskServiceQueryOptions params, List<Task> tasks) {
		return CollectionUtils.filter(tasks,
				new UserTaskFilterPredicate(TaskServiceQueryOptions.AUTHOR_PARAMETER_NAME, params,
						(authors, task) -> authors.contains(task.getAuthor())));
	}

	/** Retrieves the task by the given task ID or throws {@link NotFoundException} if the task id could not be found. */
	protected static Task retrieveTask(TaskIndex taskIndex, int taskId) throws StorageException {
		Task task = taskIndex.getTask(taskId);
		if (task == null) {
			// JAX-RS turns this exception into a 404 response for the caller.
			throw new NotFoundException("Task with provided ID " + taskId + " could not be found.");
		}
		return task;
	}

	/**
	 * Shares one predicate between the assignee and author filters. The parameter name chooses
	 * which list from the options to read, and the given check decides whether a task matches.
	 */
	private static class UserTaskFilterPredicate implements Predicate<Task> {
		private final Set<String> userSet;
		private BiPredicate<Set<String>, Task> isContained = null;

		private UserTaskFilterPredicate(String userFilterParameter, TaskServiceQueryOptions params,
				BiPredicate<Set<String>, Task> isContained) {
			this.isContained = isContained;
			List<String> users = null;
			// A name that is neither constant leaves users null, so the predicate then accepts
			// every task.
			if (userFilterParameter.equals(TaskServiceQueryOptions.ASSIGNEE_PARAMETER_NAME)) {
				users = params.getAssignees();
			}
			else if (userFilterParameter.equals(TaskServiceQueryOptions.AUTHOR_PARAMETER_NAME)) {
				users = params.getAuthors();
			}

			// A null set means the filter is inactive, which spares each test from checking for an
			// empty list.
			if (CollectionUtils.isNullOrEmpty(users)) {
				userSet = null;
			}
			else {
				userSet = new HashSet<>(users);
			}
		}

		@Override
		public boolean test(Task task) {
			// The short-circuit means the check runs only when users were requested.
			return userSet == null || isContained.test(userSet, task);
		}

	}
}
