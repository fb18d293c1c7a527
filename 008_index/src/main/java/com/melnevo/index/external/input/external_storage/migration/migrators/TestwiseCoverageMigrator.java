/*
 * Gathers test executions, execution units and multi-file coverage per uniform path and finally
 * writes them as one TESTWISE_COVERAGE report. Each collectResults call merges that path's
 * coverage, registers the covered files, files tests either as top-level or as children awaiting
 * an execution unit, and stores execution units in raw form. getMigratedData builds the execution
 * units only then, looking up child tests collected in any earlier call, sorts files by path and
 * replaces each path-keyed coverage map with one keyed by file index. All collectResults calls
 * must therefore come before getMigratedData.
 */
package com.melnevo.index.external.input.external_storage.migration.migrators;

import com.melnevo.index.external.input.external_storage.migration.StorageBackendMigrationException;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultExecutionUnit;
import com.melnevo.index.external.result.ExternalAnalysisResultMultiFileRangeCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResultTestExecution;
import com.melnevo.index.external.result.ExternalAnalysisResults;
import com.melnevo.index.report.EReportFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.ExecutionUnitInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.FileInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestwiseCoverageReport;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Migrates test-related {@link ExternalAnalysisResult} (test execution, coverage and execution unit) elements
 * to {@link EReportFormat#TESTWISE_COVERAGE} pre-parsed reports.
 */
class TestwiseCoverageMigrator implements IExternalAnalysisResultsMigrator {

	/**
	 * Entry name under which the serialized report is added to the builder.
	 */
	private static final String MIGRATED_TEST_EXECUTIONS_FILE = "migrated-testwise-coverage.json";

	/**
	 * Tests whose execution has no execution unit; they appear at the top level of the report.
	 */
	private final List<TestInfo> tests = new ArrayList<>();
	/**
	 * Keeps first-seen order, but order does not matter for the output because files are sorted
	 * before indexing.
	 */
	private final Map<String, FileInfo> filesByPath = new LinkedHashMap<>();
	/**
	 * Units are kept raw because their child tests may be collected in a later call; they become
	 * ExecutionUnitInfo only in buildIndexedReport.
	 */
	private final List<RawExecutionUnit> rawExecutionUnits = new ArrayList<>();
	/**
	 * Child tests keyed by their uniform path; a second execution for the same path replaces the
	 * first.
	 */
	private final Map<String, TestInfo> childTestsByPath = new HashMap<>();

	@Override
	public void collectResults(ExternalAnalysisResults resultsToMigrate, String path)
			throws StorageBackendMigrationException {
		// All coverage results for this path are combined once, and the same merged map is then
		// attached to every test and execution unit of the path.
		var coverage = mergeCoverageResults(
				resultsToMigrate.getByType(ExternalAnalysisResultMultiFileRangeCoverage.class));
		// Registering files here ensures every path used as a coverage key below gets an index
		// later.
		collectFiles(coverage);
		collectTestExecutions(resultsToMigrate, path, coverage);
		collectExecutionUnits(resultsToMigrate, path, coverage);
	}

	@Override
	public ExternalAnalysisImportInfos getMigratedData() {
		var indexedReport = buildIndexedReport();
		var builder = new ExternalAnalysisImportInfoReport.Builder("", EReportFormat.TESTWISE_COVERAGE);
		builder.addReport(MIGRATED_TEST_EXECUTIONS_FILE, JsonUtils.serializeToJSON(indexedReport));
		return builder.build();
	}

	private void collectTestExecutions(
			ExternalAnalysisResults resultsToMigrate, String path, MultiFileRangeCoverageInfo coverage
	) {
		resultsToMigrate.getByType(ExternalAnalysisResultTestExecution.class)
				.stream()
				.map(ExternalAnalysisResultTestExecution::getData)
				.forEach(testExecution -> collectTestExecution(path, testExecution, coverage));
	}

	private void collectExecutionUnits(
			ExternalAnalysisResults resultsToMigrate, String path, MultiFileRangeCoverageInfo coverage
	) {
		resultsToMigrate.getByType(ExternalAnalysisResultExecutionUnit.class)
				.stream()
				.map(ExternalAnalysisResultExecutionUnit::getData)
				.forEach(executionUnit -> rawExecutionUnits.add(
						new RawExecutionUnit(path, executionUnit, coverage.getCoverage())
				));
	}

	private void collectTestExecution(
			String path, TestExecution testExecution,
			MultiFileRangeCoverageInfo coverage
	) {
		var testInfo = createTestInfo(path, testExecution, coverage.getCoverage());
		// Executions that belong to an execution unit are held for lookup by path instead of being
		// listed on their own.
		if (testExecution.getExecutionUnit() != null) {
			childTestsByPath.put(path, testInfo);
		} else {
			tests.add(testInfo);
		}
	}

	/**
	 * A raw execution unit with its coverage as plain path-keyed maps, collected before indexing paths.
	 *
	 * @param coverage plain coverage map, later re-keyed to file indices
	 */
	private record RawExecutionUnit(
			String path, ExecutionUnit executionUnit, Map<String, CompactLines> coverage
	) {
	}

	/**
	 * An empty list yields an empty coverage info rather than null.
	 */
	private static MultiFileRangeCoverageInfo mergeCoverageResults(
			List<ExternalAnalysisResultMultiFileRangeCoverage> results
	) {
		var merged = new MultiFileRangeCoverageInfo();
		for (ExternalAnalysisResultMultiFileRangeCoverage result : results) {
			merged.addAll(result.getData());
		}
		return merged;
	}

	/**
	 * Files with coverable lines are registered first so they keep those lines; paths that appear
	 * only in coverage get null coverable lines, and putIfAbsent keeps whichever entry was stored
	 * first across all calls.
	 */
	private void collectFiles(MultiFileRangeCoverageInfo coverage) {
		var coverableLinesByPath = coverage.getCoverableLines();
		var coverageByPath = coverage.getCoverage();
		coverableLinesByPath.forEach((path, coverableLines) -> filesByPath.putIfAbsent(
				path,
				new FileInfo(path, coverableLines)
		));
		coverageByPath.keySet()
				.forEach(path -> filesByPath.putIfAbsent(path, new FileInfo(path, null)));
	}

	private static TestInfo createTestInfo(
			String path, TestExecution testExecution,
			Map<String, CompactLines> coverage
	) {
		// An empty map is replaced by null, so the test carries no coverage and
		// withIndexedCoverageKeys later returns it untouched.
		if (coverage.isEmpty()) {
			coverage = null;
		}
		return new TestInfo(
				getTestPathForTestExecution(path, testExecution),
				testExecution.getDurationSeconds(),
				testExecution.getResult(),
				coverage
		);
	}

	/**
	 * For a child test the unit's own test name and then one leading "/" are stripped: converted
	 * names "u/t" and "u" give "/t", then "t".
	 */
	private static String getTestPathForTestExecution(
			String path, TestExecution testExecution
	) {
		var testPath = TestUniformPathUtils.convertCoverageUnitPathToTestName(path);
		if (testExecution.getExecutionUnit() == null) {
			return testPath;
		}
		return StringUtils.stripPrefix(
				StringUtils.stripPrefix(
						testPath,
						TestUniformPathUtils.convertCoverageUnitPathToTestName(testExecution.getExecutionUnit())
				),
				"/"
		);
	}

	/**
	 * Coverage is still keyed by path here; buildIndexedReport replaces the keys with file indices
	 * afterwards.
	 */
	private ExecutionUnitInfo createExecutionUnitInfo(
			String path, ExecutionUnit executionUnit,
			Map<String, CompactLines> coverage
	) {
		var childTests = executionUnit.getTests()
				.stream()
				.map(testPath -> getChildTestInfo(testPath, executionUnit))
				.toList();
		var info = new ExecutionUnitInfo(
				TestUniformPathUtils.convertCoverageUnitPathToTestName(path),
				executionUnit
						.getResult(),
				executionUnit.getHash(),
				executionUnit.getDurationSeconds(),
				coverage,
				childTests
		);
		info.setExternalLink(executionUnit.getExternalLink());
		return info;
	}

	private TestInfo getChildTestInfo(String testPath, ExecutionUnit executionUnit) {
		// Without a collected execution a placeholder is built: its name is made relative to the
		// unit's uniform path, it takes the unit's result and has no duration or coverage.
		return Optional.ofNullable(childTestsByPath.get(testPath))
				.orElseGet(() -> new TestInfo(
						StringUtils.stripPrefix(StringUtils.stripPrefix(
								TestUniformPathUtils.convertCoverageUnitPathToTestName(testPath),
								TestUniformPathUtils.convertCoverageUnitPathToTestName(executionUnit.getUniformPath())
						), UniformPathUtils.SEPARATOR),
						null,
						executionUnit.getResult(),
						null
				));
	}

	/**
	 * Builds the final indexed report: execution units are created from raw data, files are sorted by path and all
	 * coverage keys are replaced by the index of the respective file.
	 */
	private TestwiseCoverageReport buildIndexedReport() {
		// Built only now so that child tests from every collectResults call are found in
		// childTestsByPath.
		List<ExecutionUnitInfo> executionUnits = rawExecutionUnits.stream()
				.map(d -> createExecutionUnitInfo(d.path(), d.executionUnit(), d.coverage()))
				.toList();

		// Sorting by path makes the file indices independent of collection order.
		List<FileInfo> sortedFiles = filesByPath.values().stream()
				.sorted(Comparator.comparing(f -> f.path))
				.toList();

		// Each index is the position in the sorted list as text: files "a.c" and "b.c" map to "0"
		// and "1".
		Map<String, String> pathToIndex = buildPathToIndexMap(sortedFiles);

		List<TestInfo> indexedTests = tests.stream()
				.map(test -> withIndexedCoverageKeys(test, pathToIndex))
				.toList();
		List<ExecutionUnitInfo> indexedExecutionUnits = executionUnits.stream()
				.map(executionUnit -> withIndexedCoverageKeys(executionUnit, pathToIndex))
				.toList();

		TestwiseCoverageReport report = new TestwiseCoverageReport(2, false, false, sortedFiles, indexedTests);
		// Execution units are added after construction, through the report's list, rather than
		// passed to the constructor.
		report.executionUnits.addAll(indexedExecutionUnits);
		return report;
	}

	private static Map<String, String> buildPathToIndexMap(List<FileInfo> sortedFiles) {
		Map<String, String> pathToIndex = new HashMap<>();
		for (int i = 0; i < sortedFiles.size(); i++) {
			pathToIndex.put(sortedFiles.get(i).path, String.valueOf(i));
		}
		return pathToIndex;
	}

	private static TestInfo withIndexedCoverageKeys(TestInfo test, Map<String, String> pathToIndex) {
		if (test.coverage == null) {
			return test;
		}
		return new TestInfo(
				test,
				test.duration,
				test.result,
				reindexCoverageKeys(test.coverage, pathToIndex),
				test.content
		);
	}

	/**
	 * Child tests are re-keyed as well, and the external link is copied because the new info is
	 * built from scratch.
	 */
	private static ExecutionUnitInfo withIndexedCoverageKeys(ExecutionUnitInfo executionUnit, Map<String, String> pathToIndex) {
		var indexedTests = executionUnit.getTests().stream()
				.map(test -> withIndexedCoverageKeys(test, pathToIndex))
				.toList();
		var indexed = new ExecutionUnitInfo(
				executionUnit.getUniformPath(),
				executionUnit.getResult(),
				executionUnit.getHash(),
				executionUnit.getDurationSeconds(),
				reindexCoverageKeys(executionUnit.getCoverage(), pathToIndex),
				indexedTests
		);
		indexed.setExternalLink(executionUnit.getExternalLink());
		return indexed;
	}

	private static Map<String, CompactLines> reindexCoverageKeys(
			Map<String, CompactLines> coverage, Map<String, String> pathToIndex
	) {
		// Keys come from coverage whose paths collectFiles already registered, so the null check
		// only drops paths outside that set; the LinkedHashMap keeps the source's iteration order.
		Map<String, CompactLines> result = new LinkedHashMap<>();
		for (Map.Entry<String, CompactLines> entry : coverage.entrySet()) {
			String index = pathToIndex.get(entry.getKey());
			if (index != null) {
				result.put(index, entry.getValue());
			}
		}
		return result;
	}

	@Override
	public Set<Class<? extends ExternalAnalysisResult<?>>> getHandledTypes() {
		// Any of these three result types routes the migration to this class, since all three feed
		// the same report.
		return Set.of(
				ExternalAnalysisResultTestExecution.class,
				ExternalAnalysisResultExecutionUnit.class,
				ExternalAnalysisResultMultiFileRangeCoverage.class
		);
	}

}
