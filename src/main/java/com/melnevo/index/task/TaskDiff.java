package com.melnevo.index.task;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * The difference between two states of a {@link Task}: the task before and after an update, and the findings that
 * the update attached to or detached from the task.
 */
public class TaskDiff {

	/** The task after the update. */
	private final Task updatedTask;

	/** The task before the update. */
	private final Task previousTask;

	/** The findings attached by the update, by finding ID. */
	private final Map<String, TrackedFinding> addedTaskFindings;

	/** The findings detached by the update, by finding ID. */
	private final Map<String, TrackedFinding> removedTaskFindings;

	/** Constructor. Compares the findings of both task states by their IDs. */
	public TaskDiff(Task updatedTask, Task previousTask, Collection<TrackedFinding> updatedTaskFindings,
			Collection<TrackedFinding> previousTaskFindings) {
		this.updatedTask = updatedTask;
		this.previousTask = previousTask;
		Map<String, TrackedFinding> updatedFindings = byId(updatedTaskFindings);
		Map<String, TrackedFinding> previousFindings = byId(previousTaskFindings);
		addedTaskFindings = new LinkedHashMap<>(updatedFindings);
		addedTaskFindings.keySet().removeAll(previousFindings.keySet());
		removedTaskFindings = new LinkedHashMap<>(previousFindings);
		removedTaskFindings.keySet().removeAll(updatedFindings.keySet());
	}

	private static Map<String, TrackedFinding> byId(Collection<TrackedFinding> findings) {
		Map<String, TrackedFinding> findingsById = new LinkedHashMap<>();
		for (TrackedFinding finding : findings) {
			findingsById.put(finding.getId(), finding);
		}
		return findingsById;
	}

	/** Returns the task after the update. */
	public Task getUpdatedTask() {
		return updatedTask;
	}

	/** Returns the task before the update. */
	public Task getPreviousTask() {
		return previousTask;
	}

	/** Returns the findings attached to the task by the update, by finding ID. */
	public Map<String, TrackedFinding> getAddedTaskFindings() {
		return addedTaskFindings;
	}

	/** Returns the findings detached from the task by the update, by finding ID. */
	public Map<String, TrackedFinding> getRemovedTaskFindings() {
		return removedTaskFindings;
	}
}
