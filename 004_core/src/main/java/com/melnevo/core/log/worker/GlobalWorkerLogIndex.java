package com.melnevo.core.log.worker;

import com.melnevo.core.log.LogIndexBase;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Holds the {@link ShortWorkerLog}s and {@link DetailedWorkerLog}s for all projects.
 */
@Index(name = GlobalWorkerLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class GlobalWorkerLogIndex extends LogIndexBase<ShortWorkerLog, DetailedWorkerLog> implements IGlobalIndex {

	/** Internal name of the global index. */
	public static final String INDEX_NAME = "worker-log";

	/** Constructor. */
	public GlobalWorkerLogIndex(IStore store) {
		// All projects share this index; entries are kept compressed.
		super(store);
	}

	/** Inserts the given worker log contents into this index. */
	public void insertWorkerLog(WorkerLogData workerLogData) throws StorageException {
		// Short and detailed parts are inserted together from one data object, so both belong to
		// the same entry.
		insertLog(workerLogData.shortWorkerLog, workerLogData.detailedWorkerLog);
	}
}
