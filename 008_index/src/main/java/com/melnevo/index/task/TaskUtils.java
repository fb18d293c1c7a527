/*
 * Turns the differences between two versions of a task into readable change lines and records them
 * on the task. documentChanges compares the assignee, status, resolution, subject, description,
 * findings, code snippets and tags, collecting one line per difference. updateTask then writes
 * those lines as a single comment, stamps the update time and user, and sends a change
 * notification. documentStatusChange follows the same path for status and resolution alone. The
 * remaining helpers filter tasks by status, gather tags, and map finding IDs to the tasks that
 * reference them.
 */
package com.melnevo.index.task;

import com.melnevo.core.user.User;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jetbrains.annotations.VisibleForTesting;

/** Utility functions for tasks. */
public final class TaskUtils {

	/**
	 * Throwing here means the class cannot be instantiated, even through reflection.
	 */
	private TaskUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Writes a comment detailing the changes between previousTask and updatedTask. */
	public static void documentChanges(TaskDiff taskDiff, User user, PublicProjectId publicId,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		Task previousTask = taskDiff.getPreviousTask();
		Task updatedTask = taskDiff.getUpdatedTask();
		List<String> changes = new ArrayList<>();
		// The order of these calls sets the order of lines in the comment: scalar fields first,
		// then findings, code snippets and tags.
		checkChange(previousTask.getAssignee(), updatedTask.getAssignee(), "Assignee", changes);
		checkChange(getReadableName(previousTask.getStatus()), getReadableName(updatedTask.getStatus()), "Status",
				changes);
		checkChange(getReadableName(previousTask.getResolution()), getReadableName(updatedTask.getResolution()),
				"Resolution", changes);
		checkChange(previousTask.getSubject(), updatedTask.getSubject(), "Subject", changes);
		// Passing false records only "Description changed", so the full old and new text is kept
		// out of the comment.
		checkChange(previousTask.getDescription(), updatedTask.getDescription(), "Description", changes, false);

		changes.addAll(createFindingChanges(taskDiff, publicId, globalStorageSystem));

		changes.addAll(createCodeSnippetChanges(previousTask.getCodeSnippets(), updatedTask.getCodeSnippets()));

		changes.addAll(createTaskTagChanges(previousTask.getTags(), updatedTask.getTags()));

		updateTask(updatedTask, changes, user, publicId, globalStorageSystem);
	}

	/**
	 * A null is mapped to the empty string, which isEqual treats like any other empty value, so a
	 * null resolution counts as unchanged from an empty one.
	 */
	private static String getReadableName(ETaskResolution resolution) {
		if (resolution == null) {
			return "";
		}
		return resolution.getReadableName();
	}

	private static String getReadableName(ETaskStatus status) {
		if (status == null) {
			return "";
		}
		return status.getReadableName();
	}

	@VisibleForTesting
	/* package */ static List<String> createCodeSnippetChanges(Collection<CodeSnippet> existingCodeSnippets,
			Collection<CodeSnippet> newCodeSnippets) {
		// Set difference in both directions, so a snippet equal in both collections produces no
		// line. Locations are collected into a set of strings, so two added snippets with the same
		// location string yield a single line.
		Set<CodeSnippet> addedItems = CollectionUtils.subtract(newCodeSnippets, existingCodeSnippets);
		List<String> changes = new ArrayList<>(createStringCollectionChanges(addedItems.stream()
				.map(CodeSnippet::getLocation)
				.map(TextRegionLocation::toLocationString)
				.collect(Collectors.toSet()), true, "code snippet"));

		Set<CodeSnippet> removedItems = CollectionUtils.subtract(existingCodeSnippets, newCodeSnippets);
		changes.addAll(createStringCollectionChanges(removedItems.stream().map(CodeSnippet::getLocation)
				.map(TextRegionLocation::toLocationString).collect(Collectors.toSet()), false, "code snippet"));

		return changes;
	}

	private static List<String> createTaskTagChanges(Collection<String> existingTaskTags,
			Collection<String> newTaskTags) {
		Set<String> addedItems = CollectionUtils.subtract(newTaskTags, existingTaskTags);
		List<String> changes = new ArrayList<>(createStringCollectionChanges(addedItems, true, "tag"));

		Set<String> removedItems = CollectionUtils.subtract(existingTaskTags, newTaskTags);
		changes.addAll(createStringCollectionChanges(removedItems, false, "tag"));

		return changes;
	}

	/**
	 * Each item yields one line such as "Added tag: x". An empty set yields an empty list, and
	 * line order follows the set's iteration order.
	 */
	private static List<String> createStringCollectionChanges(
			Set<String> items, boolean added, String itemName) {
		List<String> changes = new ArrayList<>();
		for (String item : items) {
			StringBuilder line = new StringBuilder();
			if (added) {
				line.append("Added ");
			} else {
				line.append("Removed ");
			}
			line.append(itemName).append(": ").append(item);

			changes.add(line.toString());
		}
		return changes;
	}

	/** Adds added/removed findings to the changes. */
	private static List<String> createFindingChanges(TaskDiff taskDiff, PublicProjectId publicId,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		List<String> changes = new ArrayList<>(
				createFindingChanges(taskDiff.getAddedTaskFindings(), true, publicId,
						globalStorageSystem));
		changes.addAll(createFindingChanges(taskDiff.getRemovedTaskFindings(), false, publicId,
				globalStorageSystem));
		return changes;
	}

