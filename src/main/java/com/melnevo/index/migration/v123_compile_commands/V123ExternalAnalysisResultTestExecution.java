package com.melnevo.index.migration.v123_compile_commands;

/**
 * Stored form of the result holding a test execution at storage version 123.
 */
public class V123ExternalAnalysisResultTestExecution extends V123ExternalAnalysisResult<V123TestExecution> {

	private static final long serialVersionUID = 1L;

	/** The test execution. */
	private final V123TestExecution testExecution;

	/** Whether the test execution comes from a partial report. */
	private final boolean partOfPartialReport;

	/** Constructor. */
	public V123ExternalAnalysisResultTestExecution(V123TestExecution testExecution, boolean partOfPartialReport) {
		this.testExecution = testExecution;
		this.partOfPartialReport = partOfPartialReport;
	}

	/** {@inheritDoc} */
	@Override
	public V123TestExecution getData() {
		return testExecution;
	}

	/** Returns whether the test execution comes from a partial report. */
	public boolean isPartOfPartialReport() {
		return partOfPartialReport;
	}
}
