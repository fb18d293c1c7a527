/*
 * Turns a version-1 testwise coverage report into test containers and per-test line coverage
 * through the shared CoverageInfoRetriever. build first derives one partial flag for the whole
 * report. For each test it then creates a container with the interface's default
 * createTestwiseCoverageInfo and copies metadata onto it. Unless the test is not coverable, it
 * also opens a coverage unit keyed by the test's uniform path. collectCoverage maps each file
 * named in the report to a project path through the matching-paths lookup, optionally guarded by
 * the plausibility check, and records the covered lines under that path.
 */
package com.melnevo.index.report.coverage.testwise_coverage;

import com.melnevo.commons.utils.StringPool;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.path_lookup.IMatchingPathsLookup;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.CoverageUnitContainer;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestInfoContainer;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.FileCoverage;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.PathCoverage;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestwiseCoverageReport;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates TestInfoContainers from a {@link TestwiseCoverageReport} in the V1 format
 */
public class TestInfoContainerBuilderV1 implements TestInfoContainerBuilder {

	private static final Logger LOGGER = LogManager.getLogger();

	private final CoverageInfoRetriever coverageInfoRetriever;

	private final IMatchingPathsLookup matchingPathsLookup;

	private final TokenElementLineInfoIndex tokenElementLineInfoIndex;

	/**
	 * When true, paths are matched without checking the covered lines against the candidate file.
	 */
	private final boolean disablePlausibilityCheckForPathMapping;

	public TestInfoContainerBuilderV1(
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
	public void build(TestwiseCoverageReport testwiseCoverageReport) throws StorageException {
		// The flag applies to every test in the report: if TestInfo.isEmpty holds for any one
		// test, all containers and coverage units of this report are marked partial, even when the
		// report itself is not.
		boolean partial = testwiseCoverageReport.isPartial() ||
				testwiseCoverageReport.tests.stream().anyMatch(TestInfo::isEmpty);

		for (TestInfo test : testwiseCoverageReport.tests) {
			try {
				// The V1 format has no execution units, so only the parameters are appended to the
				// test path.
				TestInfoContainer currentTestInfo = createTestwiseCoverageInfo(test, coverageInfoRetriever, partial,
						null);
				currentTestInfo.setHash(test.content);
				currentTestInfo.setDurationSeconds(test.duration);
				currentTestInfo.setResult(test.result);
				currentTestInfo.setMessage(test.message);
				// Checked after the metadata is set, so tests without usable coverage still get a
				// container with hash, duration, result and message.
				if (isNotCoverable(test, partial)) {
					continue;
				}
				CoverageUnitContainer coverageUnitContainer = coverageInfoRetriever.createCoverageUnitContainer(
						currentTestInfo.getUniformPath());
				coverageUnitContainer.setPartOfPartialReport(currentTestInfo.isPartOfPartialReport());
				collectCoverage(test.paths, coverageUnitContainer.getCoverageInfo());
			} catch (IllegalArgumentException ex) {
				LOGGER.error("Dropping coverage for " + test.uniformPath + " due to error: ", ex);
			}
		}
	}

	/**
	 * A test is skipped when it has no path list at all, or when the report is partial and the
	 * list is empty. With a non-partial report, an empty list still yields an empty coverage unit.
	 * Example: partial=true with paths=[] gives true, while partial=false with paths=[] gives
	 * false.
	 */
	private boolean isNotCoverable(TestInfo test, boolean partial) {
		return test.paths == null || (partial && test.paths.isEmpty());
	}

	private void collectCoverage(List<PathCoverage> paths, MultiFileRangeCoverageInfo coverageInfo) {
		for (PathCoverage path : paths) {
			for (FileCoverage file : path.files) {
				// Builds the file path as written in the report from the path entry and the file
				// name, with a slash as separator, before it is looked up.
				String pathFromReport = StringUtils.addPrefix(file.fileName, "/", path.path);
				Optional<String> bestMatchingPath;
				if (disablePlausibilityCheckForPathMapping) {
					bestMatchingPath = matchingPathsLookup.lookupBestPath(pathFromReport);
				} else {
					bestMatchingPath = matchingPathsLookup.lookupBestPath(pathFromReport,
							new TestWiseCoveragePathMatchingPlausibilityCheck(tokenElementLineInfoIndex,
									file.coveredLines));
				}
				// If the lookup yields no path, this file's lines are dropped without a log entry.
				bestMatchingPath.ifPresent(
						uniformPath -> coverageInfo.addLineCoverage(StringPool.intern(uniformPath), file.coveredLines));
			}
		}
	}
}
