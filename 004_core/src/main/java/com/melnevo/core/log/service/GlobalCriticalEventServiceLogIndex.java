/*
 * Declares the compressed index named "critical-event-log". It pairs ShortCriticalEventServiceLog
 * summaries, which add the first critical event message and an optional rollback ID, with
 * DetailedServiceLog entries, and is marked IGlobalIndex.
 */
package com.melnevo.core.log.service;

import com.melnevo.core.log.LogIndexBase;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** An index which holds all service logs with critical events. */
@Index(name = GlobalCriticalEventServiceLogIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class GlobalCriticalEventServiceLogIndex extends
		LogIndexBase<ShortCriticalEventServiceLog, DetailedServiceLog>
		implements IGlobalIndex {

	/** {@value #INDEX_NAME} */
	public static final String INDEX_NAME = "critical-event-log";

	/** Constructor */
	public GlobalCriticalEventServiceLogIndex(IStore store) {
		// The store goes straight to LogIndexBase, and this class adds no state of its own.
		super(store);
	}
}
