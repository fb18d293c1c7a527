/*
 * Serves a project's tasks over REST: it reads one task or a filtered, paginated list, creates and
 * updates tasks, changes status or resolution, and lists tags and linked commits. Each endpoint
 * opens the project's TaskIndex. Create and full update drop duplicate finding IDs and blank tags
 * before writing with setTask. Reads look up each task's findings in per-branch tracked-finding
 * indexes, falling back to the default branch, and split them into blacklisted and non-blacklisted
 * groups using the blacklist index at the default branch head. getTasks stores its pre-pagination
 * match count in an instance field, and getTasksWithCount reads that field right after the call.
 */
package com.melnevo.service.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.repository.RepositoryCommitTaskMappingIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.task.ETaskResolution;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.FindingIdWithBranch;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskDiff;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskNotificationUtils;
import com.melnevo.index.task.TaskUtils;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.base.ESortOrder;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * A Service which allows crud operations on tasks.
 */
@Path("api/projects/{project}/tasks")
public class TaskService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Total task count of the last query before pagination was applied.
	 */
	private int totalResolvedTaskCount;

	/**
	 * Returns the detailed task with the given task ID.
	 */
	@GET
	@Path("{id}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get task", description = "Returns the respective task with detailed findings.", tags = {
			"Tasks" })
	public TaskWithDetailedFindings getTask(
			@Parameter(description = "ID of the requested task") @PathParam("id") int taskId,
			@Parameter(description = "The branch for which to show the findings status") @QueryParam("branch") String branch)
			throws StorageException {
		// The null history option is passed on unchanged to openProjectIndex. Unlike the finding
		// lookups below, it does not name a branch head.
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());

		// The task is looked up through the filter utility rather than read from the index
		// directly, so lookup behaviour for an unknown ID comes from that utility.
		Task task = TaskServiceFilterUtils.retrieveTask(taskIndex, taskId);

		// The optional branch overrides the stored branch of each finding, except for
		// requirements-management connector branches.
		return createTaskWithDetailedFindings(task, userAliasLookup, branch);
	}

	/**
	 * Returns all tasks.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get resolved tasks", description = "Returns all available tasks with resolved properties.", tags = {
			"Tasks" })
	public List<ResolvedTask> getResolvedTasks(@BeanParam TaskServiceQueryOptions params) throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());

		// The list endpoint does not use the total count that getTasks leaves in
		// totalResolvedTaskCount. Only getTasksWithCount reads it.
		return getTasks(taskIndex, userAliasLookup, params);
	}

	/**
	 * Returns all available tasks with count.
	 */
	@GET
	@Path("with-count")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get tasks with count", description = "Returns all available tasks with count.", tags = {
			"Tasks" })
	public TasksWithCount getTasksWithCount(@BeanParam TaskServiceQueryOptions params) throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		// Must run before totalResolvedTaskCount is read on the next line, because getTasks sets
		// that field as a side effect.
		List<ResolvedTask> resolvedTasks = getTasks(taskIndex, userAliasLookup, params);
		// nextStartIndex is the request's start plus the number of tasks returned. For example,
		// start 20 with 10 returned tasks gives 30, and start 20 with an empty page gives 20.
		return new TasksWithCount(resolvedTasks, totalResolvedTaskCount, params.getStartIndex() + resolvedTasks.size());
	}

	/**
	 * Creates a new task.
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.EDIT_TASKS)
	@Operation(summary = "Create task", description = "Creates a new task.", tags = { "Tasks" })
	public Task createTask(@RequestBody Task task) throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);

		// The new ID is one more than the number of stored tasks. For example, five stored tasks
		// give ID 6.
		int id = 1 + taskIndex.getAllTasks().size();
		// Stamps timestamps, author, OPEN/NONE state and the ID, and sends the creation
		// notification. This happens before the duplicate-finding and blank-tag cleanup below.
		createNewTask(task, id);
		ensureNoDuplicateFindingIds(task);
		ensureNoBlankTags(task);
		// The task is persisted only after both cleanups, so the stored copy has unique finding
		// IDs and no blank tags.
		taskIndex.setTask(id, task);
		return task;
	}

	/**
	 * Returns the tags used across all tasks of the project, collected by TaskUtils from the
	 * complete, unfiltered task list.
	 */
	@GET
	@Path("tags")
	@Operation(summary = "Get task tags", description = "Allows to retrieve all used task tags.", tags = { "Tasks" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<String> getTaskTags() throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		List<Task> tasks = taskIndex.getAllTasks();
		return TaskUtils.getAllTags(tasks);
	}

	/**
	 * Get commits related to the task.
	 */
	@GET
	@Path("{id}/commits")
	@Operation(summary = "Get task commits", description = "Returns the timestamps of commits associated with a given task.", tags = {
			"Tasks" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<CommitDescriptor> getCommitsForTask(
			@Parameter(description = "ID of the requested task") @PathParam("id") int taskId) throws StorageException {
		RepositoryCommitTaskMappingIndex index = openProjectIndex(RepositoryCommitTaskMappingIndex.class, null);
		// The commit mapping index keys tasks by string, so the numeric path ID is converted with
		// String.valueOf.
		return index.getCommitsForTask(String.valueOf(taskId));
	}

	/**
	 * Removes tags that are empty or whitespace-only. For example, ["ui", " "] becomes ["ui"].
	 */
	private void ensureNoBlankTags(Task task) {
		// Skips the rewrite when no tag is blank, which leaves the task's tag collection
		// untouched.
		if (task.getTags().stream().noneMatch(String::isBlank)) {
			return;
		}
		task.setTags(CollectionUtils.filter(task.getTags(), tag -> !tag.isBlank()));
	}

	/**
	 * Keeps only the first finding for each finding ID and preserves order. The branch plays no
	 * part, so the same ID on two branches counts as a duplicate.
	 */
	private void ensureNoDuplicateFindingIds(Task task) {
		Set<String> seenIds = new HashSet<>();
		ArrayList<FindingIdWithBranch> findings = new ArrayList<>();
		for (FindingIdWithBranch finding : task.getFindings()) {
			if (seenIds.add(finding.getFindingId())) {
				findings.add(finding);
			} else {
				// A later duplicate is dropped and logged, and the request still succeeds.
				LOGGER.error("Task " + task.getId() + " has duplicate finding: " + finding.getFindingId());
			}
		}
		task.setFindings(findings);
	}

	/**
	 * Updates the task with the given ID.
	 */
	@PUT
	@Path("{id}")
	@RequiresProjectPermission(EProjectPermission.EDIT_TASKS)
	@Operation(summary = "Update task", description = "Updates the task with the given ID.", tags = { "Tasks" })
	public Task updateTask(@Parameter(description = "Task id") @PathParam("id") int id,
			@QueryParam("keep-findings") boolean shouldKeepFindings, @RequestBody Task task) throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);

		// Loads the stored version first. The private updateTask below compares it with the
		// request and copies preserved fields from it.
		Task existingTask = TaskServiceFilterUtils.retrieveTask(taskIndex, id);
		ensureNoDuplicateFindingIds(task);
		ensureNoBlankTags(task);
		// The path ID wins over any ID in the request body.
		task.setId(id);
		// Merges stored data into the request's task and documents the differences. It throws
		// IllegalStateException when the request was based on an older version.
		updateTask(task, existingTask, shouldKeepFindings);
		taskIndex.setTask(id, task);
		return task;
	}

	/** Updates the status of the task with the given ID. */
	@PUT
	@Path("{id}/status")
	@RequiresProjectPermission(EProjectPermission.UPDATE_TASK_STATUS)
	@Operation(summary = "Update task status", description = "Updates the status of the task with the given ID.", tags = {
			"Tasks" })
	public Task updateTaskStatus(@Parameter(description = "Task id") @PathParam("id") int id,
			@RequestBody ETaskStatus newStatus) throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);

		Task existingTask = TaskServiceFilterUtils.retrieveTask(taskIndex, id);
		// A request with an unchanged status writes nothing, documents nothing and returns the
		// stored task as it is.
		if (existingTask.getStatus() != newStatus) {
			updateStateAndDocumentChanges(existingTask, newStatus, existingTask.getResolution(), taskIndex);
		}
		return existingTask;
	}

	/** Updates the resolution of the task with the given ID. */
	@PUT
	@Path("{id}/resolution")
	@RequiresProjectPermission(EProjectPermission.UPDATE_TASK_RESOLUTION)
	@Operation(summary = "Update task resolution", description = "Updates the resolution of the task with the given ID.", tags = {
			"Tasks" })
	public Task updateTaskResolution(@Parameter(description = "Task id") @PathParam("id") int id,
			@RequestBody ETaskResolution newResolution) throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);

		Task existingTask = TaskServiceFilterUtils.retrieveTask(taskIndex, id);
		// Mirrors the status endpoint: only a different resolution is written and documented. The
		// current status is passed through unchanged.
		if (existingTask.getResolution() != newResolution) {
			updateStateAndDocumentChanges(existingTask, existingTask.getStatus(), newResolution, taskIndex);
		}
		return existingTask;
	}

	/** Updates the status/resolution, sets the lastStatusUpdate and documents the change. */
	private void updateStateAndDocumentChanges(Task task, ETaskStatus status, ETaskResolution resolution,
			TaskIndex taskIndex) throws StorageException {
		// The change is documented while the task still holds its old status and resolution, and
		// the new values are passed separately. Mutating the task first would leave no old state
		// to document.
		TaskUtils.documentStatusChange(status, resolution, task, serviceInfo.getUser(), serviceInfo.getPrimaryPublicId(),
				serviceInfo.getGlobalStorageSystem());
		task.setLastStatusUpdate(DateTimeUtils.millisNow());
		task.setStatus(status);
		task.setResolution(resolution);

		// Persists under the task's own ID, which retrieveTask loaded from the index.
		taskIndex.setTask(task.getId(), task);
	}

	/**
	 * Returns the filtered, sorted and paginated tasks with their resolved properties.
	 */
	private List<ResolvedTask> getTasks(TaskIndex taskIndex,
			UserAliasLookup userAliasLookup, TaskServiceQueryOptions params) throws StorageException {
		List<Task> tasks = taskIndex.getAllTasks();

		// Sorting by summary depends on open-findings counts, which exist only after resolution.
		// In that case the status and other filters are applied here, and sortBySummaryIfRequired
		// orders the resolved tasks at the end.
		tasks = TaskServiceFilterUtils.filterByIds(params, tasks);
		if (params.getSortBy() == ETaskSortProperty.SUMMARY) {
			tasks = TaskServiceFilterUtils.filterByStatus(params, tasks);
			tasks = TaskServiceFilterUtils.applyNonStatusFilters(params, tasks);
		} else {
			tasks = TaskServiceFilterUtils.applyFiltersAndSort(params, tasks);
		}
		// Recorded before pagination, so the count covers every match rather than only the
		// returned page.
		totalResolvedTaskCount = tasks.size();

		tasks = applyMaxResultsParameter(params, tasks);

		// Findings are resolved only for the tasks on this page. Blacklist data is read at the
		// default branch head, and findings on the requested branch or, failing that, the default
		// branch.
		List<ResolvedTask> resolvedTasks = resolveTasks(tasks, readDefaultBranchHead(), userAliasLookup,
				params.getBranchName(), getDefaultBranchName(), getProjectStorageSystem());
		// Comments and findings are cleared after resolution, so the resolved properties are still
		// computed from them and only the response omits them.
		if (!params.isDetailsRequested()) {
			for (ResolvedTask task : resolvedTasks) {
				task.setComments(null);
				task.setFindings(null);
			}
		}
		return sortBySummaryIfRequired(params, resolvedTasks);
	}

	/** Container for a task with detailed information about the existing and blacklisted findings. */
	protected static final class TaskWithDetailedFindings implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty("task")
		private final ResolvedTask task;

		@JsonProperty("findings")
		private final List<TrackedFinding> findings;

		@JsonProperty("blacklistedFindings")
		private final List<TrackedFinding> blacklistedFindings;

		public TaskWithDetailedFindings(ResolvedTask task, List<TrackedFinding> findings,
				List<TrackedFinding> blacklistedFindings) {
			this.task = task;
			this.findings = findings;
			this.blacklistedFindings = blacklistedFindings;
		}

	}

	/** Tasks with count corresponding to the total tasks which fulfill the criteria. This could be different from
	 * tasks.size() due to pagination. */
	private static class TasksWithCount {
		@JsonProperty("tasks")
		private final List<ResolvedTask> tasks;

		@JsonProperty("totalTaskCount")
		private final int totalTaskCount;

		@JsonProperty("nextStartIndex")
		private final int nextStartIndex;

		public TasksWithCount(Collection<ResolvedTask> tasks, int totalTaskCount, int nextStartIndex) {
			this.tasks = new ArrayList<>(tasks);
			this.totalTaskCount = totalTaskCount;
			this.nextStartIndex = nextStartIndex;
		}
	}

	/**
	 * Orders by open-findings count, ascending by default and reversed for DESCENDING.
	 * ObjectUtils.compare places a null count before any number. List.sort is stable, so tasks
	 * with equal counts keep their previous order.
	 */
	private static List<ResolvedTask> sortBySummaryIfRequired(TaskServiceQueryOptions params,
			List<ResolvedTask> resolvedTasks) {
		if (params.getSortBy() == ETaskSortProperty.SUMMARY) {
			Comparator<ResolvedTask> comparator = (t1, t2) -> ObjectUtils.compare(t1.getOpenFindingsCount(),
					t2.getOpenFindingsCount());
			if (params.getSortOrder() == ESortOrder.DESCENDING) {
				comparator = comparator.reversed();
			}
			resolvedTasks.sort(comparator);
		}
		return resolvedTasks;
	}

	/**
	 * Applies startIndex and maxResultCount, where a maximum of 0 means no limit.
	 */
	private static List<Task> applyMaxResultsParameter(TaskServiceQueryOptions params, List<Task> tasks) {
		int taskListSize = tasks.size();
		int start = params.getStartIndex();
		int max = params.getMaxResultCount();
		if (max == 0) {
			max = taskListSize;
		}
		// For example, 25 tasks with start 20 and max 10 give end min(30, 25) = 25, so five tasks
		// are returned.
		int end = Math.min(start + max, taskListSize);
		// A start at or past the end, such as start 30 on 25 tasks, yields an empty list instead
		// of an invalid subList call.
		if (start >= end) {
			return new ArrayList<>();
		}
		// subList returns a view of the filtered list, not a copy.
		return tasks.subList(start, end);
	}

	/**
	 * Returns resolved tasks which contain their findings.
	 *
	 * @param branchName
	 *            The name of the branch on which the findings of the tasks should be looked up, or {@code null} to
	 *            keep the branches stored with the findings.
	 * @param defaultBranch
	 *            The default branch of the project, on which findings not found on their branch are looked up.
	 * @param storageSystem
	 *            The storage system of the project of the tasks.
	 */
	static List<ResolvedTask> resolveTasks(List<Task> tasks, HistoryAccessOption historyAccessOption,
			UserAliasLookup userAliasLookup, @Nullable String branchName, String defaultBranch,
			CommitResolvingStorageSystem storageSystem) throws StorageException {
		// The two lists gather the findings of all tasks: findingWithBranch for the per-branch
		// lookup and findingsIds for the blacklist lookup.
		List<FindingIdWithBranch> findingWithBranch = new ArrayList<>();
		List<String> findingsIds = new ArrayList<>();
		for (Task task : tasks) {
			findingWithBranch.addAll(task.getFindings());
			findingsIds.addAll(task.getFindingIds());
		}
		// A given branch replaces the branch of each collected finding, except those on
		// requirements-management connector branches.
		if (branchName != null) {
			findingWithBranch.forEach(finding -> updateFindingBranchName(branchName, finding));
		}
		List<TrackedFinding> findings = getFindings(findingWithBranch, defaultBranch, storageSystem);

		List<FindingBlacklistInfo> findingBlacklistInfos = getBlacklistInfos(findingsIds,
				historyAccessOption, storageSystem);

		// Both maps are keyed by finding ID, so a finding referenced by several tasks is looked up
		// once and then handed to each task that references it.
		Map<String, TrackedFinding> blacklistedFindings = collectBlacklistedFindings(findings, findingBlacklistInfos);
		Map<String, TrackedFinding> nonBlacklistedFindings = collectNonBlacklistedFindings(findings, blacklistedFindings);

		// A task none of whose findings were found gets no entry in either map.
		Map<Integer, List<TrackedFinding>> taskIdToBlacklistedFindings = matchTasksToFindings(tasks,
				blacklistedFindings);
		Map<Integer, List<TrackedFinding>> taskIdToNonBlacklistedFindings = matchTasksToFindings(tasks,
				nonBlacklistedFindings);

		return ResolvedTask.resolve(tasks, userAliasLookup, taskIdToBlacklistedFindings,
				taskIdToNonBlacklistedFindings);
	}

	private static Map<Integer, List<TrackedFinding>> matchTasksToFindings(List<Task> tasks,
			Map<String, TrackedFinding> findings) {
		Map<Integer, List<TrackedFinding>> taskToFindings = new HashMap<>();
		for (Task task : tasks) {
			for (String findingId : task.getFindingIds()) {
				TrackedFinding finding = findings.get(findingId);
				if (finding != null) {
					// Each task ID gets its list only when its first matching finding appears.
					// Missing IDs are skipped silently.
					taskToFindings.computeIfAbsent(task.getId(), x -> new ArrayList<>()).add(finding);
				}
			}
		}
		return taskToFindings;
	}

	private TaskWithDetailedFindings createTaskWithDetailedFindings(Task task, UserAliasLookup userAliasLookup,
			@Nullable String branchName) throws StorageException {
		// Builds new FindingIdWithBranch objects, so the branch rewrites below act on these rather
		// than on the task's own list entries.
		List<FindingIdWithBranch> findingIdsWithBranch = task.getFindings().stream().map(FindingIdWithBranch::new)
				.toList();
		if (branchName != null) {
			findingIdsWithBranch.forEach(finding -> updateFindingBranchName(branchName, finding));
		}
		List<TrackedFinding> allFindings = getFindings(findingIdsWithBranch, getDefaultBranchName(),
				getProjectStorageSystem());

		// Blacklist state is always read at the default branch head, even when another branch was
		// requested for the findings.
		List<FindingBlacklistInfo> blacklistInfos = getBlacklistInfos(task.getFindingIds(),
				readDefaultBranchHead(), getProjectStorageSystem());
		Map<String, TrackedFinding> blacklistedFindingsAsMap = collectBlacklistedFindings(allFindings, blacklistInfos);
		Map<String, TrackedFinding> nonBlacklistedFindingsAsMap = collectNonBlacklistedFindings(allFindings,
				blacklistedFindingsAsMap);

		List<TrackedFinding> blacklistedFindings = new ArrayList<>(blacklistedFindingsAsMap.values());
		List<TrackedFinding> nonBlacklistedFindings = new ArrayList<>(nonBlacklistedFindingsAsMap.values());

		ResolvedTask resolvedTask = new ResolvedTask(task, userAliasLookup, nonBlacklistedFindings,
				blacklistedFindings);
		return new TaskWithDetailedFindings(resolvedTask, nonBlacklistedFindings, blacklistedFindings);
	}

	private static void updateFindingBranchName(@NonNull String branchName, FindingIdWithBranch finding) {
		// The branch is replaced when the finding has no branch or has one that is not a
		// requirements-management connector branch. Connector branches are kept.
		if (finding.getBranchName().filter(SpecItemIndex::isRequirementsManagementConnectorBranch).isEmpty()) {
			finding.setBranchName(branchName);
		}
	}

	/** Returns the {@link FindingBlacklistInfo}s for the given finding IDs. */
	private static List<FindingBlacklistInfo> getBlacklistInfos(List<String> findingsIds,
			HistoryAccessOption historyAccessOption, CommitResolvingStorageSystem storageSystem)
			throws StorageException {
		return storageSystem.openProjectIndex(FindingBlacklistIndex.class, historyAccessOption)
				.getBlacklistInfos(findingsIds);
	}

	/** Returns the findings for the given finding IDs from their branch, or from the default branch if no branch is
	 * specified or the finding is not found on its branch. Findings found on neither branch are skipped. */
	private static List<TrackedFinding> getFindings(List<FindingIdWithBranch> findingsWithBranch, String defaultBranch,
			CommitResolvingStorageSystem storageSystem) throws StorageException {
		List<TrackedFinding> result = new ArrayList<>();
		Map<String, TrackedFindingsByIdIndex> findingsIndexByBranch = new HashMap<>();

		for (FindingIdWithBranch findingWithBranch : findingsWithBranch) {
			String findingId = findingWithBranch.getFindingId();
			// A finding without a stored branch is looked up on the default branch.
			String branch = findingWithBranch.getBranchName().orElse(defaultBranch);

			TrackedFinding finding = getFindingFromBranch(findingsIndexByBranch, branch, findingId, storageSystem);
			// The fallback runs only when the first lookup was not already on the default branch,
			// which avoids a second identical lookup.
			if (finding == null && !defaultBranch.equals(branch)) {
				// Fall back to the finding on the default branch, if there is no such finding in the actual
				// branch.
				finding = getFindingFromBranch(findingsIndexByBranch, defaultBranch, findingId, storageSystem);
				if (finding != null) {
					// A finding found only through the fallback gets the default branch written
					// into its entry, so later use points to where it was found.
					findingWithBranch.setBranchName(defaultBranch);
				}
			}

			if (finding != null) {
				result.add(finding);
			} else {
				// Unresolvable findings are logged and omitted, so the result can be shorter than
				// the input.
				LOGGER.warn("Finding with ID " + findingId + " not found on branch " + branch + " or default branch!");
			}
		}
		return result;
	}

	private static Map<String, TrackedFinding> collectNonBlacklistedFindings(List<TrackedFinding> allFindings,
			Map<String, TrackedFinding> blacklistedFindings) {
		Map<String, TrackedFinding> nonBlacklistedFindings = new HashMap<>();
		// Keeps every found finding whose ID is absent from the blacklisted map. Together the two
		// maps cover every found finding exactly once per ID.
		CollectionUtils.filterAndMap(allFindings, finding -> !blacklistedFindings.containsKey(finding.getId()),
				finding -> nonBlacklistedFindings.put(finding.getId(), finding));
		return nonBlacklistedFindings;
	}

	/**
	 * Compares each finding with every blacklist info, which costs findings × infos comparisons.
	 * Null entries in the info list are skipped.
	 */
	private static Map<String, TrackedFinding> collectBlacklistedFindings(List<TrackedFinding> allFindings,
			List<FindingBlacklistInfo> blacklistInfos) {
		Map<String, TrackedFinding> blacklistedFindings = new HashMap<>();
		for (TrackedFinding finding : allFindings) {
			for (FindingBlacklistInfo blacklistInfo : blacklistInfos) {
				if (blacklistInfo != null && blacklistInfo.getFindingId().equals(finding.getId())) {
					blacklistedFindings.put(finding.getId(), finding);
				}
			}
		}
		return blacklistedFindings;
	}

	private static TrackedFinding getFindingFromBranch(Map<String, TrackedFindingsByIdIndex> findingsIndexByBranch,
			String branch, String findingId, CommitResolvingStorageSystem storageSystem) throws StorageException {
		// Opens the branch's index at its head only on first use. Later findings on the same
		// branch reuse the index cached in the caller's map.
		if (!findingsIndexByBranch.containsKey(branch)) {
			findingsIndexByBranch.put(branch,
					storageSystem.openProjectIndex(TrackedFindingsByIdIndex.class, HistoryAccessOption.readHead(branch)));
		}
		return findingsIndexByBranch.get(branch).getFinding(findingId);
	}

	private void createNewTask(Task task, int id) throws StorageException {
		// One timestamp is used for created, updated and lastStatusUpdate, so all three are equal
		// on a new task.
		long now = DateTimeUtils.millisNow();
		task.setCreated(now);
		task.setUpdated(now);
		task.setLastStatusUpdate(now);
		// Author and updatedBy are both set to the requesting user, overriding whatever the
		// request body carried.
		String currentUser = getUser().getUsername();
		task.setAuthor(currentUser);
		task.setUpdatedBy(currentUser);
		// Any status or resolution sent with the request is replaced by OPEN and NONE.
		task.setStatus(ETaskStatus.OPEN);
		task.setResolution(ETaskResolution.NONE);
		task.setId(id);
		// The notification is sent here, before createTask stores the task.
		TaskNotificationUtils.sendCreationNotification(task, serviceInfo.getUser(), serviceInfo.getPrimaryPublicId(),
				serviceInfo.getGlobalStorageSystem());
	}

	/**
	 * Updates the given task.
	 *
	 * @param updatedTask
	 *            The current task from the UI
	 * @param previousTask
	 *            The task saved in the index
	 */
	private void updateTask(Task updatedTask, Task previousTask, boolean keepFindings)
			throws StorageException {
		// Optimistic concurrency check: the request carries the updated time it was based on. For
		// example, stored 1000 and request 900 are rejected, while equal times pass.
		if (updatedTask.getUpdated() < previousTask.getUpdated()) {
			throw new IllegalStateException(
					"This task has already been modified. "
							+ "Reload the page to edit the newest version of the task.");
		}
		// Comments are always taken from the stored task, findings only if they should be kept.
		updatedTask.setCreated(previousTask.getCreated());
		// Created time and author always come from the stored task, so a request cannot change
		// them.
		updatedTask.setAuthor(previousTask.getAuthor());
		if (previousTask.getComments() == null) {
			updatedTask.setComments(null);
		} else {
			// The stored comments replace any comments in the request, so comments cannot be
			// edited through this endpoint. A null stored list stays null.
			updatedTask.setComments(new ArrayList<>(previousTask.getComments()));
		}
		if (keepFindings) {
			// With keep-findings set, the stored findings replace the request's findings.
			// Otherwise the request's findings, already deduplicated, are used.
			updatedTask.setFindings(new ArrayList<>(previousTask.getFindings()));
		}

		if (updatedTask.getStatus() == previousTask.getStatus()) {
			// lastStatusUpdate changes only when the status actually differs from the stored one.
			updatedTask.setLastStatusUpdate(previousTask.getLastStatusUpdate());
		} else {
			updatedTask.setLastStatusUpdate(DateTimeUtils.millisNow());
		}

		// Both finding sets are resolved with their stored branches and default-branch fallback,
		// so TaskDiff can report added and removed findings as tracked findings.
		List<TrackedFinding> updatedTaskFindings = getFindings(updatedTask.getFindings(), getDefaultBranchName(),
				getProjectStorageSystem());
		List<TrackedFinding> previousTaskFindings = getFindings(previousTask.getFindings(), getDefaultBranchName(),
				getProjectStorageSystem());
		TaskDiff taskDiff = new TaskDiff(updatedTask, previousTask, updatedTaskFindings, previousTaskFindings);
		// Records the differences between the stored and the incoming task.
		TaskUtils.documentChanges(taskDiff, serviceInfo.getUser(), serviceInfo.getPrimaryPublicId(),
				serviceInfo.getGlobalStorageSystem());
	}
}
