/*
 * Converts stored line coverage and coverage probes into one compact coverage report. Each
 * collectResults call adds the results for one path, merging line coverage that arrives for a path
 * already seen and appending probes under that path. getMigratedData builds one file entry for
 * each path that has line coverage, attaching that path's probes, and adds the report only if it
 * is not empty.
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

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.sourcecode.coverage.CoverageProbeBase;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Migrates {@link com.melnevo.index.external.result.ExternalAnalysisResultLineCoverage} and
 * {@link ExternalAnalysisResultProbeCoverage} data by converting the data type to
 * {@link EReportFormat#MELNEVO_COMPACT_COVERAGE} format.
 */
class CoverageMigrator implements IExternalAnalysisResultsMigrator {
	private static final String COMPACT_COVERAGE_REPORT_FILE_NAME = "compact.coverage";
	/**
	 * One merged line coverage per path; file entries in the report are built only from these
	 * keys.
	 */
	private final Map<String, LineCoverageInfo> lineCoverageByPath = new HashMap<>();
	/**
	 * Probes per path, looked up when that path's file entry is built, so probes under a path with
	 * no line coverage are not written.
	 */
	private final ListMap<String, CoverageProbeBase> coverageProbesByPath = new ListMap<>();


	@Override
	public void collectResults(
			ExternalAnalysisResults resultsToMigrate,
			String path
	) throws StorageBackendMigrationException {
		List<ExternalAnalysisResultLineCoverage> lineCoverageResult =
				resultsToMigrate.getByType(ExternalAnalysisResultLineCoverage.class);
		List<ExternalAnalysisResultProbeCoverage> probeCoverageResult =
				resultsToMigrate.getByType(ExternalAnalysisResultProbeCoverage.class);

		// Within a single call, probes without any line coverage are rejected and abort the call;
		// line coverage without probes is accepted.
		if (!probeCoverageResult.isEmpty() && lineCoverageResult.isEmpty()) {
			throw new StorageBackendMigrationException(
					"Unable to migrate coverage probes, as the associated line coverage information is missing.");
		}

		// Several line coverage results for the same path are combined with mergeInfos. Example:
		// two results for a.c become one entry, and a later call for a.c merges into it as well.
		lineCoverageResult.stream()
				.map(ExternalAnalysisResultLineCoverage::getData)
				.forEach(lineCoverage -> lineCoverageByPath.merge(path,
						lineCoverage,
						LineCoverageInfo::mergeInfos
				));

		// Each probe info is flattened into its individual probes, all stored under the current
		// path.
		probeCoverageResult.stream()
				.map(ExternalAnalysisResultProbeCoverage::getData)
				.map(ProbeCoverageInfo::getProbes)
				.flatMap(Collection::stream)
				.forEach(probes -> coverageProbesByPath.add(path, probes));
	}

	@Override
	public ExternalAnalysisImportInfos getMigratedData() throws StorageBackendMigrationException {
		try {
			ExternalAnalysisImportInfoReport.Builder builder =
					new ExternalAnalysisImportInfoReport.Builder("", EReportFormat.MELNEVO_COMPACT_COVERAGE);

			MelnevoCompactCoverageReport compactCoverageReport = createCompactCoverageReport();

			// With nothing collected, the built result contains no report file.
			if (!compactCoverageReport.isEmpty()) {
				builder.addReport(COMPACT_COVERAGE_REPORT_FILE_NAME, compactCoverageReport.buildReport());
			}
			return builder.build();
		} catch (JsonProcessingException e) {
			throw new StorageBackendMigrationException(e);
		}
	}

	private MelnevoCompactCoverageReport createCompactCoverageReport() {
		return new MelnevoCompactCoverageReport(
				1,
				createCompactCoverageFileInfos()
		);
	}

	/**
	 * Produces one file info per entry of lineCoverageByPath, in that map's iteration order.
	 */
	private List<MelnevoCompactCoverageReport.CompactCoverageFileInfo> createCompactCoverageFileInfos() {
		return lineCoverageByPath.entrySet().stream()
				.map(this::createCompactCoverageFileInfo)
				.toList();
	}

	private MelnevoCompactCoverageReport.CompactCoverageFileInfo createCompactCoverageFileInfo(Map.Entry<String, LineCoverageInfo> entry) {
		return createCompactCoverageFileInfo(entry.getKey(), entry.getValue());
	}

	private MelnevoCompactCoverageReport.CompactCoverageFileInfo createCompactCoverageFileInfo(
			String path,
			LineCoverageInfo lineCoverage
	) {
		return new MelnevoCompactCoverageReport.CompactCoverageFileInfo(
				path,
				lineCoverage.getFullyCoveredLines(),
				lineCoverage.getPartiallyCoveredLines(),
				lineCoverage.getUncoveredLines(),
				coverageProbesByPath.getCollection(path)
		);
	}

	@Override
	public Set<Class<? extends ExternalAnalysisResult<?>>> getHandledTypes() {
		return Set.of(ExternalAnalysisResultLineCoverage.class,
				ExternalAnalysisResultProbeCoverage.class
		);
	}
}
