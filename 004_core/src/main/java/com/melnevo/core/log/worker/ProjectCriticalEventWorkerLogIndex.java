package com.melnevo.core.log.worker;

import com.melnevo.core.log.LogIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Project-specific index for worker logs related to critical events. These are for example logs related to the add or
 * remove of an input index or worker. These are logs for which it is critical to keep track of the occurrence, even if
 * no change in the project content occurred.
 * <p>
 * The index is managed separately to the {@link ProjectWorkerLogIndex}.
 */
@Index(name = ProjectCriticalEventWorkerLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ProjectCriticalEventWorkerLogIndex extends LogIndexBase<ShortCriticalEventWorkerLog, DetailedWorkerLog>
		implements IProjectIndex {

	/** Internal name of the project index. */
	public static final String INDEX_NAME = "project-critical-event-worker-log";

	/** Constructor. */
	public ProjectCriticalEventWorkerLogIndex(IStore store) {
		// Storage comes entirely from the given store; this index is kept apart from the regular
		// project worker log index.
		super(store);
	}

	/** Inserts the given worker log entry into this index. */
	public void insertWorkerLog(ShortCriticalEventWorkerLog shortWorkerLog) throws StorageException {
		// Critical event entries carry no detailed log, so only the short entry is inserted and
		// null is passed for the detailed part.
		insertLog(shortWorkerLog, null);
	}
}
