/*
 * Turns the difference between two versions of a task into human-readable change lines, records
 * them on the task and triggers change notifications through TaskNotificationUtils.
 * documentChanges and documentStatusChange each collect lines through checkChange and the
 * set-difference helpers. They then pass the lines to updateTask, which does nothing when no line
 * was produced. Text values are HTML-escaped before they go into a line, because the notification
 * body inserts the lines unescaped. Finding lines instead carry a prebuilt anchor. The remaining
 * public methods are read-only queries over task lists, which filter by status, gather tags and
 * map finding IDs to tasks.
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
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Utility class for tasks.
 */
public class TaskUtils {

	/**
	 * Documents all changes applied to a task.
	 *
	 * @throws StorageException
	 *             when an error occurs during storing
	 */
	public static void documentChanges(TaskDiff taskDiff, User currentUser, PublicProjectId projectId, GlobalStorageSystem globalStorageSystem) throws StorageException {
		Task previousTask = taskDiff.getPreviousTask();
		Task updatedTask = taskDiff.getUpdatedTask();
		List<String> changes = new ArrayList<>();

		// The line order, and so the order in the comment and the mail, follows these calls:
		// scalar fields first, then findings, code snippets and tags.
		checkChange(previousTask.getAssignee(), updatedTask.getAssignee(), "Assignee", changes);
		checkChange(getReadableName(previousTask.getStatus()), getReadableName(updatedTask.getStatus()), "Status", changes);
		checkChange(getReadableName(previousTask.getResolution()), getReadableName(updatedTask.getResolution()), "Resolution", changes);
		checkChange(previousTask.getSubject(), updatedTask.getSubject(), "Subject", changes);
		// For the description, passing false logs only "Description changed", not the old and new
		// text.
		checkChange(previousTask.getDescription(), updatedTask.getDescription(), "Description", changes, false);

		changes.addAll(createFindingChanges(taskDiff, projectId, globalStorageSystem));
		changes.addAll(createCodeSnippetChanges(previousTask.getCodeSnippets(), updatedTask.getCodeSnippets()));
		changes.addAll(createTaskTagChanges(previousTask.getTags(), updatedTask.getTags()));

		updateTask(updatedTask, changes, currentUser, projectId, globalStorageSystem);
	}

	private static String getReadableName(ETaskResolution resolution) {
		// Mapping null to "" lets two unset values compare equal in isEqual and prints an unset
		// value as ''.
		if (resolution == null){
			return "";
		}
		return resolution.getReadableName();
	}

	private static String getReadableName(ETaskStatus status) {
		if (status == null){
			return "";
		}
		return status.getReadableName();
	}

	@VisibleForTesting
	static List<String> createCodeSnippetChanges(Collection<CodeSnippet> formerCodeSnippets,
			Collection<CodeSnippet> currentCodeSnippets) {
		// Added snippets are those in the current collection but not the former one; removed
		// snippets are the reverse.
		Set<CodeSnippet> addedCodeSnippets = CollectionUtils.subtract(currentCodeSnippets, formerCodeSnippets);
		// Snippets are reported by their location strings, collected into a set, so two snippets
		// with the same location string give a single line.
		List<String> changes = new ArrayList<>(createStringCollectionChanges(
				addedCodeSnippets.stream().map(CodeSnippet::getLocation).map(TextRegionLocation::toLocationString)
						.collect(Collectors.toSet()), true, "code snippet"));

		Set<CodeSnippet> removedCodeSnippets = CollectionUtils.subtract(formerCodeSnippets, currentCodeSnippets);
		changes.addAll(createStringCollectionChanges(
				removedCodeSnippets.stream().map(CodeSnippet::getLocation).map(TextRegionLocation::toLocationString)
						.collect(Collectors.toSet()), false, "code snippet"));

		return changes;
	}

