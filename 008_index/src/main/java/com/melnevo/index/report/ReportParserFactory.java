/*
 * Picks the parser for a report format in up to three steps: an explicit supplier from a fixed
 * map, then a generic coverage parser built from the format's associated coverage format, and
 * otherwise an AssertionError. The map is filled once in the static initializer when the class
 * loads, and createParser only reads it afterwards. Each call returns a new parser instance, so
 * callers never share parser state.
 */
package com.melnevo.index.report;

import com.melnevo.index.report.astree.AstreeReportParser;
import com.melnevo.index.report.coverage.GenericCoverageReportParserInvoker;
import com.melnevo.index.report.coverage.JaCoCoReportParserInvoker;
import com.melnevo.index.report.coverage.MsCoverageReportParser;
import com.melnevo.index.report.coverage.OpenCoverCoverageReportParser;
import com.melnevo.index.report.coverage.RawTestwiseReportParser;
import com.melnevo.index.report.coverage.SapCoverageReportParser;
import com.melnevo.index.report.coverage.MelnevoCompactCoverageReportParserInvoker;
import com.melnevo.index.report.coverage.XrBaboonReportParser;
import com.melnevo.index.report.coverage.bullseye.BullseyeReportParser;
import com.melnevo.index.report.coverage.testwise_coverage.TestwiseCoverageReportParser;
import com.melnevo.index.report.cppcheck.CppcheckReportParser;
import com.melnevo.index.report.generic.GenericExternalFindingsParser;
import com.melnevo.index.report.generic.GenericNonCodeMetricsParser;
import com.melnevo.index.report.parser.CSCompilerWarningsParser;
import com.melnevo.index.report.parser.ClangReportParser;
import com.melnevo.index.report.parser.ClangXCResultJsonReportParser;
import com.melnevo.index.report.parser.CompilationDatabaseReportParser;
import com.melnevo.index.report.parser.FindbugsReportParser;
import com.melnevo.index.report.parser.FxCopReportParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.IssueCsvReportParser;
import com.melnevo.index.report.parser.JQAssistantReportParser;
import com.melnevo.index.report.parser.ModelAdvisorReportParser;
import com.melnevo.index.report.parser.MypyReportParser;
import com.melnevo.index.report.parser.PCLintReportParser;
import com.melnevo.index.report.parser.ParasoftCppTestReportParser;
import com.melnevo.index.report.parser.PreparsedReportParser;
import com.melnevo.index.report.parser.PyLintReportParser;
import com.melnevo.index.report.parser.SimulinkMatFileReportParser;
import com.melnevo.index.report.parser.SpecItemCsvReportParser;
import com.melnevo.index.report.parser.fortify.FortifyReportParser;
import com.melnevo.index.report.parser.sap_code_inspector.CodeInspectorJsonParser;
import com.melnevo.index.report.parser.sonarqube.SonarqubeReportParser;
import com.melnevo.index.report.roslyn.RoslynReportParser;
import com.melnevo.index.report.testexecution.boost.BoostReportParser;
import com.melnevo.index.report.testexecution.cargo.CargoNextestJUnitReportParser;
import com.melnevo.index.report.testexecution.cargo.CargoTestReportParser;
import com.melnevo.index.report.testexecution.junit.JUnitReportParser;
import com.melnevo.index.report.testexecution.mstest.MsTestReportParser;
import com.melnevo.index.report.testexecution.nunit.NUnitReportParser;
import com.melnevo.index.report.testexecution.xcresult.XCResultJsonReportParser;
import com.melnevo.index.report.testexecution.xunit.XUnitReportParser;
import com.melnevo.reportparser.CoverageReportParserBase;
import com.melnevo.reportparser.parser.CoverageReportParserFactory;
import com.melnevo.reportparser.parser.ECoverageFormat;

import java.util.EnumMap;
import java.util.function.Supplier;

/**
 * Factory for creating {@link IReportParser}s.
 */
public class ReportParserFactory {