	/**
	 * Only the map's values are used; each yields a line such as "Removed Finding " followed by
	 * the HTML summary from buildFindingsSummaryElement.
	 */
	private static List<String> createFindingChanges(
			Map<String, TrackedFinding> findingsMap, boolean added, PublicProjectId projectId,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		List<String> changes = new ArrayList<>();
		for (TrackedFinding finding : findingsMap.values()) {
			StringBuilder line = new StringBuilder();
			if (added) {
				line.append("Added ");
			} else {
				line.append("Removed ");
			}
			line.append("Finding ").append(buildFindingsSummaryElement(finding, projectId, globalStorageSystem));

			changes.add(line.toString());
		}
		return changes;
	}

	/** Writes a comment detailing the status/resolution change. */
	public static void documentStatusChange(ETaskStatus newStatus, ETaskResolution newResolution, Task task, User user,
			PublicProjectId publicId, GlobalStorageSystem globalStorageSystem) throws StorageException {
		List<String> changes = new ArrayList<>();
		// The current and new status and resolution must be non-null here, because getReadableName
		// is called on them directly rather than through the null-tolerant helpers.
		checkChange(task.getStatus().getReadableName(), newStatus.getReadableName(), "Status", changes);
		checkChange(task.getResolution().getReadableName(), newResolution.getReadableName(), "Resolution", changes);
		updateTask(task, changes, user, publicId, globalStorageSystem);
	}

	private static void updateTask(Task task, List<String> changes, User user, PublicProjectId publicId,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		// With no changes, nothing is written: no comment, no timestamp and no notification.
		if (!changes.isEmpty()) {
			// The same timestamp is used for the comment and for the task's updated field, so the
			// two match exactly.
			long now = DateTimeUtils.millisNow();
			String currentUser = user.getUsername();

			task.addComment(currentUser, now, StringUtils.concat(changes, "\n"), true);
			task.setUpdated(now);
			task.setUpdatedBy(currentUser);

			TaskNotificationUtils.sendChangeNotification(task, changes, user, publicId, globalStorageSystem);
		}
	}

	/**
	 * If a change has occurred, add the changes to the task.
	 */
	private static void checkChange(String previousValue, String value, String valueName, List<String> changes) {
		checkChange(previousValue, value, valueName, changes, true);
	}

	/**
	 * If a change has occurred, add the changes to the task.
	 */
	private static void checkChange(String previousValue, String value, String valueName, List<String> changes,
			boolean addValueChanges) {
		// Example: previous null and new "" are equal, so no line is added. Previous "Open" and
		// new null give "Status changed from 'Open' to ''".
		if (!isEqual(previousValue, value)) {
			if (previousValue == null) {
				previousValue = "";
			}
			if (value == null) {
				value = "";
			}
			if (addValueChanges) {
				changes.add(valueName + " changed from '" + previousValue + "' to '" + value + "'");
			} else {
				changes.add(valueName + " changed");
			}
		}
	}

	private static boolean isEqual(String previousValue, String value) {
		// Null and empty are treated as the same value, so switching between them is not reported
		// as a change.
		if (StringUtils.isEmpty(previousValue) && StringUtils.isEmpty(value)) {
			return true;
		}

		return Objects.equals(previousValue, value);
	}

	/** Filters out all tasks that are not in any of the given statuses. */
	public static List<Task> filterTasksByStatus(List<Task> tasks, Set<ETaskStatus> statusSet) {
		// Unlike findTasksContainingFindings, an empty status set matches no task here rather than
		// disabling the filter.
		return CollectionUtils.filter(tasks, task -> statusSet.contains(task.getStatus()));
	}

	public static List<String> getAllTags(List<Task> tasks) {
		// Null tags are dropped and duplicates across tasks are removed before sorting.
		return tasks.stream()
				.flatMap(task -> task.getTags().stream())
				.filter(Objects::nonNull)
				.distinct()
				.sorted(NumbersAwareStringComparator.INSTANCE)
				.collect(Collectors.toList());
	}

	private static String buildFindingsSummaryElement(TrackedFinding finding, PublicProjectId projectId,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		// If no URL can be built, the quoted message is written as plain text instead of a link.
		// Either way it is followed by " in " and the location inside a code element.
		String link = FindingsServiceUtils.buildFindingURL(finding, projectId, globalStorageSystem);
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		if (link != null) {
			writer.addClosedTextElement(EHTMLElement.A, '"' + finding.getMessage() + '"', EHTMLAttribute.HREF, link);
		} else {
			writer.addText('"' + finding.getMessage() + '"');
		}
		writer.addText(" in ");
		writer.addClosedTextElement(EHTMLElement.CODE, finding.getLocationString());
		// Closing flushes the writer, so the StringWriter holds the complete fragment before it is
		// read.
		writer.close();
		return stringWriter.toString();
	}

	/**
	 * Finds the tasks for each given Findings ID.
	 *
	 * @param findingIds   The Findings IDs to search for.
	 * @param taskStatuses The statuses to filter by, if empty no filtering is applied.
	 * @param taskIndex    The {@link TaskIndex} to search for tasks.
	 * @return A map from Finding ID to a list of tasks that contain the Finding.
	 */
	public static Map<String, List<Task>> findTasksContainingFindings(List<String> findingIds,
			Set<ETaskStatus> taskStatuses,
			TaskIndex taskIndex) throws StorageException {
		// All tasks are loaded once and then scanned again for each finding ID, so the work grows
		// with IDs times tasks.
		List<Task> allTasks = taskIndex.getAllTasks();
		Map<String, List<Task>> findingIdToTaskMap = new HashMap<>();
		for (String findingId : findingIds) {
			List<Task> relevantTasks = allTasks.stream().filter(
					task -> task.getFindingIds().contains(findingId) && (taskStatuses.isEmpty() || taskStatuses.contains(
							task.getStatus()))).toList();
			// Every requested ID gets an entry, possibly an empty list. A repeated ID overwrites
			// its earlier entry with an identical result.
			findingIdToTaskMap.put(findingId, relevantTasks);
		}
		return findingIdToTaskMap;
	}
}
