package com.melnevo.core.log.worker;

import com.melnevo.core.log.LogIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Holds the {@link ShortWorkerLog}s and {@link DetailedWorkerLog}s that are related to this project.
 */
@Index(name = ProjectWorkerLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ProjectWorkerLogIndex extends LogIndexBase<ShortWorkerLog, DetailedWorkerLog> implements IProjectIndex {

	/** Internal name of the project index. */
	public static final String INDEX_NAME = "project-worker-log";

	/** Constructor. */
	public ProjectWorkerLogIndex(IStore store) {
		// Entries here concern only this project and are kept compressed.
		super(store);
	}

	/** Inserts the given worker log contents into this index. */
	public void insertWorkerLog(WorkerLogData workerLogData) throws StorageException {
		// Short and detailed parts are inserted together from one data object, so both belong to
		// the same entry.
		insertLog(workerLogData.shortWorkerLog, workerLogData.detailedWorkerLog);
	}
}
