/*
 * Turns a version-2 testwise coverage report into test containers, execution units and their line
 * coverage through the shared CoverageInfoRetriever. In this format each file appears once in the
 * report's files list, and coverage maps are keyed by the file's position in that list, written as
 * a string. build handles top-level tests first, each optionally with its own coverage. It then
 * handles execution units: the unit holds the coverage, while the tests inside it carry only
 * metadata and are placed below the unit's path. Per-test IllegalArgumentExceptions are logged and
 * skip that test, while ReportParserExceptions abort the whole build.
 */
package com.melnevo.index.report.coverage.testwise_coverage;

import com.melnevo.commons.utils.StringPool;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.path_lookup.IMatchingPathsLookup;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.CoverageUnitContainer;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestInfoContainer;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.ExecutionUnitInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.FileInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestwiseCoverageReport;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Creates TestInfoContainers and execution units from a {@link TestwiseCoverageReport} in the V2 format
 */
public class TestInfoContainerBuilderV2 implements TestInfoContainerBuilder {

	private static final Logger LOGGER = LogManager.getLogger();

	private final CoverageInfoRetriever coverageInfoRetriever;

	private final IMatchingPathsLookup matchingPathsLookup;

	private final TokenElementLineInfoIndex tokenElementLineInfoIndex;

	/**
	 * When true, paths are matched without checking the covered lines against the candidate file's
	 * line count.
	 */
	private final boolean disablePlausibilityCheckForPathMapping;

	public TestInfoContainerBuilderV2(
			CoverageInfoRetriever coverageInfoRetriever,
			IMatchingPathsLookup matchingPathsLookup,
			TokenElementLineInfoIndex tokenElementLineInfoIndex,
			boolean disablePlausibilityCheckForPathMapping
	) {
		this.coverageInfoRetriever = coverageInfoRetriever;
		this.matchingPathsLookup = matchingPathsLookup;
		this.tokenElementLineInfoIndex = tokenElementLineInfoIndex;
		this.disablePlausibilityCheckForPathMapping = disablePlausibilityCheckForPathMapping;
	}

	@Override
	public void build(TestwiseCoverageReport testwiseCoverageReport) throws StorageException, ReportParserException {

		for (TestInfo test : testwiseCoverageReport.tests) {
			try {
				// Top-level tests have no execution unit, so their own coverage, if any, is
				// recorded under the test's path.
				constructTestInfoContainer(test, testwiseCoverageReport.files, testwiseCoverageReport.isPartial(),
						null);
			} catch (IllegalArgumentException ex) {
				LOGGER.error("Dropping coverage for " + test.uniformPath + " due to error: ", ex);
			}
		}

		for (ExecutionUnitInfo executionUnitInfo : testwiseCoverageReport.executionUnits) {
			// Not inside a try block, so a ReportParserException for a unit without coverage stops
			// the build for all remaining units and tests.
			ExecutionUnit executionUnit = constructExecutionUnitContainer(executionUnitInfo,
					testwiseCoverageReport.files, testwiseCoverageReport.isPartial());
			for (TestInfo test : executionUnitInfo.getTests()) {
				try {
					// Passing the unit's uniform path makes createTestwiseCoverageInfo strip the
					// execution-unit prefix and nest the test path below the unit; such a test
					// must not carry its own coverage.
					TestInfoContainer testInfoContainer = constructTestInfoContainer(test, testwiseCoverageReport.files,
							testwiseCoverageReport.isPartial(), executionUnit.getUniformPath());
					// Only reached when the test container was built, so tests dropped by the
					// catch below are not linked to the unit.
					executionUnit.addTest(testInfoContainer.getUniformPath());
				} catch (IllegalArgumentException ex) {
					LOGGER.error("Dropping coverage for " + test.uniformPath + " due to error: ", ex);
				}

			}
		}
	}

	private ExecutionUnit constructExecutionUnitContainer(
			ExecutionUnitInfo executionUnitInfo,
			List<FileInfo> files,
			boolean partOfPartialReport
	) throws ReportParserException {
		UniformPath executableUnitUniformPath = TestUniformPathUtils.convertToExecutionUnitUniformPath(
				executionUnitInfo.getUniformPath().trim());
		String path = StringPool.intern(executableUnitUniformPath.toString());
		ExecutionUnit executionUnit = coverageInfoRetriever.createExecutionUnit(path);
		executionUnit.setHash(executionUnitInfo.getHash());

		// Without an explicit duration, the unit's duration is the sum of its tests' non-null
		// durations. Example: tests with 1.5, null and 2.0 seconds give 3.5; if every test lacks a
		// duration, the total stays null instead of becoming 0.0.
		if (executionUnitInfo.getDurationSeconds() == null) {
			Double totalDuration = null;
			for (TestInfo test : executionUnitInfo.getTests()) {
				if (test.duration != null) {
					if (totalDuration == null) {
						totalDuration = 0.0;
					}
					totalDuration += test.duration;
				}
			}
			executionUnit.setDurationSeconds(totalDuration);
		} else {
			executionUnit.setDurationSeconds(executionUnitInfo.getDurationSeconds());
		}

		executionUnit.setResult(executionUnitInfo.getResult());
		executionUnit.setExternalLink(executionUnitInfo.getExternalLink());

		// Checked only after the unit and its metadata were registered with the retriever.
		// Coverage is mandatory for units because the tests inside them may not carry any.
		if (executionUnitInfo.getCoverage() == null) {
			throw new ReportParserException("Execution unit is missing coverage entry!");
		}

		// The coverage unit is keyed by the same interned path as the execution unit.
		CoverageUnitContainer coverageUnitContainer = coverageInfoRetriever.createCoverageUnitContainer(path);
		coverageUnitContainer.setPartOfPartialReport(partOfPartialReport);
		// The untrimmed uniform path from the report is passed on only for use in error log
		// messages.
		collectCoverage(executionUnitInfo.getCoverage(), executionUnitInfo.getUniformPath(), files,
				coverageUnitContainer.getCoverageInfo());

		return executionUnit;
	}

