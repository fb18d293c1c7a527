/*
 * Collects coverage from many reports into per-path maps, then writes all of it out as one compact
 * coverage report. accept takes pre-parsed JSON import infos, storing line coverage or probes by
 * uniform path. Other formats go through a parser into a CoverageInfoRetriever, whose line
 * coverage is merged into the same map. buildReports should run after every accept call. It fails
 * if any probe path lacks line coverage, and returns an empty list when no line coverage was
 * collected.
 */
package com.melnevo.index.external.input.external_storage.compaction;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoProbeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.reportparser.model.MelnevoCompactCoverageReport;
import com.melnevo.reportparser.parser.CoverageReportParserFactory;
import com.melnevo.reportparser.parser.ECoverageFormat;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.CoverageProbeBase;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Compacts coverage reports. The output is formatted in {@link EReportFormat#MELNEVO_COMPACT_COVERAGE}. All
 * coverage formats that provide line coverages are supported.
 */
class LineCoverageArchiveCompactor implements IArchiveCompactor {

	private static final String COMPACT_COVERAGE_REPORT_FILE_NAME = "compact.coverage";
	/**
	 * Keyed by uniform path; a path reported twice is combined with LineCoverageInfo::mergeInfos
	 * rather than overwritten, so coverage from several reports adds up per file.
	 */
	private final Map<String, LineCoverageInfo> lineCoverageByPath = new HashMap<>();

	/**
	 * Holds a list of probes per uniform path; duplicates are kept. At build time, every key here
	 * must also have an entry in lineCoverageByPath.
	 */
	private final ListMap<String, CoverageProbeBase> coverageProbesByPath = new ListMap<>();

	@Override
	public boolean accept(EReportFormat reportFormat, String reportFileName, @Language("JSON") String reportContent)
			throws ReportParserException, RepositoryException {
		// Pre-parsed content is checked before the format lookup, since it is JSON import info
		// rather than a raw report that needs a parser.
		if (reportFormat == EReportFormat.PREPARSED) {
			return acceptPreparsedCoverage(reportFileName, reportContent);
		}

		Optional<ECoverageFormat> coverageFormat = getCoverageFormat(reportFormat);
		// Formats without an associated coverage format are declined with false, and neither map
		// is changed.
		if (coverageFormat.isEmpty()) {
			return false;
		}

		collectLineCoverage(reportContent, coverageFormat.get());
		return true;
	}

	private boolean acceptPreparsedCoverage(String reportFileName, @Language("JSON") String reportContent)
			throws RepositoryException {
		ExternalAnalysisImportInfo<?> importInfo;
		try {
			importInfo = JsonUtils.deserializeFromJson(reportContent, ExternalAnalysisImportInfo.class);
		} catch (JsonSerializationException e) {
			// The file name is put into the message so a bad pre-parsed report can be found among
			// many.
			throw new RepositoryException("Failed to decode pre-parsed report '%s'.".formatted(reportFileName), e);
		}

		switch (importInfo) {
			case ExternalAnalysisImportInfoLineCoverage lineCoverage ->
					addLineCoverage(lineCoverage.getUniformPath(), lineCoverage.getData());
			case ExternalAnalysisImportInfoProbeCoverage probeCoverage ->
					addProbeCoverage(probeCoverage.getUniformPath(), probeCoverage.getData());
			// Import infos that are neither line nor probe coverage are declined without recording
			// anything.
			default -> {
				return false;
			}
		}
		return true;
	}

	private void collectLineCoverage(
			String reportContent,
			ECoverageFormat coverageFormat
	) throws ReportParserException {
		CoverageInfoRetriever retriever = createCoverageInfoRetriever();
		// The parser fills the retriever, and its per-path line coverage is then merged into the
		// shared map.
		CoverageReportParserFactory.createParser(coverageFormat).parseCoverageReport(reportContent, retriever);

		retriever.getAllLineCoverage()
				.forEach((path, coverage) -> lineCoverageByPath.merge(path, coverage, LineCoverageInfo::mergeInfos));
	}

	private void addLineCoverage(String uniformPath, LineCoverageInfo lineCoverage) {
		lineCoverageByPath.merge(uniformPath, lineCoverage, LineCoverageInfo::mergeInfos);
	}

	private void addProbeCoverage(String uniformPath, ProbeCoverageInfo probeCoverage) {
		// Each probe is appended under its path without checking whether it is already present.
		probeCoverage.getProbes().forEach(probe -> coverageProbesByPath.add(uniformPath, probe));
	}

	private static CoverageInfoRetriever createCoverageInfoRetriever() {
		return new CoverageInfoRetriever(true);
	}

	private static Optional<ECoverageFormat> getCoverageFormat(EReportFormat reportFormatName) {
		// A format with no associated coverage format yields null here, which becomes an empty
		// Optional.
		return Optional.ofNullable(reportFormatName.getAssociatedCoverageFormat());
	}

	@TestOnly
	boolean isEmpty() {
		return lineCoverageByPath.isEmpty();
	}

	@Override
	public Collection<ExternalAnalysisImportInfoReport> buildReports() throws RepositoryException {
		Optional<String> compactCoverageReport = buildCompactCoverageReport();
		// With no line coverage the result is an empty list; otherwise one report file named
		// compact.coverage is built, and each resulting info is cast to
		// ExternalAnalysisImportInfoReport.
		return compactCoverageReport.map(
				s -> new ExternalAnalysisImportInfoReport.Builder("", EReportFormat.MELNEVO_COMPACT_COVERAGE).addReport(
								COMPACT_COVERAGE_REPORT_FILE_NAME,
								s
						)
						.build().getInfos().stream().map(info -> (ExternalAnalysisImportInfoReport) info).toList()
		).orElse(Collections.emptyList());
	}

	@VisibleForTesting
	Optional<String> buildCompactCoverageReport() throws RepositoryException {
		try {
			// This runs before the emptiness check, so probe-only input throws instead of quietly
			// returning nothing. Example: probes for "a/B.java" but line coverage only for
			// "a/C.java" throws and lists [a/B.java].
			failOnProbesWithoutLineCoverage();

			if (lineCoverageByPath.isEmpty()) {
				return Optional.empty();
			}

			// Creates one file info per path that has line coverage.
			return Optional.of(new MelnevoCompactCoverageReport(1, createFileInfos()).buildReport());
		} catch (JsonProcessingException e) {
			throw new RepositoryException(e);
		}
	}

	private void failOnProbesWithoutLineCoverage() throws RepositoryException {
		Set<String> probeOnlyPaths = new HashSet<>(coverageProbesByPath.getKeys());
		// Set difference: probe paths minus line-coverage paths leaves exactly the paths whose
		// probes could not be written.
		probeOnlyPaths.removeAll(lineCoverageByPath.keySet());

		if (!probeOnlyPaths.isEmpty()) {
			throw new RepositoryException(
					"Unable to compact coverage probes, as the associated line coverage information is missing for: " + probeOnlyPaths);
		}
	}

	private List<MelnevoCompactCoverageReport.CompactCoverageFileInfo> createFileInfos() {
		// Each entry copies the three line sets from the merged LineCoverageInfo and attaches the
		// probes collected for the same path.
		return lineCoverageByPath.entrySet().stream().map(entry -> new MelnevoCompactCoverageReport.CompactCoverageFileInfo(
						entry.getKey(),
						entry.getValue().getFullyCoveredLines(),
						entry.getValue().getPartiallyCoveredLines(),
						entry.getValue().getUncoveredLines(),
						coverageProbesByPath.getCollection(entry.getKey())
				)
		).toList();
	}

}
