/*
 * Answers a GET request with the change in each metric of one uniform path between the two commits
 * of a time range. getMetricDelta turns the query options into a range. calculateMetricDelta then
 * loads one schema at the end commit and loads the metric entry at each end through a retrieval
 * strategy chosen by the path's type. determineDelta walks both value arrays in schema order and
 * appends one MetricDeltaValue per schema position, choosing numeric, assessment or timestamp
 * handling by that position's value type. The nested MetricDeltaValue and AssessmentDelta are the
 * objects serialized as the response.
 */
package com.melnevo.service.metrics.history;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.base.TimeRange;
import com.melnevo.service.base.TimeRangeResourceServiceBase;
import com.melnevo.service.base.TimeRangeResourceServiceQueryOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.ReadCacheEnabled;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service to query for the delta in metrics between two time points.
 */
@ReadCacheEnabled
@Path("api/projects/{project}/metrics/delta")
public class MetricDeltaService extends TimeRangeResourceServiceBase {

	@GET
	@Operation(summary = "Get metric delta",
			description = "Provides the metric delta (i.e., the changes in metric values) for a given uniform path and time range.",
			tags = { "Metrics", "Delta" },
			responses = {
					@ApiResponse(responseCode = "400",
							description = "Neither start timestamp nor time range provided."),
					@ApiResponse(responseCode = "400",
							description = "Provided end timestamp is smaller than start timestamp.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<MetricDeltaValue> getMetricDelta(
			@BeanParam TimeRangeResourceServiceQueryOptions parameters) throws StorageException {
		TimeRange range = createTimeRange(parameters);
		// The range's start and end commits bound the delta, and the uniform path comes from the
		// same query options.
		return calculateMetricDelta(parameters.getUniformPath(), range.start(), range.end());

	}

	private List<MetricDeltaValue> calculateMetricDelta(UniformPath uniformPath, CommitDescriptor start,
														CommitDescriptor end) throws StorageException {
		// The schema is read once, at the end commit, and both entries are interpreted against it
		// so that position i denotes the same metric at both ends.
		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath, end);

		MetricDirectoryEntry startMetrics = getMetricsAtCommit(uniformPath, start, schema);
		MetricDirectoryEntry endMetrics = getMetricsAtCommit(uniformPath, end, schema);

		// End metrics are passed before start metrics, matching determineDelta's parameter order.
		return determineDelta(schema, endMetrics, startMetrics);
	}

	private MetricDirectoryEntry getMetricsAtCommit(UniformPath uniformPath, CommitDescriptor commit,
													MetricDirectorySchema schema) throws StorageException {
		// A strategy is picked from the path's type on every call, so the start and end lookups
		// each build their own.
		IMetricRetrievalStrategy strategy = MetricRetrievalStrategyFactory
				.getStrategy(uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
						new MetricSchemaRetrieverFactory(getProjectStorageSystem()));

		HistoryAccessOption historyAccess = HistoryAccessOption.readCommit(commit);
		MetricDirectoryEntry metrics = strategy.getMetricDirectoryEntry(uniformPath, historyAccess);

		// A path with no stored metrics at this commit, such as one that did not exist yet at the
		// start, gets an entry built from the path and the shared schema, so determineDelta
		// receives an entry rather than null.
		if (metrics == null) {
			metrics = new MetricDirectoryEntry(uniformPath.toString(), schema);
		}

		return metrics;
	}

	/**
	 * Returns the deltas of startValue and endValue for every index of both arrays. IMPORTANT:
	 * This method assumes the arrays to be of the same length!
	 */
	private static List<MetricDeltaValue> determineDelta(MetricDirectorySchema schema,
			MetricDirectoryEntry endMetrics,
			MetricDirectoryEntry startMetrics) {
		List<MetricDeltaValue> result = new ArrayList<>();

		Object[] startValues = startMetrics.getValues();
		Object[] endValues = endMetrics.getValues();

		// The loop runs over the start array's length and reads the end array at the same index,
		// relying on both being laid out by the same schema.
		for (int i = 0; i < startValues.length; i++) {
			Object value1 = startValues[i];
			Object value2 = endValues[i];

			switch (schema.getEntry(i).getValueType()) {
			case NUMERIC -> {
				processNumericDelta(value1, value2, result);
			}
			case ASSESSMENT -> {
				processAssessmentDelta(value1, value2, result);
			}
			// For timestamps a missing value counts as 0, the diff is the larger of the two values
			// and the current value is the end value; for example, start 100 and end 80 give diff
			// 100 and current 80.
			case TIMESTAMP -> {
				result.add(new MetricDeltaValue(
						Math.max(getValueNullSafe((Long)value2, 0L), getValueNullSafe((Long)value1, 0L)),
						getValueNullSafe((Long)value2, 0L)));
			}
			// Any other value type yields an entry whose diff and current value are both null.
			default -> {
				result.add(new MetricDeltaValue(null));
			}
			}

		}

		return result;
	}

	private static void processNumericDelta(Object value1, Object value2, List<MetricDeltaValue> result) {
		Number number1 = (Number)value1;
		Number number2 = (Number)value2;

		// Missing numbers count as 0.0 and the diff is end minus start in double precision; for
		// example, start 3 and end 5 give diff 2.0 and current 5.0, while start null and end 5
		// give diff 5.0.
		Double diff = getValueNullSafe(number2, 0.0).doubleValue() - getValueNullSafe(number1, 0.0).doubleValue();
		result.add(new MetricDeltaValue(diff, getValueNullSafe(number2, 0.0).doubleValue()));
	}

	private static void processAssessmentDelta(Object value1, Object value2, List<MetricDeltaValue> result) {
		// A missing assessment at either end is replaced by a new Assessment before its color
		// frequencies are read.
		Assessment assessment1 = getValueNullSafe((Assessment)value1, new Assessment());
		Assessment assessment2 = getValueNullSafe((Assessment)value2, new Assessment());

		AssessmentDelta delta = new AssessmentDelta();

		// For each traffic-light color the delta is end frequency minus start frequency and the
		// current value is the end frequency; for example, green 4 at start and 6 at end give
		// delta 2 and current 6.
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			delta.setDelta(color, assessment2.getColorFrequency(color) - assessment1.getColorFrequency(color));
			delta.setCurrentValue(color, assessment2.getColorFrequency(color));
		}

		result.add(new MetricDeltaValue(delta));
	}

