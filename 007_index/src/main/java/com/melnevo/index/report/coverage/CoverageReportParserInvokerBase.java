/*
 * Collects a coverage report's data into a CoverageInfoRetriever and turns it into import infos
 * keyed by Melnevo uniform paths. resetState creates a fresh retriever, parseStringReportInternal
 * hands the report to the subclass's parseCoverageReport to fill it, and convertToImportInfos then
 * maps every report path to a Melnevo path through resolvePath and a plausibility check. That one
 * mapping is shared by the line, probe and coverage-unit conversions, while test executions and
 * execution units keep their own keys. Because the retriever only exists after resetState, that
 * call must come before parsing or converting.
 */
package com.melnevo.index.report.coverage;

import com.google.common.collect.Lists;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoExecutionUnit;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoProbeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoTestExecution;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.report.parser.IPathPrefixedReportParser;
import com.melnevo.index.report.parser.ReportParserBase;
import com.melnevo.index.resource.path_lookup.IPathMatchingPlausibilityCheck;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.CoverageUnitContainer;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestInfoContainer;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for the different invoker strategies of different coverage report types.
 */
public abstract class CoverageReportParserInvokerBase extends ReportParserBase implements IPathPrefixedReportParser {

	/**
	 * Number of entries to include per invocation of the token element line info index when converting to the import
	 * info.
	 */
	private static final int MAX_BATCH_TOKEN_ELEMENTS_SIZE = 1_000;

	/**
	 * Shared state between parsing and conversion: parseCoverageReport writes into it and
	 * convertToImportInfos reads from it; it is replaced on each resetState, so data from an
	 * earlier parse is not carried over.
	 */
	private CoverageInfoRetriever coverageInfoRetriever;

	/**
	 * When set, it always ends with the uniform path separator (see setPathPrefix); null means no
	 * prefix restriction for resolvePath or the plausibility check.
	 */
	private @Nullable String pathPrefix = null;

	@Override
	protected void resetState() {
		super.resetState();
		// A new retriever per reset discards coverage collected by a previous parse of this
		// instance.
		coverageInfoRetriever = createCoverageInfoRetriever();
	}

	/**
	 * Hook for subclasses that need a differently configured retriever; the class-name matching
	 * subclass passes true to the constructor.
	 */
	protected CoverageInfoRetriever createCoverageInfoRetriever() {
		return new CoverageInfoRetriever();
	}

	@Override
	protected IPathMatchingPlausibilityCheck buildPlausibilityCheck() {
		// Built from the current retriever and prefix, so it reflects the parsed report only when
		// called after parsing, as getPathMapping does.
		return new CoverageReportPathMatchingPlausibilityCheck(tokenElementLineInfoIndex, coverageInfoRetriever,
				pathPrefix, disablePlausibilityCheckForPathMapping);
	}

	@Override
	public final void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {
		// The report path is not used; all data lands in the shared retriever.
		parseCoverageReport(report, coverageInfoRetriever);
	}

	@Override
	public ExternalAnalysisImportInfos getInfos() throws ReportParserException {
		ExternalAnalysisImportInfos infos = super.getInfos();
		// The check looks at the report paths the retriever collected, not at how many of them
		// were mapped to Melnevo files.
		if (coverageInfoRetriever.getAllPaths().isEmpty()) {
			LOGGER.warn(getClass().getSimpleName() +
					": No coverage data imported. Either the report does not contain any valid coverage (please check report) or the data could not be "
					+ "mapped to the files in Melnevo (please check previous warnings)."
			);
		}
		return infos;
	}

	/**
	 * Subclasses override this method to parse the coverage data from the report into the given {@link
	 * CoverageInfoRetriever}. The coverage data is later mapped to Melnevo using {@link
	 * #convertToImportInfos()}.
	 */
	protected abstract void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException;

	/**
	 * Maps the paths in the coverage report to their corresponding files in Melnevo. In addition, converts the
	 * coverage data in the {@link CoverageInfoRetriever} to Melnevo's structures and returns the results.
	 */
	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		// Computed once and reused, so every conversion below agrees on which report path belongs
		// to which Melnevo path.
		Map<String, String> pathInMelnevoToPathInReport = getPathMapping(coverageInfoRetriever);

		List<ExternalAnalysisImportInfo<?>> importInfos =
				createLineCoverageImportInfos(coverageInfoRetriever.getAllLineCoverage(), pathInMelnevoToPathInReport);

