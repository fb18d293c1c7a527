package com.melnevo.index.testimpact;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * A virtual index that serves as a write barrier for merge commit analysis steps.
 */
@Index(name = TestExecutionMergeBarrierIndex.INDEX_NAME, valueClasses = {
		Long.class }, options = { EStorageOption.VIRTUAL }) public class TestExecutionMergeBarrierIndex
		extends IndexBase implements IProjectIndex {

	// Name under which this virtual index is registered; it stores no real data and only orders
	// merge commit steps that write to it.
	public static final String INDEX_NAME = "test-execution-merge-barrier";

	/** Constructor. */
	public TestExecutionMergeBarrierIndex(IStore store) {
		// No state beyond the base class; the store is passed on unchanged.
		super(store);
	}
}