	private static List<String> createTaskTagChanges(Collection<String> formerTaskTags,
			Collection<String> currentTaskTags) {
		// For former tags {a, b} and current {b, c}, this yields "Added tag: c" and then "Removed
		// tag: a".
		Set<String> addedTaskTags = CollectionUtils.subtract(currentTaskTags, formerTaskTags);
		List<String> changes = new ArrayList<>(createStringCollectionChanges(addedTaskTags, true, "tag"));

		Set<String> removedTaskTags = CollectionUtils.subtract(formerTaskTags, currentTaskTags);
		changes.addAll(createStringCollectionChanges(removedTaskTags, false, "tag"));

		return changes;
	}

	private static List<String> createStringCollectionChanges(Set<String> elements, boolean added, String elementname) {
		List<String> changes = new ArrayList<>();
		// The order of lines within one set follows the set's iteration order, not the order of
		// insertion.
		for (String taskTag : elements) {
			StringBuilder change = new StringBuilder();
			if (added) {
				change.append("Added ");
			} else {
				change.append("Removed ");
			}
			// Only the element text is escaped; the fixed prefix needs none.
			change.append(elementname).append(": ").append(escapeHtml(taskTag));
			changes.add(change.toString());
		}
		return changes;
	}

	private static List<String> createFindingChanges(TaskDiff taskDiff, PublicProjectId projectId, GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		List<String> changes = new ArrayList<>(
				createFindingChanges(taskDiff.getAddedTaskFindings(), true, projectId, globalStorageSystem));
		changes.addAll(createFindingChanges(taskDiff.getRemovedTaskFindings(), false, projectId, globalStorageSystem));
		return changes;
	}

	private static List<String> createFindingChanges(Map<String, TrackedFinding> findingsMap, boolean added, PublicProjectId
			projectId, GlobalStorageSystem globalStorageSystem) throws StorageException {
		List<String> changes = new ArrayList<>();
		for (TrackedFinding finding : findingsMap.values()) {
			StringBuilder change = new StringBuilder();
			if (added) {
				change.append("Added ");
			} else {
				change.append("Removed ");
			}
			// The summary element is already HTML, with an anchor or quoted message plus a CODE
			// location, and is appended unescaped.
			change.append("Finding ").append(buildFindingsSummaryElement(finding, projectId, globalStorageSystem));
			changes.add(change.toString());
		}
		return changes;
	}

	/**
	 * Documents a change of the task's status and resolution.
	 *
	 * @throws StorageException
	 *             when an error occures during storing
	 */
	public static void documentStatusChange(ETaskStatus newStatus, ETaskResolution newResolution, Task task,
			User currentUser, PublicProjectId projectId, GlobalStorageSystem globalStorageSystem) throws StorageException {

		List<String> changes = new ArrayList<>();
		// The new values are compared with the task's current ones, but the status and resolution
		// on the task are not set here. Only the comment, the update stamp and the notification
		// follow.
		checkChange(getReadableName(task.getStatus()), getReadableName(newStatus), "Status", changes);
		checkChange(getReadableName(task.getResolution()), getReadableName(newResolution), "Resolution", changes);

		updateTask(task, changes, currentUser, projectId, globalStorageSystem);
	}

	/**
	 * Updates the task with all changes, records them as a comment and sends
	 * change notifications.
	 *
	 * @throws StorageException
	 *             when an error occures during storing
	 */
	private static void updateTask(Task task, List<String> changes, User currentUser, PublicProjectId projectId, GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		// When nothing changed, the task is left untouched and no mail is sent.
		if (!changes.isEmpty()) {
			// The same timestamp is used for the comment and the update time, so they match
			// exactly.
			long now = DateTimeUtils.millisNow();
			String currentUsername = currentUser.getUsername();

			// The change lines are joined with newlines into a single comment authored by the
			// user's username. The notification instead shows the user's full name.
			task.addComment(currentUsername, now, StringUtils.concat(changes, "\n"), true);
			task.setUpdated(now);
			task.setUpdatedBy(currentUsername);

			// This is sent after the task has been changed, so the footer link and subject use the
			// updated task.
			TaskNotificationUtils.sendChangeNotification(task, changes, currentUser, projectId, globalStorageSystem);
		}
	}

