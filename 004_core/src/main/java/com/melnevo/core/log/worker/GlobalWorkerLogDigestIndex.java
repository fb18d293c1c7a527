package com.melnevo.core.log.worker;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Global index for storing project-specific digests of finished worker executions.
 */
@Index(name = GlobalWorkerLogDigestIndex.INDEX_NAME, options = EStorageOption.COMPRESSED, valueClasses = Long.class)
public class GlobalWorkerLogDigestIndex extends WorkerLogDigestIndexBase implements IGlobalIndex, IRollbackableIndex {

	/** Internal name of the global index. */
	public static final String INDEX_NAME = "global-worker-log-digest";

	/** Constructor. */
	public GlobalWorkerLogDigestIndex(IStore store) {
		// Digests are stored as Long values, as declared in the index annotation, and the index
		// takes part in rollbacks.
		super(store);
	}
}
