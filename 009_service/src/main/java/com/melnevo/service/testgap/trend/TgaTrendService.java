/*
 * Serves test gap trends as metric trend entries through a cached GET endpoint. The time interval,
 * test gap request, coverage source and assessment options are bound from the query, and
 * cross-annotation permissions are checked against the coverage source options. The work is then
 * handed to a TgaTrendComputer, which is built from the index layer, primary public id and project
 * storage system held in serviceInfo. Each computed entry is flattened into a MetricTrendEntry
 * that holds its timestamp and its count values.
 */
package com.melnevo.service.testgap.trend;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testgap.trend.TgaTrendComputer;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.metrics.history.MetricTrendEntry;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service for providing test gap trends.
 */
@Path("api/projects/{project}/test-gaps/trend")
public class TgaTrendService extends CrossAnnotationServiceBase {

	/** Returns test gap trend entries. */
	@GET
	@Cache(maxAge = 5, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
	@Operation(summary = "Get test gap trend", description = "Calculates test gap trends. Does not support issue requests.", responses = {
			@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
			@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
			@ApiResponse(responseCode = "400", description = "Could not determine common merge base.")
	}, tags = "Test Gap Analysis")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<MetricTrendEntry> getTgaTrend(@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
											  @BeanParam TgaRequestQueryOptions tgaRequestParameters,
											  @BeanParam CoverageSourceQueryParameters coverageSourceParameters,
											  @BeanParam TgaRequestAssessmentQueryOptions assessmentQueryOptions) throws StorageException {
		// Runs first, so the permission check on the requested coverage sources comes before any
		// trend data is computed or read.
		checkCrossAnnotationPermissions(coverageSourceParameters);

		// A new computer is built for every request. From the assessment options only the
		// assessment type is passed on, not the whole options object.
		List<TgaTrendComputer.TgaTrendEntry> tgaTrendEntries = new TgaTrendComputer(serviceInfo.getIndexLayer(),
				serviceInfo.getPrimaryPublicId(), serviceInfo.getProjectStorageSystem())
				.processTgaTrendRequest(timeIntervalParameters, tgaRequestParameters, coverageSourceParameters,
						assessmentQueryOptions.getAssessmentType());
		// Only the values of the counts map are kept, and their array positions follow the map's
		// iteration order; the keys are dropped. For example, an entry with timestamp 1000 and two
		// counts becomes a MetricTrendEntry of 1000 with a two-element array.
		return CollectionUtils.map(tgaTrendEntries, tgaTrendEntry -> new MetricTrendEntry(tgaTrendEntry.timestamp(),
				tgaTrendEntry.counts().values().toArray(Object[]::new)));
	}

}