	private static void checkChange(String previousValue, String newValue, String propertyName,
			List<String> changes) {
		checkChange(previousValue, newValue, propertyName, changes, true);
	}

	private static void checkChange(String previousValue, String newValue, String propertyName,
			List<String> changes, boolean logNewValues) {
		// Returning early keeps unchanged fields out of the list entirely.
		if (isEqual(previousValue, newValue)) {
			return;
		}

		// After the equality check, null stands for an empty value, so a set-to-unset change
		// prints as changed from 'x' to ''.
		if (previousValue == null) {
			previousValue = "";
		}
		if (newValue == null) {
			newValue = "";
		}

		if (logNewValues) {
			changes.add(propertyName + " changed from '" + escapeHtml(previousValue) + "' to '" + escapeHtml(newValue)
					+ "'");
		} else {
			changes.add(propertyName + " changed");
		}
	}

	private static String escapeHtml(String text) {
		// This relies on HTMLWriter.addText to encode the text. The StringWriter then holds the
		// encoded form.
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		writer.addText(text);
		writer.close();
		return stringWriter.toString();
	}

	private static boolean isEqual(String previousValue, String newValue) {
		// Values that StringUtils.isEmpty treats as empty count as equal, so switching between two
		// empty values is not logged.
		if (StringUtils.isEmpty(previousValue) && StringUtils.isEmpty(newValue))
			return true;

		return Objects.equals(previousValue, newValue);
	}

	/**
	 * @param statuses
	 *            allowed statuses
	 * @return filtered list by status
	 */
	public static List<Task> filterTasksByStatus(List<Task> tasks, Set<ETaskStatus> statuses) {
		// Keeps only tasks whose status is in the given set, so an empty set returns no tasks.
		return CollectionUtils.filter(tasks, task -> statuses.contains(task.getStatus()));
	}

	/**
	 * Get all distinct tags from all tasks, sorted in numbers-aware string order.
	 */
	public static List<String> getAllTags(List<Task> tasks) {
		// Null tags are dropped and duplicates across tasks collapse to one entry before sorting.
		return tasks.stream().flatMap(task -> task.getTags().stream()).filter(Objects::nonNull).distinct()
				.sorted(NumbersAwareStringComparator.INSTANCE).collect(Collectors.toList());
	}

	/**
	 * Create an HTMLElement containing a description of a finding with a link to the finding detail view.
	 *
	 * @throws StorageException
	 *             when an error occurs during storing
	 */
	private static String buildFindingsSummaryElement(TrackedFinding finding, PublicProjectId projectId, GlobalStorageSystem
			globalStorageSystem) throws StorageException {
		// The link can be null, in which case the message is shown as plain quoted text without an
		// anchor.
		String link = FindingsServiceUtils.buildFindingURL(finding, projectId, globalStorageSystem);
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		if (link != null) {
			writer.addClosedTextElement(EHTMLElement.A, "\"" + finding.getMessage() + "\"",
					EHTMLAttribute.HREF, link);
		} else {
			writer.addText("\"" + finding.getMessage() + "\"");
		}
		writer.addText(" in ");
		// The location string is wrapped in CODE after the literal " in ".
		writer.addClosedTextElement(EHTMLElement.CODE, finding.getLocationString());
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
		// All tasks are loaded once and scanned once per finding ID, so the cost grows with the
		// product of the two counts.
		List<Task> allTasks = taskIndex.getAllTasks();
		Map<String, List<Task>> findingIdToTaskMap = new HashMap<>();
		for (String findingId : findingIds) {
			// A task matches when it references the finding and either the status filter is empty
			// or the task's status is in it.
			List<Task> relevantTasks = allTasks.stream().filter(
					task -> task.getFindingIds().contains(findingId) && (taskStatuses.isEmpty() || taskStatuses.contains(
							task.getStatus()))).toList();
			// Every requested ID gets an entry, which is an empty list when no task matches. A
			// repeated ID simply overwrites its entry with the same result. Stream.toList returns
			// an unmodifiable list.
			findingIdToTaskMap.put(findingId, relevantTasks);
		}
		return findingIdToTaskMap;
	}
}