		importInfos.addAll(createProbeCoverageImportInfos(coverageInfoRetriever.getAllProbeCoverage(),
				pathInMelnevoToPathInReport));
		// Test executions and execution units are passed on with the retriever's keys unchanged,
		// without path mapping.
		importInfos.addAll(createTestExecutionImportInfos(coverageInfoRetriever.getAllTestwiseCoverage()));
		importInfos.addAll(createExecutionUnitImportInfos(coverageInfoRetriever.getAllExecutionUnits()));
		importInfos.addAll(createCoverageUnitImportInfos(coverageInfoRetriever.getAllCoverageUnits(),
				pathInMelnevoToPathInReport
		));
		return new ExternalAnalysisImportInfos(importInfos);
	}

	private static List<ExternalAnalysisImportInfo<?>> createExecutionUnitImportInfos(
			Map<String, ExecutionUnit> allExecutionUnits) {
		List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();
		for (Entry<String, ExecutionUnit> executableUnitContainerEntry : allExecutionUnits.entrySet()) {
			String executionUnitUniformPath = executableUnitContainerEntry.getKey();
			ExecutionUnit executionUnitContainer = executableUnitContainerEntry.getValue();
			importInfos.add(
					new ExternalAnalysisImportInfoExecutionUnit(executionUnitUniformPath, executionUnitContainer));
		}
		return importInfos;
	}

	private List<ExternalAnalysisImportInfo<?>> createLineCoverageImportInfos(
			Map<String, LineCoverageInfo> lineCoverageData, Map<String, String> pathInMelnevoToPathInReport)
			throws StorageException {
		List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();
		// Returning early avoids loading any line infos from the index when the report has no line
		// coverage.
		if (lineCoverageData.size() == 0) {
			return importInfos;
		}

		// Bounds each index request; for example 2,500 mapped paths give three calls with 1,000,
		// 1,000 and 500 paths.
		List<List<String>> uniformPathsInChunks =
				Lists.partition(new ArrayList<>(pathInMelnevoToPathInReport.keySet()), MAX_BATCH_TOKEN_ELEMENTS_SIZE);

		for (List<String> uniformPathsInChunk : uniformPathsInChunks) {
			List<TokenElementLineInfo> tokenElementLineInfos =
					tokenElementLineInfoIndex.getLineInfos(uniformPathsInChunk);

			// Each path in the chunk is handled together with the line info the index returned for
			// it.
			CollectionUtils.forEach(uniformPathsInChunk, tokenElementLineInfos,
					(uniformPath, tokenElementLineInfo) -> {
						String pathInReport = pathInMelnevoToPathInReport.get(uniformPath);

						// The retriever is keyed by report path, so the Melnevo path is translated
						// back first; mapped files with no line coverage, such as those with only
						// probe data, produce no info.
						LineCoverageInfo lineCoverage = lineCoverageData.get(pathInReport);
						if (lineCoverage == null) {
							return;
						}

						// Subclasses get the Melnevo line info before the coverage is wrapped into
						// the import info.
						adjustCoverageToEntities(tokenElementLineInfo, lineCoverage);
						importInfos.add(new ExternalAnalysisImportInfoLineCoverage(uniformPath, lineCoverage));
					});
		}

		return importInfos;
	}

	/**
	 * Parsers may override this method to adjust the line coverage information to the entities in Melnevo.
	 */
	protected void adjustCoverageToEntities(TokenElementLineInfo tokenElementLineInfo, LineCoverageInfo coverage) {
		// empty by default
	}

	private static List<ExternalAnalysisImportInfo<?>> createProbeCoverageImportInfos(
			Map<String, ProbeCoverageInfo> probeCoverageData, Map<String, String> pathInMelnevoToPathInReport) {
		List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();
		if (probeCoverageData.isEmpty()) {
			return importInfos;
		}

		// Iterating the mapping rather than the probe data means probe coverage of report paths
		// that resolved to no Melnevo file is left out.
		for (Entry<String, String> paths : pathInMelnevoToPathInReport.entrySet()) {
			String pathInMelnevo = paths.getKey();
			String pathInReport = paths.getValue();

			ProbeCoverageInfo probeCoverage = probeCoverageData.get(pathInReport);
			if (probeCoverage != null) {
				importInfos.add(new ExternalAnalysisImportInfoProbeCoverage(pathInMelnevo, probeCoverage));
			}

		}
		return importInfos;
	}

	private static List<ExternalAnalysisImportInfo<?>> createTestExecutionImportInfos(
			Map<String, TestInfoContainer> testwiseCoverageData) {
		List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();
		for (Entry<String, TestInfoContainer> testwiseCoverageEntry : testwiseCoverageData.entrySet()) {
			TestInfoContainer testInfoContainer = testwiseCoverageEntry.getValue();
			// Containers without a test execution yield no import info.
			if (testInfoContainer.hasTestExecution()) {
				importInfos.add(new ExternalAnalysisImportInfoTestExecution(testwiseCoverageEntry.getKey(),
						testInfoContainer.getTestExecution(),
						testInfoContainer.isPartOfPartialReport()
				));
			}
		}
		return importInfos;
	}

	private static List<ExternalAnalysisImportInfo<?>> createCoverageUnitImportInfos(
			Map<String, CoverageUnitContainer> coverageUnitContainers, Map<String, String> pathInMelnevoToPathInReport) {
		// Rewrites every report path inside each container to its Melnevo path; unmapped report
		// paths are left unchanged.
		for (CoverageUnitContainer coverageUnitContainer : coverageUnitContainers.values()) {
			// Every mapped pair is applied to every container, so the work grows with containers
			// times mapped paths.
			for (Entry<String, String> paths : pathInMelnevoToPathInReport.entrySet()) {
				String pathInMelnevo = paths.getKey();
				String pathInReport = paths.getValue();

				coverageUnitContainer.getCoverageInfo().changeFilePath(pathInReport, pathInMelnevo);
			}
		}

		List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();
		for (Entry<String, CoverageUnitContainer> coverageUnitEntry : coverageUnitContainers.entrySet()) {
			CoverageUnitContainer coverageUnitContainer = coverageUnitEntry.getValue();
			importInfos.add(
					new ExternalAnalysisImportInfoMultiFileRangeCoverage(coverageUnitEntry.getKey(),
							coverageUnitContainer.getCoverageInfo(), coverageUnitContainer.isPartOfPartialReport()));
		}
		return importInfos;
	}

	/**
	 * Returns a map from the uniform path that matches in Melnevo to the uniform path in the coverage report.
	 * <p>
	 * We create a map in this direction because we need to access the {@link CoverageInfoRetriever} using the report
	 * paths, but we need to return the coverage mapped to the uniform paths in Melnevo.
	 */
	private Map<String, String> getPathMapping(CoverageInfoRetriever coverageInfoRetriever) throws StorageException {
		Collection<String> reportPaths = coverageInfoRetriever.getAllPaths();

		Map<String, String> pathInMelnevoToPathInReport = new HashMap<>();

		IPathMatchingPlausibilityCheck plausibilityCheck = buildPlausibilityCheck();

		// When two report paths tie in isBetterPathMapping, the one seen first stays, so the
		// retriever's iteration order decides such ties.
		for (String reportPath : reportPaths) {
			Optional<String> pathInMelnevoOptional = resolvePath(reportPath, plausibilityCheck, pathPrefix);
			if (pathInMelnevoOptional.isEmpty()) {
				continue;
			}

			String pathInMelnevo = pathInMelnevoOptional.get();

			// Two report paths may resolve to the same Melnevo-path.
			// For this scenario we prefer the report-path that shares the longest common suffix
			// with the chosen Melnevo-path, assuming that this will most likely be the correct
			// assignment.
			if (pathInMelnevoToPathInReport.containsKey(pathInMelnevo)) {
				String existingMappedPath = pathInMelnevoToPathInReport.get(pathInMelnevo);
				// Only replaces the existing report path when the candidate is strictly better;
				// otherwise the first mapping is kept.
				if (isBetterPathMapping(reportPath, pathInMelnevo, existingMappedPath)) {
					pathInMelnevoToPathInReport.put(pathInMelnevo, reportPath);
				}
			} else {
				pathInMelnevoToPathInReport.put(pathInMelnevo, reportPath);
			}
		}

		return pathInMelnevoToPathInReport;
	}

	private static boolean isBetterPathMapping(String reportPath, String pathInMelnevo, String existingMappedPath) {
		// Both sides are lowercased so case differences do not cut the suffix short; for Melnevo
		// path src/main/com/Foo.java, report path com/Foo.java shares 12 characters and
		// main/com/foo.java shares 17, so the latter wins.
		int existingSuffixLength = StringUtils
				.longestCommonSuffix(existingMappedPath.toLowerCase(), pathInMelnevo.toLowerCase()).length();
		int candidateSuffixLength = StringUtils.longestCommonSuffix(reportPath.toLowerCase(), pathInMelnevo.toLowerCase()).length();

		if (existingSuffixLength != candidateSuffixLength) {
			return candidateSuffixLength > existingSuffixLength;
		}

		// Tie-breaker on equal suffix length: the shorter report path wins, and equal lengths keep
		// the existing mapping.
		return reportPath.length() < existingMappedPath.length();
	}

	/**
	 * Exposes the live retriever for subclasses, which is null until resetState has run.
	 */
	protected CoverageInfoRetriever getCoverageInfoRetriever() {
		return coverageInfoRetriever;
	}

	@Override
	public void setPathPrefix(@Nullable String pathPrefix) {
		if (pathPrefix == null) {
			this.pathPrefix = null;
		} else {
			// Appending the separator keeps a prefix from matching a sibling directory whose name
			// merely begins with the same characters; an already terminated prefix is left as is.
			this.pathPrefix = StringUtils.ensureEndsWith(pathPrefix, UniformPathUtils.SEPARATOR);
		}
	}

}
