/*
 * Keeps short user interaction log entries in a global index, stored compressed per its @Index
 * annotation, with the shared logic coming from LogIndexBase. Callers hand over a batch of
 * ShortInteractionLog entries, which are inserted one at a time without any detailed entry.
 */
package com.melnevo.core.log.interaction;

import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.worker.DetailedWorkerLog;

import java.util.Collection;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Index for user interaction logs. */
@Index(name = GlobalInteractionLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class GlobalInteractionLogIndex extends LogIndexBase<ShortInteractionLog, DetailedWorkerLog>
		implements IGlobalIndex {

	public static final String INDEX_NAME = "global-interaction-log";

	public GlobalInteractionLogIndex(IStore store) {
		super(store);
	}

	/** Inserts a collection of interaction logs. */
	public void insertInteractionLogs(Collection<ShortInteractionLog> interactionLogs) throws StorageException {
		// An empty collection inserts nothing. A null collection throws NullPointerException. The
		// first StorageException ends the loop, so later entries are not inserted.
		for (ShortInteractionLog interactionLog : interactionLogs) {
			// Null is passed as the detailed entry, whose type the class parameters fix to
			// DetailedWorkerLog.
			insertLog(interactionLog, null);
		}
	}
}
