/*
 * Keeps short user interaction log entries in a project-scoped index, stored compressed, with
 * behaviour inherited from LogIndexBase. Batches of ShortInteractionLog entries are inserted one
 * by one, each without a detailed entry.
 */
package com.melnevo.core.log.interaction;

import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.worker.DetailedWorkerLog;

import java.util.Collection;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Index for user interaction logs. */
@Index(name = ProjectInteractionLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ProjectInteractionLogIndex extends LogIndexBase<ShortInteractionLog, DetailedWorkerLog>
		implements IProjectIndex {

	public static final String INDEX_NAME = "project-interaction-log";

	public ProjectInteractionLogIndex(IStore store) {
		super(store);
	}

	/** Inserts a collection of interaction logs. */
	public void insertInteractionLogs(Collection<ShortInteractionLog> interactionLogs) throws StorageException {
		// Nothing is inserted for an empty collection. A StorageException stops the loop, leaving
		// the remaining entries uninserted.
		for (ShortInteractionLog interactionLog : interactionLogs) {
			// The detailed-entry argument, typed DetailedWorkerLog here, is always null.
			insertLog(interactionLog, null);
		}
	}
}
