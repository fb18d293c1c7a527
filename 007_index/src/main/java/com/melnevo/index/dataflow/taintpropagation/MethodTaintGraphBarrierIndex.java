package com.melnevo.index.dataflow.taintpropagation;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Index for letting the {@link MethodTaintGraphGenerationAnalysisRunner} write information about the most recent
 * modification.
 */
@Index(name = MethodTaintGraphBarrierIndex.INDEX_NAME, options = EStorageOption.BRANCHED, valueClasses = Long.class)
public class MethodTaintGraphBarrierIndex extends IndexBase implements IProjectIndex {

	/** The key of the element in which the timestamp of the most recent modification of this index is stored. */
	public static final String MODIFICATION_STORAGE_KEY = "mostRecentModification";
	/**
	 * Must match the index name the runner uses in its READ_WRITE access annotation on the barrier
	 * field.
	 */
	public static final String INDEX_NAME = "method-taint-graph-barrier";

	public MethodTaintGraphBarrierIndex(IStore store) {
		super(store);
	}

	/** Modifies the method taint graph barrier. */
	public void modifyIndex(CommitDescriptor commit) throws StorageException {
		// Each call overwrites the single key with the commit timestamp, encoded as a long. The
		// stored value only ever tracks the latest call.
		store.putWithString(MODIFICATION_STORAGE_KEY, ByteArrayUtils.longToByteArray(commit.getTimestamp()));
	}
}
