/*
 * Exposes a GET endpoint that exports a metric threshold assessment as a CSV download. It computes
 * the group assessments for the named threshold configuration at the requested commit and path,
 * with an optional trend baseline. It wraps the result in a MetricAssessmentCsvConverter and lets
 * CsvServiceUtils build the response from the converter's createCsvData method.
 */
package com.melnevo.service.metrics.export;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.metrics.assessment.GroupAssessment;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.util.CsvServiceUtils;
import com.melnevo.service.issues.IssueContributor;
import com.melnevo.service.metrics.assessment.MetricAssessmentService;
import com.melnevo.service.requirements_tracing.SpecItemContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Mapped under the project path; caching here is declared on the method rather than on the class.
 */
@Path("api/projects/{project}/export-metric-assessment")
public class MetricAssessmentExportService extends ApiBase {

	/**
	 * Caching uses a maxAge of 1, with an ETag built from the analysis state, request, issue and
	 * spec-item contributors.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Export metric assessment",
			description = "Exports the metric assessment based on a threshold configuration as CSV")
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class, IssueContributor.class, SpecItemContributor.class})
	public Response exportMetricAssessmentAsCSV(
			@Parameter(description = "Id of the metric threshold configuration.", required = true) @QueryParam("configuration-name") String thresholdConfigurationName,
			@Parameter(description = "The timestamp used as baseline for trends. (No trend will be computed if this parameter is not specified.") @QueryParam("baseline") UnresolvedCommitDescriptor baseline,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time " +
					"(in milliseconds since 1970) for which the data should be provided. This can " +
					"optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Metric assessment name.", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath)
			throws StorageException, MetricThresholdConfigurationException {

		// A missing baseline becomes an empty Optional, which per the parameter description means
		// no trend is computed.
		Optional<UnresolvedCommitDescriptor> parsedBaseline = Optional.ofNullable(baseline);

		List<GroupAssessment> assessmentResult = MetricAssessmentService.computeAssessmentResult(thresholdConfigurationName, serviceInfo,
				uniformPath.toString(), determineHistoryOption(commit), getUser(), parsedBaseline, false);

		// The configuration name goes straight into the file name, so configuration "default"
		// yields MetricsTable-default.
		String csvFileName = "MetricsTable-" + thresholdConfigurationName;
		MetricAssessmentCsvConverter assessmentCsvConverter = new MetricAssessmentCsvConverter(assessmentResult);

		// createCsvData is passed as a method reference, so the header and rows are written into
		// whatever CsvListWriter CsvServiceUtils supplies.
		return CsvServiceUtils.createCsvResponse(csvFileName, assessmentCsvConverter::createCsvData);
	}
}
