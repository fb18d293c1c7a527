package com.melnevo.core.log.worker;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Project-specific index for storing digests of finished worker executions.
 */
@Index(name = ProjectWorkerLogDigestIndex.INDEX_NAME, options = EStorageOption.COMPRESSED, valueClasses = Long.class)
public class ProjectWorkerLogDigestIndex extends WorkerLogDigestIndexBase
		implements IProjectIndex, IRollbackableIndex {

	/** Internal name of the project index. */
	public static final String INDEX_NAME = "project-worker-log-digest";

	/** Constructor. */
	public ProjectWorkerLogDigestIndex(IStore store) {
		// Digests are stored as Long values, as declared in the index annotation, and the index
		// takes part in rollbacks.
		super(store);
	}

}
