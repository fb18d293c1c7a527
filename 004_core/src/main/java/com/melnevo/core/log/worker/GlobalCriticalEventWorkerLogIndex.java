package com.melnevo.core.log.worker;

import com.melnevo.core.log.LogIndexBase;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Global index holding the {@link ShortWorkerLog}s for critical event workers. Critical event workers are those workers
 * that ran for events like the start of a reset operation or the removal/addition of an input index for which it is
 * critical to track occurrences even if no content changed.
 * <p>
 * The index is managed separately to the {@link GlobalWorkerLogIndex}.
 */
@Index(name = GlobalCriticalEventWorkerLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class GlobalCriticalEventWorkerLogIndex extends LogIndexBase<ShortCriticalEventWorkerLog, DetailedWorkerLog>
		implements IGlobalIndex {

	/** Internal name of the global index. */
	public static final String INDEX_NAME = "critical-event-worker-log";

	/** Constructor. */
	public GlobalCriticalEventWorkerLogIndex(IStore store) {
		// Storage comes entirely from the given store; this index is kept apart from the regular
		// worker log index.
		super(store);
	}

	/** Inserts the given worker log entry into this index. */
	public void insertWorkerLog(ShortCriticalEventWorkerLog shortWorkerLog) throws StorageException {
		// Critical event entries carry no detailed log, so only the short entry is inserted and
		// null is passed for the detailed part.
		insertLog(shortWorkerLog, null);
	}
}
