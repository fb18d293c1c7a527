package com.melnevo.index.report;

import com.melnevo.reportparser.parser.ECoverageFormat;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The formats of external reports the index can import. The constant name is the format name used in
 * uploads, report mappings and archive folders (matched case-insensitively by most callers); each
 * format is read by the parser {@link ReportParserFactory} creates for it.
 */
public enum EReportFormat {

	/** Astree static analyzer findings. */
	ASTREE("Astree", false, false),

	/** JaCoCo XML coverage. */
	JACOCO("JaCoCo", true, false),

	/** LCOV tracefile coverage. */
	LCOV("LCOV", true, false),

	/** Cobertura XML coverage. */
	COBERTURA("Cobertura", true, false),

	/** XR.Baboon coverage. */
	XR_BABOON("XR.Baboon", true, false),

	/** Microsoft coverage (XML export of Visual Studio coverage). */
	MS_COVERAGE("MS Coverage", true, false),

	/** Roslyn analyzer findings (SARIF JSON). */
	ROSLYN("Roslyn", false, false),

	/** Cppcheck findings. */
	CPPCHECK("Cppcheck", false, false),

	/** PC-lint findings. */
	PCLINT("PC-lint", false, false),

	/** Clang static analyzer findings. */
	CLANG("Clang", false, false),

	/** Clang static analyzer findings exported from an Xcode result bundle as JSON. */
	CLANG_XCRESULT_JSON("Clang XCResult JSON", false, false),

	/** Pylint findings. */
	PYLINT("Pylint", false, false),

	/** FindBugs/SpotBugs findings. */
	FINDBUGS("FindBugs", false, false),

	/** FxCop findings. */
	FXCOP("FxCop", false, false),

	/** Fortify findings. */
	FORTIFY("Fortify", false, false),

	/** SPCop findings. */
	SPCOP("SPCop", false, false),

	/** JUnit XML test results. */
	JUNIT("JUnit", false, true),

	/** xUnit XML test results. */
	XUNIT("xUnit", false, true),

	/** MSTest (TRX) test results. */
	MS_TEST("MSTest", false, true),

	/** C# compiler warnings from a build log. */
	CS_COMPILER_WARNING("C# Compiler Warnings", false, false),

	/** Findings from a CSV file with one issue per row. */
	ISSUE_CSV("Issue CSV", false, false),

	/** Requirements (spec items) from a CSV file. */
	REQUIREMENTS_CSV("Requirements CSV", false, false),

	/** Simulink Model Advisor findings. */
	MODEL_ADVISOR("Model Advisor", false, false),

	/** SAP Code Inspector findings (JSON). */
	SAP_CODE_INSPECTOR("SAP Code Inspector", false, false),

	/** SAP coverage (scov). */
	SAP_COVERAGE("SAP Coverage", true, false),

	/** Testwise coverage: test executions, each with the code it covered. */
	TESTWISE_COVERAGE("Testwise Coverage", true, true),

	/** OpenCover coverage. */
	OPEN_COVER("OpenCover", true, false),

	/** Findings in the generic JSON findings format. */
	GENERIC_FINDINGS("Generic Findings", false, false),

	/** Non-code metrics in the generic JSON format. */
	GENERIC_NON_CODE("Generic Non-Code Metrics", false, false),

	/** Parasoft C/C++test findings. */
	PARASOFT_CPP_TEST("Parasoft C/C++test", false, false),

	/** Compilation database (compile_commands.json). */
	COMPILATION_DATABASE("Compilation Database", false, false),

	/** Mypy findings. */
	MYPY("Mypy", false, false),

	/** jQAssistant findings. */
	JQASSISTANT("jQAssistant", false, false),

	/** NUnit XML test results. */
	NUNIT("NUnit", false, true),

	/** Simulink MAT file (binary). */
	SIMULINK_MAT("Simulink MAT File", false, false),

	/** The compact JSON line coverage format; also the output of coverage compaction. */
	MELNEVO_COMPACT_COVERAGE("Compact Coverage", true, false),

	/** Test results exported from an Xcode result bundle as JSON. */
	XCRESULT_JSON("XCResult JSON", false, true),

	/** Bullseye coverage. */
	BULLSEYE("Bullseye", true, false),

	/**
	 * Raw testwise coverage: tests each with a coverage report in the format the report names, plus
	 * their results.
	 */
	RAW_TESTWISE("Raw Testwise Coverage", true, true),

	/** Boost.Test results. */
	BOOST_TEST("Boost Test", false, true),

	/** Test results of cargo test. */
	CARGO_TEST("Cargo Test", false, true),

	/** JUnit XML test results written by cargo nextest. */
	CARGO_NEXTEST_JUNIT("Cargo Nextest JUnit", false, true),

	/** SonarQube issues. */
	SONARQUBE("SonarQube", false, false),

	/**
	 * Import infos that were already parsed (JSON), written by migrations and compaction. Not
	 * accepted for upload.
	 */
	PREPARSED("Pre-parsed", false, false);

	/** Name shown to users and in logs. */
	private final String readableName;

	/** Whether reports of this format carry coverage. */
	private final boolean containsCoverage;

	/** Whether reports of this format carry test executions. */
	private final boolean containsTestExecutions;

	EReportFormat(String readableName, boolean containsCoverage, boolean containsTestExecutions) {
		this.readableName = readableName;
		this.containsCoverage = containsCoverage;
		this.containsTestExecutions = containsTestExecutions;
	}

	/** Returns the name of the format shown to users. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns whether reports of this format contain coverage. */
	public boolean containsCoverage() {
		return containsCoverage;
	}

	/** Returns whether reports of this format contain test executions. */
	public boolean containsTestExecutions() {
		return containsTestExecutions;
	}

	/**
	 * Returns whether reports of this format may be uploaded. Pre-parsed reports are only created
	 * internally.
	 */
	public boolean isAllowedForUpload() {
		return this != PREPARSED;
	}

	/**
	 * Returns the coverage format whose shared coverage parser reads reports of this format, or
	 * {@code null} if the format is not read by one of those parsers.
	 */
	public @Nullable ECoverageFormat getAssociatedCoverageFormat() {
		return switch (this) {
			case JACOCO -> ECoverageFormat.JACOCO;
			case LCOV -> ECoverageFormat.LCOV;
			case COBERTURA -> ECoverageFormat.COBERTURA;
			case MELNEVO_COMPACT_COVERAGE -> ECoverageFormat.MELNEVO_COMPACT_COVERAGE;
			default -> null;
		};
	}
}