	/**
	 * Holds one supplier per format that needs a dedicated parser. A format that has no entry here
	 * is not an error by itself, because createParser then tries the coverage-format fallback.
	 */
	private static final EnumMap<EReportFormat, Supplier<IReportParser>> FACTORIES = new EnumMap<>(EReportFormat.class);
	static {
		// The order of these puts does not matter. A second put for the same format would silently
		// replace the earlier supplier, so each format should appear at most once.
		FACTORIES.put(EReportFormat.ASTREE, AstreeReportParser::new);
		FACTORIES.put(EReportFormat.JACOCO, JaCoCoReportParserInvoker::new);
		FACTORIES.put(EReportFormat.XR_BABOON, XrBaboonReportParser::new);
		FACTORIES.put(EReportFormat.MS_COVERAGE, MsCoverageReportParser::new);
		FACTORIES.put(EReportFormat.ROSLYN, RoslynReportParser::new);
		FACTORIES.put(EReportFormat.CPPCHECK, CppcheckReportParser::new);
		FACTORIES.put(EReportFormat.PCLINT, PCLintReportParser::new);
		FACTORIES.put(EReportFormat.CLANG, ClangReportParser::new);
		FACTORIES.put(EReportFormat.CLANG_XCRESULT_JSON, ClangXCResultJsonReportParser::new);
		FACTORIES.put(EReportFormat.PYLINT, PyLintReportParser::new);
		FACTORIES.put(EReportFormat.FINDBUGS, FindbugsReportParser::new);
		FACTORIES.put(EReportFormat.FORTIFY, FortifyReportParser::new);
		FACTORIES.put(EReportFormat.FXCOP, FxCopReportParser::new);
		FACTORIES.put(EReportFormat.JUNIT, JUnitReportParser::new);
		FACTORIES.put(EReportFormat.XUNIT, XUnitReportParser::new);
		FACTORIES.put(EReportFormat.MS_TEST, MsTestReportParser::new);
		FACTORIES.put(EReportFormat.CS_COMPILER_WARNING, CSCompilerWarningsParser::new);
		FACTORIES.put(EReportFormat.ISSUE_CSV, IssueCsvReportParser::new);
		FACTORIES.put(EReportFormat.REQUIREMENTS_CSV, SpecItemCsvReportParser::new);
		FACTORIES.put(EReportFormat.MODEL_ADVISOR, ModelAdvisorReportParser::new);
		FACTORIES.put(EReportFormat.SAP_CODE_INSPECTOR, CodeInspectorJsonParser::new);
		FACTORIES.put(EReportFormat.SAP_COVERAGE, SapCoverageReportParser::new);
		FACTORIES.put(EReportFormat.TESTWISE_COVERAGE, TestwiseCoverageReportParser::new);
		FACTORIES.put(EReportFormat.OPEN_COVER, OpenCoverCoverageReportParser::new);
		// This is the only entry written as a lambda, because this constructor takes an argument
		// and so cannot be a plain constructor reference.
		FACTORIES.put(EReportFormat.GENERIC_FINDINGS, () -> new GenericExternalFindingsParser(true));
		FACTORIES.put(EReportFormat.GENERIC_NON_CODE, GenericNonCodeMetricsParser::new);
		FACTORIES.put(EReportFormat.PARASOFT_CPP_TEST, ParasoftCppTestReportParser::new);
		FACTORIES.put(EReportFormat.COMPILATION_DATABASE, CompilationDatabaseReportParser::new);
		FACTORIES.put(EReportFormat.MYPY, MypyReportParser::new);
		FACTORIES.put(EReportFormat.JQASSISTANT, JQAssistantReportParser::new);
		FACTORIES.put(EReportFormat.NUNIT, NUnitReportParser::new);
		FACTORIES.put(EReportFormat.SIMULINK_MAT, SimulinkMatFileReportParser::new);
		FACTORIES.put(EReportFormat.MELNEVO_COMPACT_COVERAGE, MelnevoCompactCoverageReportParserInvoker::new);
		FACTORIES.put(EReportFormat.XCRESULT_JSON, XCResultJsonReportParser::new);
		FACTORIES.put(EReportFormat.BULLSEYE, BullseyeReportParser::new);
		FACTORIES.put(EReportFormat.RAW_TESTWISE, RawTestwiseReportParser::new);
		FACTORIES.put(EReportFormat.BOOST_TEST, BoostReportParser::new);
		FACTORIES.put(EReportFormat.CARGO_TEST, CargoTestReportParser::new);
		FACTORIES.put(EReportFormat.CARGO_NEXTEST_JUNIT, CargoNextestJUnitReportParser::new);
		FACTORIES.put(EReportFormat.PREPARSED, PreparsedReportParser::new);
		FACTORIES.put(EReportFormat.SONARQUBE, SonarqubeReportParser::new);
	}

	/**
	 * Creates an {@link IReportParser} for the given format.
	 */
	public static IReportParser createParser(EReportFormat format) {
		// EnumMap.get returns null for a format with no entry, which sends control to the fallback
		// below. A null format is also treated as absent here, and then fails with a
		// NullPointerException on the next call.
		Supplier<IReportParser> reportParserSupplier = FACTORIES.get(format);
		if (reportParserSupplier != null) {
			// Calls the supplier on every request, so two calls for the same format yield two
			// independent parsers.
			return reportParserSupplier.get();
		}
		// Example: a format missing from the map whose associated coverage format is some value C
		// ends up as a GenericCoverageReportParserInvoker wrapping the parser that
		// CoverageReportParserFactory creates for C.
		ECoverageFormat coverageFormat = format.getAssociatedCoverageFormat();
		if (coverageFormat == null) {
			// This is an Error, not an Exception, so callers that catch only exceptions will not
			// handle it. UsageDataReportIntegrator lists AssertionError in its catch for this
			// reason.
			throw new AssertionError("Missing factory for report format " + format);
		}

		CoverageReportParserBase reportParser = CoverageReportParserFactory.createParser(coverageFormat);
		// Wraps the CoverageReportParserBase so that it can be returned as an IReportParser.
		return new GenericCoverageReportParserInvoker(reportParser);
	}
}
