/*
 * Wraps one TestExecution for a uniform path together with a flag saying whether it belongs to a
 * partial report, and maps both to JSON through Jackson. Field and creator parameter share the
 * property-name constants, so a written instance reads back into the same values.
 * createAnalysisResult forwards both values to an ExternalAnalysisResultTestExecution, and
 * isPartOfPartialReport exposes the flag through the base type. equals and hashCode cover the
 * base-class state plus these two fields.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.external.result.ExternalAnalysisResultTestExecution;

import java.util.Objects;

import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;

/**
 * {@link ExternalAnalysisImportInfo} containing a test execution, i.e. information about which tests were executed
 * and their results for a specific test execution.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoTestExecution extends ExternalAnalysisImportInfo<TestExecution> {

	/** {@link SerializationUID}. */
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
		// The base class receives only the path; the execution and the flag are kept in this
		// subclass.
		super(uniformPath);
		this.testExecution = testExecution;
		this.partOfPartialReport = partOfPartialReport;
	}

	@Override
	public TestExecution getData() {
		return testExecution;
	}

	@Override
	public ExternalAnalysisResultTestExecution createAnalysisResult() {
		// The flag is passed on unchanged, so the result carries the same partial-report marking
		// as this info.
		return new ExternalAnalysisResultTestExecution(testExecution, partOfPartialReport);
	}

	@Override
	public boolean isPartOfPartialReport() {
		return partOfPartialReport;
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.TEST_EXECUTION;
	}

	@Override
	public boolean equals(Object o) {
		// Two infos with the same path and execution but different flags are unequal; hashCode
		// mixes in the same three parts so equal objects hash alike.
		return o instanceof ExternalAnalysisImportInfoTestExecution that && (super.equals(that)
				&& partOfPartialReport == that.partOfPartialReport
				&& Objects.equals(testExecution, that.testExecution));
	}

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), testExecution, partOfPartialReport);
    }

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
