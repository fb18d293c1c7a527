package com.melnevo.index.task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index holding the tasks of a project by their id.
 */
@Index(name = TaskIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class TaskIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "tasks";

	/** Stores the tasks by their id. */
	private final ValueIndex<Task> delegate;

	/** Constructor. */
	public TaskIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the task with the given id, or {@code null} if there is none. */
	public @Nullable Task getTask(int id) throws StorageException {
		return delegate.getValue(Integer.toString(id));
	}

	/** Stores the given task under the given id, replacing any task stored there. */
	public void setTask(int id, Task task) throws StorageException {
		delegate.setValue(Integer.toString(id), task);
	}

	/** Returns all tasks, ordered by id. The list may be modified. */
	public List<Task> getAllTasks() throws StorageException {
		List<Task> tasks = new ArrayList<>(delegate.getAllEntries().getSecondList());
		tasks.sort(Comparator.comparingInt(Task::getId));
		return tasks;
	}
}
