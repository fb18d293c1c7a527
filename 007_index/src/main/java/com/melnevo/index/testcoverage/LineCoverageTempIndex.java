package com.melnevo.index.testcoverage;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/** Temporary index used to store line coverage when ingesting test coverage reports. */
@Index(name = LineCoverageTempIndex.INDEX_NAME, options = EStorageOption.VIRTUAL)
public class LineCoverageTempIndex extends CoverageIndexBase<LineCoverageInfo> implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "line-coverage-temp";

	/** Constructor. */
	public LineCoverageTempIndex(IStore store) {
		// Virtual storage: this index only holds coverage between ingestion and integration into
		// the line coverage index.
		super(store);
	}
}
