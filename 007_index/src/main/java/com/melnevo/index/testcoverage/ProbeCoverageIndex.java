/*
 * Declares the "probe-coverage" index, which holds a ProbeCoverageInfo per path and is stored
 * compressed and branched. Its querying comes from CoverageIndexBase, and
 * McDcCoverageMetricSynchronizer reads it per partition.
 */
package com.melnevo.index.testcoverage;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;

/**
 * An index storing the probe coverage infos.
 */
@Index(name = ProbeCoverageIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class ProbeCoverageIndex extends CoverageIndexBase<ProbeCoverageInfo> {

	/** The index name. */
	public static final String INDEX_NAME = "probe-coverage";

	/** Constructor. */
	public ProbeCoverageIndex(IStore store) {
		super(store);
	}

}
