/*
 * Serves a findings summary for a uniform path. It retrieves the filtered findings through the
 * inherited retrieval helper. It then passes them, together with the project's public id, storage
 * system and index layer, to FindingsSummaryCalculator.
 */
package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.ExtendedFindingsWithCount;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;

import jakarta.ws.rs.Path;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.FindingsSummaryInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Provides a (filtered) summary for the findings in this project.
 */
@Path("api/projects/{project}/findings/summary")
public class FindingsSummaryService extends FilteredFindingsServiceBase implements IFindingsSummaryServiceApi {

	@Override
	public FindingsSummaryInfo getFindingsSummary(UniformPath uniformPath,
			FindingsFilterSettings filterSettings, boolean reportCategoriesWithoutFindings,
			boolean reportRulesWithoutFindings) throws StorageException {
		// For architecture paths, the architecture prefix is stripped from each included path
		// before retrieval. This replaces the included paths on the filterSettings object that the
		// caller passed in.
		if (uniformPath.isArchitecturePath()) {
			filterSettings.setIncludedPaths(filterSettings.getIncludedPaths().stream().map(
					ArchitectureMetricsUtils::removeArchitecturePathPrefix).collect(Collectors.toList()));
		}
		ExtendedFindingsWithCount allFindings = retrieveFilteredFindings(uniformPath,
				filterSettings, false);
		// Only the findings list of the retrieval result feeds the summary. The two flags decide
		// whether categories and rules with no findings are still reported.
		return FindingsSummaryCalculator.createFindingsSummary(allFindings.getFindings(),
				reportCategoriesWithoutFindings, reportRulesWithoutFindings, serviceInfo.getPrimaryPublicId(),
				serviceInfo.getProjectStorageSystem(),serviceInfo.getIndexLayer());
	}


}
