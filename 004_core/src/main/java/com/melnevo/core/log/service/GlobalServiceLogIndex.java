/*
 * Declares the compressed index named "service-log", which pairs ShortServiceLog summaries with
 * DetailedServiceLog entries and is marked IGlobalIndex. The critical-event index shares this
 * detailed type but uses the richer summary subtype.
 */
package com.melnevo.core.log.service;

import com.melnevo.core.log.LogIndexBase;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** An index which holds all service logs. */
@Index(name = GlobalServiceLogIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class GlobalServiceLogIndex extends LogIndexBase<ShortServiceLog,
		DetailedServiceLog> implements IGlobalIndex {

	/** {@value #INDEX_NAME} */
	public static final String INDEX_NAME = "service-log";

	/** Constructor */
	public GlobalServiceLogIndex(IStore store) {
		// All index behavior comes from LogIndexBase through this store.
		super(store);
	}
}
