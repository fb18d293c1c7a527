/*
 * Holds one uploaded non-code metrics entry: a required path, optional content and a single
 * metrics map keyed by metric name. The JSON creator also accepts separate count, assessment and
 * time properties and folds them into that map under their own names, refusing any value that is
 * given both ways. Readers then see only the merged map plus a path with the process-path prefix.
 * The nested schema types only describe the accepted value shapes for OpenAPI.
 */
package com.melnevo.index.report.generic;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.core.rest.IExternalUploadRequestPart;
import com.melnevo.index.external.ExternalProcessStepInfo;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class NonCodeMetricsEntry implements IExternalUploadRequestPart {

	private static final String PATH_PROPERTY = "path";
	private static final String CONTENT_PROPERTY = "content";
	private static final String COUNT_PROPERTY = "count";
	private static final String ASSESSMENT_PROPERTY = "assessment";
	private static final String TIME_PROPERTY = "time";
	private static final String METRICS_PROPERTY = "metrics";

	@JsonProperty(PATH_PROPERTY)
	private final String path;
	@JsonProperty(CONTENT_PROPERTY)
	private final @Nullable String content;

	@JsonProperty(METRICS_PROPERTY)
	@Schema(implementation = OpenApiSchema.NonCodeMetrics.class)
	private final Map<String, Object> metrics = new HashMap<>();

	public NonCodeMetricsEntry(String path, @Nullable String content, @Nullable Map<String, Object> metrics) {
		this(path, content, null, null, null, metrics);
	}

	@JsonCreator
	public NonCodeMetricsEntry(@JsonProperty(PATH_PROPERTY) String path, @JsonProperty(CONTENT_PROPERTY) @Nullable String content,
							   // These properties are hidden in the OpenAPI schema
							   @Schema(hidden = true) @JsonProperty(COUNT_PROPERTY) @Nullable Integer count,
							   @Schema(hidden = true) @JsonProperty(ASSESSMENT_PROPERTY) @Nullable Map<ETrafficLightColor, Integer> assessment,
							   @Schema(hidden = true) @JsonProperty(TIME_PROPERTY) @Nullable Double time,
							   @JsonProperty(METRICS_PROPERTY) @Nullable Map<String, Object> metrics) {
		this.path = Objects.requireNonNull(path);
		this.content = content;

		// These checks run before any put, so count 5 together with metrics {"count": 7} fails
		// with IllegalArgumentException "Conflicting metric: count" instead of one value silently
		// winning.
		checkForConflictingMetrics(COUNT_PROPERTY, count, metrics);
		checkForConflictingMetrics(ASSESSMENT_PROPERTY, assessment, metrics);
		checkForConflictingMetrics(TIME_PROPERTY, time, metrics);

		putIfNotNull(this.metrics, COUNT_PROPERTY, count);
		// Color keys become their toString text, so the parser's map decoding handles this
		// assessment the same way as one sent inside metrics.
		putIfNotNull(this.metrics, ASSESSMENT_PROPERTY, toStringKeys(assessment));
		putIfNotNull(this.metrics, TIME_PROPERTY, time);

		if (metrics != null) {
			// Added last; after the conflict checks none of its keys can overwrite a folded
			// property, so count 5 with {"x": 1} gives {count=5, x=1}.
			this.metrics.putAll(metrics);
		}
	}

	private static void checkForConflictingMetrics(String metricName, @Nullable Object hardCodedMetricValue,
												   @Nullable Map<String, Object> customMetricValues) {
		Preconditions.checkArgument(hardCodedMetricValue == null || customMetricValues == null || !customMetricValues.containsKey(metricName), "Conflicting metric: %s", metricName);
	}

	private <K, V> void putIfNotNull(Map<K, V> map, K key, V value) {
		if (value != null) {
			map.put(key, value);
		}
	}

	private <K> @Nullable Map<String, ?> toStringKeys(@Nullable Map<K, ?> assessment) {
		if (assessment == null) {
			return null;
		} else {
			return CollectionUtils.map(assessment, Object::toString, Function.identity());
		}
	}

	public String getUniformPath() {
		// Prepends the process-path prefix; GenericNonCodeMetricsParser stores each step info
		// under this path.
		return FileSystemUtils.concatenatePaths(ExternalProcessStepInfo.PROCESS_PATH_PREFIX, path);
	}

	public String getContent() {
		return StringUtils.emptyIfNull(content);
	}

	public Map<String, Object> getMetrics() {
		// Returns the internal mutable map itself, so changes made by callers affect this entry.
		return metrics;
	}

	private static class OpenApiSchema {

		private interface NonCodeMetrics extends Map<String, NonCodeMetricValueSchema> {
		}

		@Schema(implementation = NonCodeMetricValue.class)
		private interface NonCodeMetricValueSchema {
		}

		/**
		 * Documents that each metric value is a number, a color-keyed object or an array of
		 * exactly three integers, matching the three branches the parser accepts.
		 */
		@Schema(oneOf = {Number.class, ObjectEncodedAssessment.class, ArrayEncodedAssessment.class})
		private interface NonCodeMetricValue {
		}

		private interface ObjectEncodedAssessment extends Map<ETrafficLightColor, Integer> {
		}

		@ArraySchema(minItems = 3, maxItems = 3)
		private interface ArrayEncodedAssessment extends List<Integer> {
		}
	}

}
