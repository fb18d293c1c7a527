/*
 * Sums one metric per file regex over the files below a uniform path, at a chosen commit. The
 * handler first finds where the named metric sits in the metric directory schema. getMetricValues
 * then collects that value from each leaf, non-architecture file entry, and aggregateMetricValues
 * adds those values into one bucket per regex. Both strategy lookups are built from the same path
 * type, so the schema position matches the entries it is used to index.
 */
package com.melnevo.service.metrics.distribution;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.ReadCacheEnabled;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.issues.IssueContributor;
import com.melnevo.service.requirements_tracing.SpecItemContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service for metric file distribution. */
@ReadCacheEnabled
@Path("api/projects/{project}/metrics/file-distribution")
@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class, IssueContributor.class, SpecItemContributor.class})
public class MetricFileDistributionService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	// Returns one summed value per entry of file-regexps, in the same order; files that match none
	// of the regexps add nothing.
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get metric file distribution",
			description = "Retrieves the metric file distribution for the provided metric and regexps.",
			responses = @ApiResponse(responseCode = "400", description = "Invalid regular expressions provided."),
			tags = "Metrics")
	public List<Double> getMetricFileDistribution(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time " +
				"(in milliseconds since 1970) for which the data should be provided. This can " +
				"optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to compute metric file distribution for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "Metric name to compute file distribution for", required = true) @QueryParam("metric-name") String metricName,
			@Parameter(description = "Regular expressions identifying the file to compute the metric distribution for") @QueryParam("file-regexps") List<Pattern> fileRegexps)
			throws StorageException {

		// Index of the metric within each directory entry's values, taken from the schema of the
		// strategy chosen by the path's type.
		int metricPosition = MetricRetrievalStrategyFactory.getStrategy(uniformPath.getType(), getProjectStorageSystem(),
				getGlobalStorageSystem(), getUser(), new MetricSchemaRetrieverFactory(getProjectStorageSystem())).getMetricDirectorySchema().getValuePosition(metricName);

		PairList<String, Double> metricValues = getMetricValues(uniformPath, determineHistoryOption(commit), metricPosition, metricName);

		return aggregateMetricValues(metricValues, fileRegexps);
	}

	private PairList<String, Double> getMetricValues(UniformPath uniformPath, HistoryAccessOption historyAccessOption, int metricPosition, String metricName) throws StorageException {
		// The source paths under the requested path, as returned by ArchitectureMetricsUtils,
		// copied into a new list and passed to the strategy with the same history option.
		List<String> allSourcePaths = new ArrayList<>(ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(
				uniformPath.toString(), getProjectStorageSystem(), historyAccessOption));

		IMetricRetrievalStrategy
				metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(uniformPath.getType(), getProjectStorageSystem(),
				getGlobalStorageSystem(), getUser(), new MetricSchemaRetrieverFactory(getProjectStorageSystem()));

		List<MetricDirectoryEntry> entries = metricRetrievalStrategy.getMetricDirectoryEntries(allSourcePaths, historyAccessOption);

		PairList<String, Double> metricValues = new PairList<>();
		for (MetricDirectoryEntry entry : entries) {
			// Skipping entries with children keeps the result to file entries, which is what the
			// per-path regex matching in aggregateMetricValues works on.
			if (entry.hasChildren() || entry.isEntryForArchitectureFile()) {
				continue;
			}
			// Entries without the value are logged and skipped instead of counted as zero, so they
			// leave the sums unchanged.
			if (entry.getValueWithoutNullAssert(metricPosition) == null) {
				LOGGER.error(String.format("Encountered incomplete entry for metric '%s' (position %s): %s", metricName, metricPosition, entry));
				continue;
			}
			String entryPath = entry.getUniformPath();
			// The value is cast to Double, so the metric at this position has to hold a Double;
			// the path is kept for regex matching later.
			metricValues.add(entryPath, (Double) entry.getValue(metricPosition));
		}
		return metricValues;
	}

	// Each file's value goes to the first pattern whose find succeeds anywhere in its path, so
	// overlapping patterns never count a file twice. With patterns "java" and "src" and files
	// src/A.java=10 and src/b.txt=3, the result is [10.0, 3.0]: A.java matches both but only
	// reaches the first bucket.
	private static List<Double> aggregateMetricValues(PairList<String, Double> metricValues, List<Pattern> patterns) {
		Double[] aggregatedValues = new Double[patterns.size()];

		// Buckets start at 0.0 so a pattern matching no file still reports zero; an empty pattern
		// list gives an empty result.
		java.util.Arrays.fill(aggregatedValues, 0.0);

		for (int i = 0; i < metricValues.size(); i++) {
			String uniformPath = metricValues.getFirst(i);
			for (int j = 0; j < patterns.size(); j++) {
				Matcher matcher = patterns.get(j).matcher(uniformPath);
				if (matcher.find()) {
					aggregatedValues[j] += metricValues.getSecond(i);
					break;
				}
			}
		}

		// Arrays.asList wraps the array, so the returned list has a fixed size.
		return Arrays.asList(aggregatedValues);
	}
}
