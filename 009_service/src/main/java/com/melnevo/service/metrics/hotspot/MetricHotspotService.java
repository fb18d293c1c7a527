/*
 * Ranks the leaf elements below a uniform path by a combined score over chosen numeric metrics,
 * read at an optional commit. The endpoint fetches metric directory entries through a retrieval
 * strategy, keeps the leaf entries MetricServiceUtil extracts for the requested indexes, and
 * computes each metric's minimum and maximum across them. Each entry's values are scaled against
 * that range so that lower means worse, summed, filtered by the cutoff, sorted ascending so the
 * worst come first, and truncated to the result count. A flag on the service instance limits
 * missing-value error logging to the first occurrence.
 */
package com.melnevo.service.metrics.hotspot;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.google.common.collect.ImmutableSet;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.metrics.values.EMetricValueType;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.ReadCacheEnabled;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.issues.IssueContributor;
import com.melnevo.service.metrics.MetricServiceUtil;
import com.melnevo.service.requirements_tracing.SpecItemContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Computes hotspots i.e. elements with the highest values for a set of metrics.
 */
@ReadCacheEnabled
@Path("api/projects/{project}/metrics/hotspots")
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
		IssueContributor.class, SpecItemContributor.class })
public class MetricHotspotService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	// Set after the first invalid value, so later ones are not logged again by this instance.
	private boolean missingMetricValueLogged = false;

	/** Compute all hotspots and their normalized score */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get metric hotspots", description = "Retrieves the metric hotspots for the provided parameters. "
			+ "Hotspots are determined using the aggregation information of the metric. "
			+ "The result is determined by ranking all elements with regards to each individual metric and computing "
			+ "an overall ranking by equally weighting each metric rank.", responses = {
					@ApiResponse(responseCode = "400", description = "Hotspots cannot be determined for non-numeric metrics.") }, tags = {
							"Metrics" })
	public List<ScoredMetricDirectoryEntry> getMetricHotspots(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds "
					+ "since 1970) for which the data should be provided. This can optionally be prefixed by the name "
					+ "of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to compute metric hotspots for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "Metric indexes to compute metric hotspots for", required = true) @QueryParam("metric-indexes") List<Integer> metricIndexes,
			@Parameter(description = "Maximum result count to return", required = true) @QueryParam("num-results") @DefaultValue("-1") int numResults,
			@Parameter(description = "The score at which to perform a cutoff (i.e., files with this score or higher will no longer be displayed)", required = true) @QueryParam("score-cutoff") double scoreCutoff)
			throws StorageException {
		// The strategy is chosen from the path's type and gets a schema retriever for the project.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
				new MetricSchemaRetrieverFactory(getProjectStorageSystem()));

		// Entries are read for the single given path at the commit selected by the t parameter.
		List<MetricDirectoryEntry> metricDirectoryEntries = metricRetrievalStrategy.getMetricDirectoryEntries(
				Collections.singletonList(uniformPath.toString()), determineHistoryOption(commit));
		List<MetricDirectoryEntry> leafEntries = MetricServiceUtil.extractCompleteLeaves(metricDirectoryEntries,
				ImmutableSet.copyOf(metricIndexes));
		// With no leaves there are no ranges to compute, so an empty list is returned instead of
		// an error.
		if (leafEntries.isEmpty()) {
			return new ArrayList<>();
		}

		return determineHotspots(metricIndexes, numResults, scoreCutoff, leafEntries,
				metricRetrievalStrategy.getMetricDirectorySchema());
	}

	/**
	 * Returns a list of hotspots for the given entries.
	 * <ul>
	 * <li>Each metric value is normalized by the range of that metric over all entries.
	 * <li>The normalized scores of all indicated metrics are added up for the overall score.
	 * <li>Only entries below the score cutoff are kept, sorted by score and truncated to numResults.
	 * </ul>
	 */
	private List<ScoredMetricDirectoryEntry> determineHotspots(List<Integer> metricIndexes, int numResults,
			double scoreCutoff, List<MetricDirectoryEntry> entries, MetricDirectorySchema schema) {
		// Both arrays are sized to the whole schema so a metric index addresses them directly;
		// slots of unrequested metrics stay 0 and are never read.
		double[] minima = new double[schema.size()];
		double[] maxima = new double[schema.size()];

		for (int index : metricIndexes) {
			// The running minimum starts at Double.MAX_VALUE and the maximum at Double.MIN_NORMAL,
			// a tiny positive number, before the entries are scanned.
			minima[index] = Double.MAX_VALUE;
			maxima[index] = Double.MIN_NORMAL;

			for (MetricDirectoryEntry entry : entries) {
				Double doubleValue = getDoubleValue(entry, index);
				// Entries without a Double value for this metric leave the range unchanged.
				if (doubleValue == null) {
					continue;
				}
				minima[index] = Math.min(minima[index], doubleValue);
				maxima[index] = Math.max(maxima[index], doubleValue);
			}
		}

		List<ScoredMetricDirectoryEntry> scoredEntries = new ArrayList<>();
		for (MetricDirectoryEntry entry : entries) {
			// An entry missing any requested value gets no score and is dropped, and only scores
			// strictly below the cutoff are kept. Example: metric scores 0.25 and 0.5 sum to 0.75,
			// which is kept with cutoff 1.0 and dropped with cutoff 0.75.
			Optional<Double> score = getScore(metricIndexes, entry, minima, maxima, schema);
			if (score.isPresent() && score.get() < scoreCutoff) {
				scoredEntries.add(new ScoredMetricDirectoryEntry(entry, score.get()));
			}
		}

		return sortAndTruncateEntries(numResults, scoredEntries);
	}

	// Sums computeScore over the requested metrics. The first non-numeric metric throws
	// BadRequestException, which ends the whole request with status 400.
	private Optional<Double> getScore(List<Integer> metricIndexes, MetricDirectoryEntry entry, double[] minima,
			double[] maxima, MetricDirectorySchema schema) {
		double score = 0.0;
		for (int index : metricIndexes) {
			MetricDirectorySchemaEntry schemaEntry = schema.getEntry(index);
			if (schemaEntry.getValueType() != EMetricValueType.NUMERIC) {
				// TODO Maybe we should instead combine all types with their position in a
				// sorted list of the type
				throw new BadRequestException("Hotspots cannot be determined for non-numeric metric " + schemaEntry);
			}
			Double doubleValue = getDoubleValue(entry, index);
			if (doubleValue == null) {
				return Optional.empty();
			}
			score += computeScore(minima[index], maxima[index], doubleValue, schemaEntry);
		}
		return Optional.of(score);
	}

	// Any value that is not a Double, null included, is treated as missing and yields null; only
	// the first such case per instance is logged.
	private Double getDoubleValue(MetricDirectoryEntry entry, int metricIndex) {
		Object value = entry.getValueOrDefault(metricIndex, null);
		if (!(value instanceof Double)) {
			if (!missingMetricValueLogged) {
				LOGGER.error("Expected valid Double metric value at index " + metricIndex + " for " + entry);
			}
			missingMetricValueLogged = true;
			return null;
		}
		return (Double) value;
	}

	/**
	 * Computes a quality score for a single file and a single metric.
	 *
	 * We normalize the value by the range between the minimum and maximum that the values of this metric over all files
	 * and invert the score unless low values are bad, so that lower scores are worse.
	 */
	private static double computeScore(double min, double max, Double value,
			MetricDirectorySchemaEntry schemaEntry) {
		// When minimum and maximum are equal, the metric contributes 0 and cannot separate
		// entries.
		double range = max - min;
		if (range == 0) {
			return 0.0;
		}

		// Example: min 10, max 50, value 20. With LOW_IS_BAD the score is (20-10)/40 = 0.25;
		// otherwise it is (50-20)/40 = 0.75. Either way, a worse value scores closer to 0.
		if (schemaEntry.hasProperty(EMetricProperty.LOW_IS_BAD)) {
			return (value - min) / range;
		}
		return (max - value) / range;
	}

	private static ArrayList<ScoredMetricDirectoryEntry> sortAndTruncateEntries(int numResults,
			List<ScoredMetricDirectoryEntry> entries) {
		// The list is sorted ascending by score, worst first, and then cut at the end to
		// numResults.
		List<ScoredMetricDirectoryEntry> sortedEntries = CollectionUtils.sort(entries);
		CollectionUtils.truncateEnd(sortedEntries, numResults);
		return new ArrayList<>(sortedEntries);
	}

	// Serializes as the metric entry's own fields plus a score property, through @JsonUnwrapped.
	public static class ScoredMetricDirectoryEntry implements Comparable<ScoredMetricDirectoryEntry> {

		@JsonUnwrapped
		private final MetricDirectoryEntry entry;
		@JsonProperty("score")
		private final Double score;

		private ScoredMetricDirectoryEntry(MetricDirectoryEntry entry, Double score) {
			this.entry = entry;
			this.score = score;
		}

		public Double getScore() {
			return score;
		}

		@Override
		public int compareTo(ScoredMetricDirectoryEntry other) {
			// Equal scores are ordered by uniform path, so the ranking does not depend on input
			// order.
			int comparisonResult = getScore().compareTo(other.getScore());
			if (comparisonResult == 0) {
				return entry.getUniformPath().compareTo(other.entry.getUniformPath());
			}
			return comparisonResult;
		}

	}

}