	private TestInfoContainer constructTestInfoContainer(TestInfo test, List<FileInfo> files,
														 boolean isPartOfPartialReport, @Nullable String executionUnit)
			throws ReportParserException {
		TestInfoContainer currentTestInfo = createTestwiseCoverageInfo(test, coverageInfoRetriever,
				isPartOfPartialReport, executionUnit);
		currentTestInfo.setReadableName(test.readableName);
		currentTestInfo.setHash(test.hash);
		currentTestInfo.setDurationSeconds(test.duration);
		currentTestInfo.setResult(test.result);
		currentTestInfo.setProperties(test.properties);
		currentTestInfo.setExternalLink(test.externalLink);
		currentTestInfo.setMessage(test.message);
		// Null for top-level tests.
		currentTestInfo.setExecutionUnit(executionUnit);
		currentTestInfo.setAssociatedSpecItems(test.associatedSpecItems);

		// A test without coverage still keeps its container and metadata.
		if (test.coverage == null) {
			return currentTestInfo;
		}
		// Coverage on a test inside an execution unit is a format error, and it aborts the build
		// because build does not catch ReportParserException.
		if (executionUnit != null) {
			throw new ReportParserException(
					"Tests within an execution unit must not have coverage associated!");
		}
		CoverageUnitContainer coverageUnitContainer = coverageInfoRetriever.createCoverageUnitContainer(
				currentTestInfo.getUniformPath());
		coverageUnitContainer.setPartOfPartialReport(currentTestInfo.isPartOfPartialReport());
		collectCoverage(test.coverage, test.uniformPath, files, coverageUnitContainer.getCoverageInfo());

		return currentTestInfo;
	}

	private void collectCoverage(@NonNull Map<String, CompactLines> fileIndexToCoveredLines, String uniformPath,
								 List<FileInfo> files, MultiFileRangeCoverageInfo coverageInfo) {
		// Each key is the decimal position of a file in files. For example, key "0" with files [A,
		// B] selects A, and its lines are attributed to A's matched project path.
		for (Map.Entry<String, CompactLines> indexToCoveredLines : fileIndexToCoveredLines.entrySet()) {
			String unparsedIndex = indexToCoveredLines.getKey();

			// A result of -1 means the key is not a number or lies outside the files list.
			int index = parseIndexIntoFileArray(unparsedIndex, uniformPath, files.size());
			if (index == -1) {
				return;
			}

			FileInfo fileFromReport = files.get(Integer.parseInt(unparsedIndex));
			CompactLines coveredLines = indexToCoveredLines.getValue();

			addCoveredAndCoverableLines(coverageInfo, fileFromReport, coveredLines);
		}
	}

	/**
	 * Maps the report path to a project path. Only on a match does it record the covered lines
	 * and, when the report lists them, the file's coverable lines under the interned path.
	 */
	private void addCoveredAndCoverableLines(MultiFileRangeCoverageInfo coverageInfo, FileInfo fileFromReport,
											 CompactLines coveredLines) {
		Optional<String> bestMatchingPath;
		if (disablePlausibilityCheckForPathMapping) {
			bestMatchingPath = matchingPathsLookup.lookupBestPath(fileFromReport.path);
		} else {
			// The plausibility check is built per file because it holds that file's covered lines.
			bestMatchingPath = matchingPathsLookup
					.lookupBestPath(fileFromReport.path, new TestWiseCoveragePathMatchingPlausibilityCheck(
							tokenElementLineInfoIndex, coveredLines));
		}

		if (bestMatchingPath.isPresent()) {
			String uniformPath = StringPool.intern(bestMatchingPath.get());
			coverageInfo.addLineCoverage(uniformPath, coveredLines);
			if (fileFromReport.coverableLines != null) {
				coverageInfo.addCoverableLines(uniformPath, fileFromReport.coverableLines);
			}
		}
	}

	/**
	 * Returns the index, or -1 after logging when the key is not an integer or lies outside [0,
	 * fileArraySize). Example: with 3 files, "2" returns 2, while "3", "-1" and "x" each return
	 * -1.
	 */
	private static int parseIndexIntoFileArray(String unparsedIndex, String uniformPath, int fileArraySize) {
		try {
			int index = Integer.parseInt(unparsedIndex);
			if (index < 0 || index >= fileArraySize) {
				LOGGER.error("Error parsing testwise coverage report. The index into the file array " + unparsedIndex +
						" is not a number. Path: " + uniformPath);
				return -1;
			}
			return index;
		} catch (NumberFormatException e) {
			LOGGER.error("Error parsing testwise coverage report. The index into the file array " + unparsedIndex +
					" is not a number. Path: " + uniformPath);
			return -1;
		}
	}
}
