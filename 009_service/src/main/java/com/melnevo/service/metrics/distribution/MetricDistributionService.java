/*
 * Serves metric distributions over REST for a project's resource subtree, either for one snapshot
 * or as a delta between two snapshots. Both GET handlers build a metric retrieval strategy for the
 * path's type, reject a principal metric index that is outside the schema or not numeric, read the
 * metric indexes and boundaries from the query options, and pass everything to a new
 * MetricDistributionProvider. The plain handler reads the snapshot selected by the optional t
 * parameter; the delta handler turns a time range into start and end commit reads and returns the
 * end distribution together with its deltas.
 */
package com.melnevo.service.metrics.distribution;

import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.metrics.values.EMetricValueType;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.base.TimeRange;
import com.melnevo.service.base.TimeRangeResourceServiceBase;
import com.melnevo.service.base.TimeRangeResourceServiceQueryOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.issues.IssueContributor;
import com.melnevo.service.requirements_tracing.SpecItemContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * REST resource service for metric distribution.
 */
@Path("api/projects/{project}/metric-distribution")
public class MetricDistributionService extends TimeRangeResourceServiceBase {

	/**
	 * GET request for {@link MetricDistributionService}.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
			SpecItemContributor.class, IssueContributor.class })
	@Operation(summary = "Get metric distribution", description = "Retrieves metric distributions for a resource sub-tree. "
			+ "A metric distribution can basically be thought of as a table which describes "
			+ "the distribution of a set of specified metrics with respect to a selected "
			+ "metric (called \"principal metric\") according to a set of given ranges (which "
			+ "are consecutive intervals based on a set of given boundaries).", tags = { "Metrics", "Delta" }, responses = {
					@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
					@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp."),
					@ApiResponse(responseCode = "400", description = "Invalid metric index provided."),
					@ApiResponse(responseCode = "400", description = "Metric with provided index is not a numeric metric.") })
	public List<MetricDistributionEntry> getMetricDistribution(
			@QueryParam("t")
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in " +
					"milliseconds since 1970) for which the data should be provided. This " +
					"can optionally be prefixed by the name of the branch, followed by a colon.")
			UnresolvedCommitDescriptor commit,
			@QueryParam("uniform-path")
			@Parameter(description = "Uniform path to obtain the metric distribution for",
					required = true,
					allowEmptyValue = true)
			UniformPath uniformPath,
			@BeanParam MetricDistributionServiceQueryOptions metricDistributionParameters)
			throws StorageException {

		// The strategy is chosen by the type of the uniform path, and it is also the source of the
		// metric schema used for validation below.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
				new MetricSchemaRetrieverFactory(getProjectStorageSystem()));
		int principalMetricIndex = metricDistributionParameters.getPrincipalMetricIndex();
		// Validation happens before any metric data is read, so a bad index ends the request with
		// a 400 response; when principal-metric-index is omitted, the query options default it to
		// -1, which this check rejects.
		checkValidDoubleMetric(metricRetrievalStrategy.getMetricDirectorySchema(), principalMetricIndex);
		List<Integer> metricIndexes = metricDistributionParameters.getMetricIndexes();
		// Boundaries split the principal metric's values into left-open, right-closed ranges, and
		// the provider adds a final range that ends at positive infinity.
		List<Double> boundaries = metricDistributionParameters.getBoundaries();

		// A new provider per call matters: the provider keeps its bucket maps and its minimum and
		// maximum principal values in instance fields, so sharing one instance would mix state
		// between requests.
		return new MetricDistributionProvider().getMetricDistributionFor(uniformPath, metricRetrievalStrategy,
				determineHistoryOption(commit), principalMetricIndex, metricIndexes, boundaries);
	}

	/**
	 * GET request for {@link MetricDistributionService}.
	 */
	@GET
	@Path("delta")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get metric distribution delta", description = "Retrieves metrics distribution with deltas for a resource sub-tree. "
			+ "A metric distribution delta can basically be thought of as "
			+ "a table which describes the distribution of the delta for a set of "
			+ "specified metrics with respect to a selected metric delta (called \"principal metric delta\") according to a set of "
			+ "given ranges (which are consecutive intervals based on a set of given boundaries).", tags = { "Metrics",
					"Delta" }, responses = {
							@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
							@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp."),
							@ApiResponse(responseCode = "400", description = "Invalid metric index provided."),
							@ApiResponse(responseCode = "400", description = "Metric with provided index is not a numeric metric.") })
	public MetricDistributionWithDelta getMetricDistributionDelta(
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters,
			@BeanParam MetricDistributionServiceQueryOptions metricDistributionParameters)
			throws StorageException {

		// The start and end of this range each become a commit read below, giving the two
		// snapshots that the deltas are computed between.
		TimeRange timeRange = createTimeRange(timeRangeParameters);
		HistoryAccessOption endHistoryOption = HistoryAccessOption.readCommit(timeRange.end());
		HistoryAccessOption startHistoryOption = HistoryAccessOption.readCommit(timeRange.start());

		// Unlike the plain endpoint, the uniform path here comes from the time range options
		// rather than from a query parameter of its own.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				timeRangeParameters.getUniformPath().getType(), getProjectStorageSystem(), getGlobalStorageSystem(),
				getUser(), new MetricSchemaRetrieverFactory(getProjectStorageSystem()));
		int principalMetricIndex = metricDistributionParameters.getPrincipalMetricIndex();
		// This is the same 400 check as in the plain endpoint, and it runs before either snapshot
		// is loaded.
		checkValidDoubleMetric(metricRetrievalStrategy.getMetricDirectorySchema(), principalMetricIndex);
		List<Integer> metricIndexes = metricDistributionParameters.getMetricIndexes();
		List<Double> boundaries = metricDistributionParameters.getBoundaries();

		MetricDistributionProvider metricDistributionProvider = new MetricDistributionProvider();
		// The provider reads the start snapshot first and then the end snapshot; the returned
		// object pairs the end distribution with per-range deltas from start to end.
		return metricDistributionProvider.getMetricDistributionWithDeltaFor(timeRangeParameters.getUniformPath(),
				metricRetrievalStrategy, startHistoryOption, endHistoryOption, principalMetricIndex, metricIndexes,
				boundaries);
	}

	/**
	 * Checks if the metric at {@code index} in the {@link MetricDirectorySchema} is
	 * a numeric metric.
	 * 
	 * @param schema The {@link MetricDirectorySchema} of the project.
	 * @param index  The index of the metric.
	 */
	private static void checkValidDoubleMetric(MetricDirectorySchema schema, int index) {
		// Rejects indexes outside the schema and so keeps the lookup below in range; with a schema
		// of 12 entries, indexes 0 to 11 pass, while 12 or the default -1 fail.
		if (index < 0 || index >= schema.getAllEntries().size()) {
			throw new BadRequestException("Invalid metric index  " + index);
		}
		// The provider casts principal metric values to Double when it buckets them, so
		// non-numeric metrics are refused here with a 400 response instead.
		if (schema.getAllEntries().get(index).getValueType() != EMetricValueType.NUMERIC) {
			throw new BadRequestException("Metric with index " + index + " is not a numeric metric");
		}
	}
}