	private MetricDirectorySchema getMetricDirectorySchema(UniformPath uniformPath,
			CommitDescriptor commit) throws StorageException {
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory
				.getStrategy(uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
						new MetricSchemaRetrieverFactory(getProjectStorageSystem()));
		// The schema is read at the commit's timestamp without a branch, and only that timestamp
		// is taken from the descriptor.
		return metricRetrievalStrategy
				.getMetricDirectorySchema(HistoryAccessOption.readTimestampUnbranched(commit.getTimestamp()));
	}

	/**
	 * Returns the value unless it is null, otherwise the fallback; both arguments are evaluated
	 * before the call, so a fallback object is built even when it goes unused.
	 */
	private static <T> T getValueNullSafe(T value, T valueIfNull) {
		if (value != null)
			return value;
		return valueIfNull;
	}

	/** Represents a metric value and the corresponding delta within the requested time range. */
	public static class MetricDeltaValue implements Serializable {

		private static final long serialVersionUID = 1L;
		/**
		 * These names are the JSON keys of both fields and of the creator's parameters, which
		 * keeps serialization and deserialization in step.
		 */
		private static final String DIFF_PROPERTY = "diff";
		private static final String CURRENT_VALUE_PROPERTY = "currentvalue";

		/**
		 * Jackson builds instances through this constructor from the diff and currentvalue keys.
		 */
		@JsonCreator
		public MetricDeltaValue(@JsonProperty(DIFF_PROPERTY) Object diff,
				@JsonProperty(CURRENT_VALUE_PROPERTY) Object currentValue) {
			this.diff = diff;
			this.currentValue = currentValue;
		}

		/**
		 * Used where only the diff is set, leaving currentValue null, as for assessments and
		 * unhandled value types.
		 */
		public MetricDeltaValue(Object diff) {
			this(diff, null);
		}

		/** The delta between the value at requested start time and the value at requested end time. */
		@JsonProperty(DIFF_PROPERTY)
		@Schema(oneOf = { AssessmentDelta.class, Number.class })
		private final @Nullable Object diff;

		/** The value at requested end timestamp */
		@JsonProperty(CURRENT_VALUE_PROPERTY)
		@Schema(implementation = Number.class)

		private final @Nullable Object currentValue;

		public Object getCurrentValue() {
			return currentValue;
		}

		public Object getDiff() {
			return diff;
		}

		@Override
		public String toString() {
			// Only the diff appears in the text form.
			return DIFF_PROPERTY + ": " + diff;
		}
	}

	/** Deltas and values for an assessment. */
	public static class AssessmentDelta implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The delta between the value at requested start time and the value at requested end time. */
		@JsonProperty("deltas")
		private final int[] deltas;

		/** The value at requested end timestamp. */

		@JsonProperty("currentvalues")
		private final int[] currentValues;

		@SuppressWarnings("null")
		public AssessmentDelta() {
			// Both arrays have one slot per traffic-light color, indexed by ordinal, and hold zero
			// until a setter writes that slot.
			deltas = new int[ETrafficLightColor.values().length];
			currentValues = new int[ETrafficLightColor.values().length];
		}

		public void setDelta(ETrafficLightColor color, int delta) {
			// Overwrites the slot at the color's ordinal, so a second call for the same color
			// replaces the first value.
			deltas[color.ordinal()] = delta;
		}

		public void setCurrentValue(ETrafficLightColor color, int currentValue) {
			currentValues[color.ordinal()] = currentValue;
		}
	}
}
