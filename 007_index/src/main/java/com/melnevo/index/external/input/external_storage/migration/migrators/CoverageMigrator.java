/*
 * Merges every line-coverage result and any probe-coverage results into one compact coverage
 * report for a single path, returned as import infos. It implements the migrator interface
 * directly instead of extending the preparsed-report base, because the two result types are
 * combined into one report rather than migrated one result at a time.
 */
package com.melnevo.index.external.input.external_storage.migration.migrators;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.melnevo.index.external.input.external_storage.migration.StorageBackendMigrationException;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultLineCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResultProbeCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResults;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.reportparser.model.MelnevoCompactCoverageReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.sourcecode.coverage.CoverageProbeBase;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;

/**
 * Responsible for migrating coverage reports. Line coverage is required to build a comprehensive coverage report.
 * Probes are optional.
 */
class CoverageMigrator implements IExternalAnalysisResultsMigrator {

	private static final String COMPACT_COVERAGE_REPORT_FILE_NAME = "compact.coverage";

	@Override
	public ExternalAnalysisImportInfos migrate(final ExternalAnalysisResults resultsToMigrate, final String path)
			throws StorageBackendMigrationException {
		final List<ExternalAnalysisResultLineCoverage> lineCoverageResult = resultsToMigrate
				.getByType(ExternalAnalysisResultLineCoverage.class);
		final List<ExternalAnalysisResultProbeCoverage> probeCoverageResult = resultsToMigrate
				.getByType(ExternalAnalysisResultProbeCoverage.class);

		// Probes without line coverage are rejected, because the single file entry below is built
		// from the line data.
		if (!probeCoverageResult.isEmpty() && lineCoverageResult.isEmpty()) {
			throw new StorageBackendMigrationException(
					"Unable to migrate coverage probes, as the associated line coverage information is missing.");
		}

		// With no coverage of either kind, an empty import-info collection is returned instead of
		// a report.
		if (lineCoverageResult.isEmpty()) {
			return new ExternalAnalysisImportInfos();
		}

		// The list is known to be non-empty here, so get() cannot fail. With two results, for
		// example, their LineCoverageInfo values are folded together by merge into one.
		final LineCoverageInfo lineCoverage = lineCoverageResult.stream().map(ExternalAnalysisResultLineCoverage::getData).reduce(
				LineCoverageInfo::merge).get();

		final List<MelnevoCompactCoverageReport.CompactCoverageFileInfo> coverageInfos = new ArrayList<>();

		List<CoverageProbeBase> coverageProbes = probeCoverageResult.stream()
				.map(ExternalAnalysisResultProbeCoverage::getData)
				.map(ProbeCoverageInfo::getProbes)
				.flatMap(Collection::stream)
				.toList();

		// When no probes are present, null is passed to the file-info constructor instead of an
		// empty list.
		if (coverageProbes.isEmpty()) {
			coverageProbes = null;
		}

		// Exactly one file entry is built, and it is keyed by the given path.
		coverageInfos.add(new MelnevoCompactCoverageReport.CompactCoverageFileInfo(path,
				lineCoverage.getFullyCoveredLines(), lineCoverage.getPartiallyCoveredLines(),
				lineCoverage.getUncoveredLines(), coverageProbes));

		final MelnevoCompactCoverageReport melnevoCompactCoverageReport = new MelnevoCompactCoverageReport(1,
				coverageInfos);

		final ExternalAnalysisImportInfoReport.Builder builder = new ExternalAnalysisImportInfoReport.Builder("", EReportFormat.MELNEVO_COMPACT_COVERAGE);
		try {
			// buildReport serializes the report to JSON, and a JsonProcessingException from it is
			// wrapped in the migration exception.
			builder.addReport(COMPACT_COVERAGE_REPORT_FILE_NAME, melnevoCompactCoverageReport.buildReport());
			return builder.build();
		} catch (JsonProcessingException e) {
			throw new StorageBackendMigrationException(e);
		}
	}

	@Override
	public Set<Class<? extends ExternalAnalysisResult<?>>> getHandledTypes() {
		// Both types map to this single instance in the provider, so a lookup that contains both
		// type names yields this migrator once in the resulting set.
		return Set.of(ExternalAnalysisResultLineCoverage.class, ExternalAnalysisResultProbeCoverage.class);
	}

}
