package com.melnevo.index.repository;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.report.EReportFormat;

import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Support class with the report-mapping parameter.
 */
public class ReportMappingSupport {

	/** Parameter name for the report-mapping parameter. */
	public static final String REPORT_MAPPING_PARAMETER = "report-mapping";

	/** Maps glob patterns to report format specifications. */
	@StepParameter(value = REPORT_MAPPING_PARAMETER, optional = true)
	private final PairList<String, EReportFormat> reportMapping = new PairList<>();

	/** The precompiled {@link #reportMapping}. */
	private PairList<Pattern, EReportFormat> compiledReportMapping;

	/**
	 * Returns the report mapping entry if the entry is a report according to the given glob patterns or
	 * {@link Optional#empty()} otherwise.
	 */
	public Optional<EReportFormat> determineReportFormat(RepositoryChangeEntry changeEntry) throws SolmeRioException {
		return determineReportFormat(changeEntry.getRepositoryPath());
	}

	/**
	 * Returns the report mapping if the given path is a report according to the glob patterns, otherwise
	 * {@link Optional#empty()}.
	 */
	public Optional<EReportFormat> determineReportFormat(UniformPath repositoryPath) throws SolmeRioException {
		// Compiled lazily on first use; the parameter value is assumed not to change afterwards,
		// or the cached patterns would be stale.
		if (compiledReportMapping == null) {
			compiledReportMapping = reportMapping.mapFirst(
					s -> AntPatternUtils.convertPatternSafe(s, false)
			);
		}

		// Mappings are tried in configuration order and the first matching pattern decides the
		// format, so more specific patterns must come first.
		for (int i = 0; i < compiledReportMapping.size(); i++) {
			// The whole path string must match the pattern, not just a part of it.
			if (compiledReportMapping.getFirst(i).matcher(repositoryPath.toString()).matches()) {
				return Optional.of(compiledReportMapping.getSecond(i));
			}
		}
		return Optional.empty();
	}

	/** Given a change in the repository. Returns true if the entry is a report according to the glob patterns. */
	public boolean isReportPath(RepositoryChangeEntry entry) throws SolmeRioException {
		return determineReportFormat(entry).isPresent();
	}

	/**
	 * Returns true iff the plugin configuration contains report mappings that are describing coverage or test
	 * results.
	 */
	public boolean hasCoverageOrTestExecutionsReportsEnabled() {
		// Looks only at the configured formats, not at any path, so it is true even if no report
		// file ever matches.
		return CollectionUtils.anyMatch(reportMapping.extractSecondList(),
				reportFormat -> reportFormat.containsCoverage() || reportFormat.containsTestExecutions());
	}
}
