/*
 * Declares the compressed, global index named ai-log that stores AI log entries as ShortAiLog
 * summaries paired with DetailedAiLog details. Its storage behaviour comes from LogIndexBase over
 * the given store.
 */
package com.melnevo.core.log.ai;

import com.melnevo.core.log.LogIndexBase;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Global index for logs of services that use AI.
 */
@Index(name = GlobalAiLogIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED})
public class GlobalAiLogIndex extends LogIndexBase<ShortAiLog, DetailedAiLog> implements IGlobalIndex {

	public static final String INDEX_NAME = "ai-log";

	// The store is passed unchanged to the base class.
	public GlobalAiLogIndex(IStore store) {
		super(store);
	}
}
