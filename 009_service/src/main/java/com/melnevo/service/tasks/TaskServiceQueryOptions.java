/*
 * Carries the query parameters for task list requests, which JAX-RS binds from the URL through
 * @BeanParam. Callers only read the values through the getters, for filtering, sorting, paging and
 * detail control. Absent list parameters hold no filter values, which the filter code treats as no
 * filtering, and absent int parameters stay 0.
 */
package com.melnevo.service.tasks;

import com.melnevo.index.task.ETaskStatus;
import com.melnevo.service.base.ESortOrder;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/// Common request parameters that are used to retrieve paged task data.
public class TaskServiceQueryOptions {

	private static final String IDS_PARAMETER_NAME = "ids";
	/**
	 * The filter predicate compares against these constants to choose between assignees and
	 * authors, so they must stay equal to the query parameter names.
	 */
	protected static final String ASSIGNEE_PARAMETER_NAME = "assignee";
	protected static final String AUTHOR_PARAMETER_NAME = "author";

	/**
	 * The default of ID means a request without sort-by still yields a comparator, and the sort
	 * code relies on that.
	 */
	@QueryParam("sort-by")
	@DefaultValue("ID")
	@Parameter(description = "Specifies the field to sort tasks by.")
	private ETaskSortProperty sortBy;

	/**
	 * Repeating a parameter collects its values into the list. For example, ids=3&ids=7 gives [3,
	 * 7].
	 */
	@QueryParam(IDS_PARAMETER_NAME)
	@Parameter(description = "Task IDs filter")
	private List<Integer> ids;

	@QueryParam("status")
	@Parameter(description = "Task status filter")
	private List<ETaskStatus> statuses;

	@QueryParam("tag")
	@Parameter(description = "Task tag filter")
	private List<String> tags;

	@QueryParam(ASSIGNEE_PARAMETER_NAME)
	@Parameter(description = "Task assignee filter")
	private List<String> assignees;

	@QueryParam(AUTHOR_PARAMETER_NAME)
	@Parameter(description = "Task author filter")
	private List<String> authors;

	/**
	 * Only DESCENDING is acted on by the sort code, and it reverses the comparator.
	 */
	@QueryParam("sort-order")
	@DefaultValue("ASCENDING")
	@Parameter(description = "Specifies the sort order of requested tasks. One of ascending or descending")
	private ESortOrder sortOrder;

	/**
	 * Per the parameter description, 0 returns all results, and an absent parameter also yields 0.
	 */
	@QueryParam("max")
	@Parameter(description = "Limits the number of tasks returned to the given number. 0 means that all results should be returned.")
	private int maxResultCount;

	@QueryParam("start")
	@Parameter(description = "Specifies start index of requested tasks."
			+ "The tasks returned will start from this index (0 based).")
	private int startIndex;

	@QueryParam("details")
	@DefaultValue("false")
	@Parameter(description = "Defines whether details (list of findings, discussion history) are retrieved. This can be used to reduce the amount of data transferred when retrieving all tasks.)")
	private boolean details;

	/**
	 * Optional branch name parameter used to check whether findings related to this task are still present on that
	 * branch.
	 */
	@QueryParam("branch")
	@Parameter(description = "Optional: The branch for which to determine the findings' removal status")
	private @Nullable String branch;

	public ETaskSortProperty getSortBy() {
		return sortBy;
	}

	public List<Integer> getIds() {
		return ids;
	}

	public List<ETaskStatus> getStatuses() {
		return statuses;
	}

	public List<String> getTags() {
		return tags;
	}

	public List<String> getAssignees() {
		return assignees;
	}

	public List<String> getAuthors() {
		return authors;
	}

	public ESortOrder getSortOrder() {
		return sortOrder;
	}

	public int getMaxResultCount() {
		return maxResultCount;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public boolean isDetailsRequested() {
		return details;
	}

	/**
	 * Returns null when no branch parameter was given.
	 */
	public String getBranchName() {
		return branch;
	}
}
