/*
 * Holds one TestExecution under a given uniform path plus a flag saying whether it came from a
 * partial report. It turns both into an ExternalAnalysisResultTestExecution on request.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultTestExecution;

import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Represents a test execution attached to additional uniform path. */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisImportInfoTestExecution extends ExternalAnalysisImportInfo<TestExecution> {

	private static final long serialVersionUID = 1L;
	private static final String TEST_EXECUTION_PROPERTY = "testExecution";
	private static final String PART_OF_PARTIAL_REPORT_PROPERTY = "partOfPartialReport";

	@JsonProperty(TEST_EXECUTION_PROPERTY)
	private final TestExecution testExecution;

	@JsonProperty(PART_OF_PARTIAL_REPORT_PROPERTY)
	private final boolean partOfPartialReport;

	@JsonCreator
	public ExternalAnalysisImportInfoTestExecution(
			@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(TEST_EXECUTION_PROPERTY) TestExecution testExecution,
			@JsonProperty(PART_OF_PARTIAL_REPORT_PROPERTY) boolean partOfPartialReport) {
		super(uniformPath);
		this.testExecution = testExecution;
		this.partOfPartialReport = partOfPartialReport;
	}

	/**
	 * Replaces the base class's answer with the stored flag; createAnalysisResult passes the same
	 * flag into the result.
	 */
	@Override
	public boolean isPartOfPartialReport() {
		return partOfPartialReport;
	}

	@Override
	public TestExecution getData() {
		return testExecution;
	}

	@Override
	public ExternalAnalysisResultTestExecution createAnalysisResult() {
		return new ExternalAnalysisResultTestExecution(testExecution, partOfPartialReport);
	}
}
