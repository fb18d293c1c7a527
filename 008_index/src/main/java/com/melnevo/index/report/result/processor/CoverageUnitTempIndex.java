package com.melnevo.index.report.result.processor;

import com.melnevo.index.testcoverage.CoverageIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;

/**
 * Virtual index that temporarily stores the merged coverage of coverage units.
 */
@Index(name = CoverageUnitTempIndex.NAME, options = EStorageOption.VIRTUAL)
public class CoverageUnitTempIndex extends CoverageIndexBase<MultiFileRangeCoverageInfo> {

	/** Index name for virtual mount point. */
	protected static final String NAME = "coverage-unit-temp";

	/**
	 * Creates the index.
	 */
	public CoverageUnitTempIndex(IStore store) {
		// The index is declared virtual, so its merged coverage is only held temporarily and is
		// not stored as a permanent index.
		super(store);
	}
}
