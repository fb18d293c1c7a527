package org.solmerio.engine.sourcecode.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Testwise coverage report. */
public class TestwiseCoverageReport {

	/**
	 * Maintained domain object version to use for creating and parsing JSON. Default is version 1.
	 */
	@JsonProperty("version")
	private final Integer version;

	/**
	 * Whether the coverage is method accurate. If {@code false}, the coverage is only line
	 * accurate.
	 */
	@JsonProperty("methodAccurate")
	private final boolean methodAccurate;

	/**
	 * Indicates whether this report contains coverage for all of a test suite (false) or only part
	 * of it (true).
	 */
	@JsonProperty("partial")
	private final boolean partial;

	/** The timestamp that corresponds to coverage and thus test execution date. */
	@JsonProperty("creationTimestamp")
	public final Long creationTimestamp;

	/** File coverage information. */
	@JsonProperty("files")
	public final List<FileInfo> files = new ArrayList<>();

	/** Test information. */
	@JsonProperty("tests")
	public final List<TestInfo> tests = new ArrayList<>();

	/** Execution unit information. */
	@JsonProperty("executionUnits")
	public final List<ExecutionUnitInfo> executionUnits = new ArrayList<>();

	/** Empty constructor that is used by Jackson to instantiate this class from JSON. */
	@SuppressWarnings("unused")
	public TestwiseCoverageReport() {
		// A report read from JSON starts as version 1, line accurate and complete. Jackson then
		// overwrites these final fields from the JSON when present.
		this.version = 1;
		this.methodAccurate = false;
		this.partial = false;
		// Neither constructor sets a timestamp; a non-null value only comes from the JSON.
		this.creationTimestamp = null;
	}

	/** Constructor. */
	public TestwiseCoverageReport(Integer version, boolean partial, boolean methodAccurate,
								  List<FileInfo> files, List<TestInfo> tests) {
		// executionUnits is not a parameter and always starts empty here.
		this.version = version;
		this.partial = partial;
		this.methodAccurate = methodAccurate;
		// The given lists are copied into the final lists, so the caller's lists stay apart from
		// this report, while the FileInfo and TestInfo elements themselves are shared.
		this.files.addAll(files);
		this.tests.addAll(tests);
		// creationTimestamp is always null for reports built in code.
		this.creationTimestamp = null;
	}

	/** Returns the version. */
	public Integer getVersion() {
		return version;
	}

	/** Returns whether the coverage is only partial. Otherwise, it's considered full coverage. */
	public boolean isPartial() {
		return partial;
	}

	/** Returns this report as partial report. If already partial, no changes are made. */
	public TestwiseCoverageReport asPartialReport() {
		// The copy drops creationTimestamp and executionUnits, because the constructor takes
		// neither of them. A new object is returned even when this report is already partial.
		return new TestwiseCoverageReport(version, true, methodAccurate, files, tests);
	}

	/** Returns whether the coverage is method accurate or otherwise line accurate. */
	public boolean isMethodAccurate() {
		return methodAccurate;
	}

	// We do not support subclasses, sealed or not
	@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
	@Override
	public final boolean equals(Object o) {
		if (o instanceof TestwiseCoverageReport other) {
			// Comparing the primitive boolean fields with == is correct here. version and
			// creationTimestamp are boxed values, so Objects.equals handles both nulls and value
			// equality.
			return Objects.equals(version, other.version) &&
					methodAccurate == other.methodAccurate &&
					partial == other.partial &&
					Objects.equals(creationTimestamp, other.creationTimestamp) &&
					Objects.equals(files, other.files) &&
					Objects.equals(tests, other.tests) &&
					Objects.equals(executionUnits, other.executionUnits);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Uses the same fields as equals.
		return Objects.hash(version, methodAccurate, partial, creationTimestamp, files, tests, executionUnits);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
