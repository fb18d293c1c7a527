package com.melnevo.index.external.result;

import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An {@link ExternalAnalysisResult} (see {@link ExternalAnalysisResults}) that encapsulates a
 * {@link TestExecution}.
 */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisResultTestExecution extends ExternalAnalysisResult<TestExecution> {

	private static final long serialVersionUID = 1;

	/** The associated {@link TestExecution} containing all test data. */
	private final TestExecution testExecution;

	/**
	 * Whether this result is part of a partial results report. See also
	 * {@link ExternalAnalysisResultMultiFileRangeCoverage#isPartOfPartialReport()}.
	 */
	private final boolean partOfPartialReport;

	/**
	 * @param partOfPartialReport
	 *            Toggles whether this result is part of a partial report. See also {@link #partOfPartialReport}.
	 */
	public ExternalAnalysisResultTestExecution(TestExecution testExecution, boolean partOfPartialReport) {
		// Stores the test execution by reference. The partial flag is fixed for the lifetime of
		// the instance.
		this.testExecution = testExecution;
		this.partOfPartialReport = partOfPartialReport;
	}

	@Override
	public TestExecution getData() {
		return testExecution;
	}

	/**
	 * Whether this result is part of a partial report.
	 */
	public boolean isPartOfPartialReport() {
		// Mirrors the flag on the multi-file range coverage result, so both kinds of result can be
		// treated alike.
		return partOfPartialReport;
	}
}
