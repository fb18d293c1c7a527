package org.solmerio.engine.sourcecode.coverage;

/**
 * Collects the coverage of a coverage unit (a test or an execution unit) from a testwise coverage report while the
 * report is parsed.
 */
public class CoverageUnitContainer {

	/** The coverage of the unit over all files. */
	private final MultiFileRangeCoverageInfo coverageInfo = new MultiFileRangeCoverageInfo();

	/** Whether the unit is part of a report that contains only part of the tests of the test suite. */
	private boolean partOfPartialReport;

	/** See {@link #coverageInfo}. */
	public MultiFileRangeCoverageInfo getCoverageInfo() {
		return coverageInfo;
	}

	/** See {@link #partOfPartialReport}. */
	public boolean isPartOfPartialReport() {
		return partOfPartialReport;
	}

	/** See {@link #partOfPartialReport}. */
	public void setPartOfPartialReport(boolean partOfPartialReport) {
		this.partOfPartialReport = partOfPartialReport;
	}
}
