package com.melnevo.index.metrics.assessment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdBase;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.MetricValueDeserializer;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.EMetricValueType;
import com.melnevo.core.metrics.values.IMetricValue;
import com.melnevo.index.CounterSetMetricValueUtils;
import com.melnevo.index.metrics.assessment.computation.NumericMetricComputation;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * An object representing the evaluation of a metric for a given resource. This is the result of applying a {@link
 * MetricThreshold}
 * to a metric value.
 */
@IndexValueClass(containedInBackup = true)
public class MetricAssessment implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String SCHEMA_ENTRY_PROPERTY = "schemaEntry";
	private static final String VALUE_PROPERTY = "value";
	private static final String RATING_PROPERTY = "rating";
	private static final String BASELINE_RATING_PROPERTY = "baseRating";
	private static final String TREND_PROPERTY = "trend";
	private static final String TREND_DELTA_PROPERTY = "trendDelta";
	private static final String AVAILABLE_IN_PROJECT_PROPERTY = "availableInProject";
	private static final String METRIC_THRESHOLDS_PROPERTY = "metricThresholds";

	/**
	 * The metric scheme entry for this assessment.
	 */
	@JsonProperty(SCHEMA_ENTRY_PROPERTY)
	private final MetricDirectorySchemaEntry schemaEntry;

	/**
	 * Derived from the threshold, not sent by clients; the JSON creator recomputes it from the
	 * schema entry and threshold, so a serialized value is ignored on read.
	 */
	@JsonProperty("displayName")
	private final String displayName;

	/**
	 * Specific value of the metric for this resource. Null if no value has been computed (e.g. because the metric is not applicable
	 * to the filetype of this resource)
	 */
	@JsonProperty(VALUE_PROPERTY)
	@io.swagger.v3.oas.annotations.media.Schema(implementation = MetricDirectoryEntry.MetricValue.class)
	@JsonDeserialize(using = MetricValueDeserializer.class)
	@Nullable
	private final Object value;

	/**
	 * Derived copy of the threshold's sub path, kept so it appears in the JSON; null whenever no
	 * threshold is assigned.
	 */
	@JsonProperty("subPath")
	@Nullable
	private final String subPath;

	/**
	 * Color indicating the assessment of the metric's value. Null if have not been computed (yet)
	 */
	@JsonProperty(RATING_PROPERTY)
	@Nullable
	private final ETrafficLightColor rating;

	/**
	 * Color indicating the assessment of the metric's value given the reference project's thresholds. Null if the project
	 * has no thresholds defined, or if it has not yet been processed. Otherwise, for projects other than the reference project,
	 * this value always equals the {@link #rating}.
	 */
	@JsonProperty(BASELINE_RATING_PROPERTY)
	@Nullable
	private final ETrafficLightColor baselineRating;

	/**
	 * Possible values for this field can be combined as follows: <p>
	 * IMPROVED: metric value has improved (only available when enabled, relative trends are active and the resource has a
	 * reference resource)<p>
	 * DETERIORATED: metric value has deteriorated (only available when enabled, relative trends are active and the resource has
	 * a reference resource)<p>
	 * CHANGED: The metric value has changed significantly since the last revision.<p>
	 * NA: There has been no prior value for computing a trend, or either the metric value or its reference value were not
	 * available,
	 * or trends have not been enabled for the given metric.<p>
	 * STABLE: The metric value has not changed significantly since the last revision.<p>
	 */
	@JsonProperty(TREND_PROPERTY)
	@Nullable
	private final ETrend trend;

	/**
	 * The actual, formatted trend value to a previous assessment.
	 */
	@JsonProperty(TREND_DELTA_PROPERTY)
	@Nullable
	private final TrendDelta trendDelta;

	/**
	 * Signals whether {@link #value} was associated to the current server project. If set to {@code false}, {@link #value} is
	 * not the actual value of the underlying metric in the current client commit, but rather the last value associated to the
	 * given unit.
	 */
	@JsonProperty(AVAILABLE_IN_PROJECT_PROPERTY)
	private final boolean availableInProject;

	/**
	 * The applied metric threshold for this assessment.
	 */
	@JsonProperty(METRIC_THRESHOLDS_PROPERTY)
	private final EvaluatedMetricThreshold metricThresholds;

	public MetricAssessment(IMetricValue<?> value, ETrafficLightColor rating, ETrafficLightColor baselineRating, ETrend trend,
			TrendDelta trendDelta, EvaluatedMetricThreshold metricThreshold) {
		// Assessments built from a bare metric value always count as available in the current
		// project.
		this(value.getSchemaEntry(), value.getOrNull(), trend, rating, baselineRating, trendDelta, true, metricThreshold);
	}

	public MetricAssessment(MetricDirectorySchemaEntry schemaEntry, IMetricValue<?> value, ETrafficLightColor rating,
			ETrafficLightColor baselineRating, ETrend trend,
			TrendDelta trendDelta, EvaluatedMetricThreshold metricThreshold, boolean availableInProject) {
		this(schemaEntry, value.getOrNull(), trend, rating, baselineRating, trendDelta, availableInProject, metricThreshold);
	}

	@JsonCreator
	public MetricAssessment(@JsonProperty(SCHEMA_ENTRY_PROPERTY) MetricDirectorySchemaEntry schemaEntry,
			@JsonProperty(VALUE_PROPERTY) @Nullable Object value,
			@JsonProperty(TREND_PROPERTY) @Nullable ETrend trend,
			@JsonProperty(RATING_PROPERTY) @Nullable ETrafficLightColor rating,
			@JsonProperty(BASELINE_RATING_PROPERTY) @Nullable ETrafficLightColor baselineRating,
			@JsonProperty(TREND_DELTA_PROPERTY) @Nullable TrendDelta trendDelta,
			@JsonProperty(AVAILABLE_IN_PROJECT_PROPERTY) boolean availableInProject,
			@JsonProperty(METRIC_THRESHOLDS_PROPERTY) EvaluatedMetricThreshold metricThreshold) {
		// The schema entry must be non-null here; a null entry fails with a NullPointerException
		// before any field is set.
		this.displayName = getMetricDisplayName(schemaEntry.getName(), metricThreshold);
		this.schemaEntry = schemaEntry;
		// Counter sets are converted to their UI form once at construction, so the stored value
		// and the JSON output both hold the converted form, never the raw counter set.
		if (value instanceof CounterSet<?> counterSet) {
			this.value = CounterSetMetricValueUtils.toUiCounterSet(counterSet);
		} else {
			this.value = value;
		}
		this.trend = trend;
		this.rating = rating;
		this.baselineRating = baselineRating;
		this.trendDelta = trendDelta;
		this.availableInProject = availableInProject;
		this.metricThresholds = metricThreshold;
		// The threshold may be null despite the signature; the display name and sub path then fall
		// back to the schema name and null.
		this.subPath = metricThreshold == null ? null : metricThreshold.getSubPath();
	}

	private static String getMetricDisplayName(String metricName, @Nullable MetricThresholdBase metricThreshold) {
		if (metricThreshold == null) {
			// no threshold assigned, so we use the default metric name from the schema - administrators will want to
			// define metric thresholds to improve names
			return metricName;
		}
		return metricThreshold.getDisplayName();
	}

	public MetricDirectorySchemaEntry getSchemaEntry() {
		return schemaEntry;
	}

	@Nullable
	public ETrafficLightColor getRating() {
		return rating;
	}

	@Nullable
	public ETrafficLightColor getBaselineRating() {
		return baselineRating;
	}

	@Nullable
	public Object getValue() {
		return value;
	}

	public String getMetricName() {
		return schemaEntry.getName();
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Never returns null: a missing delta becomes TrendDelta.EMPTY, so callers can check
	 * availability without a null test.
	 */
	public TrendDelta getTrendDelta() {
		return Objects.requireNonNullElse(trendDelta, TrendDelta.EMPTY);
	}

	/**
	 * @return The {@link ETrend} category for this assessment. Can be null, if relative changes are not computed.
	 */
	@Nullable
	public ETrend getTrend() {
		return trend;
	}

	public boolean isAvailableInProject() {
		return availableInProject;
	}

	public EvaluatedMetricThreshold getMetricThreshold() {
		return metricThresholds;
	}

	@Nullable
	public String getSubPath() {
		return subPath;
	}

	/**
	 * Whether this assessment has a delta defined, i.e. when the other commit has also defined a value for this metric.
	 */
	public boolean hasDelta() {
		ETrend trend = getTrend();
		// A null trend counts as having a delta, as do IMPROVED, DETERIORATED and CHANGED.
		return trend != ETrend.STABLE && trend != ETrend.NA;
	}

	/**
	 * Extracts the absolute delta value from {@link #getTrendDelta}. Only returns a value if this metric assessment type
	 * supports deltas and a delta has been defined.
	 */
	public Optional<Double> getAbsoluteDelta() {
		// Only numeric metrics have a delta that parses as a single number.
		if (schemaEntry.getValueType() != EMetricValueType.NUMERIC) {
			return Optional.empty();
		}

		if (!getTrendDelta().isAvailable()) {
			return Optional.empty();
		}

		String delta = getTrendDelta().formattedText();
		// Percentage deltas are formatted with a trailing "%" that the number format cannot parse,
		// so it is removed first; for example "-12.5%" becomes "-12.5" and yields 12.5.
		delta = StringUtils.stripSuffix(delta, "%");
		try {
			// The sign is dropped because the trend already carries the direction; a text the
			// format rejects gives an empty result instead of an exception.
			return Optional
					.of(Math.abs(NumericMetricComputation.NUMERIC_TREND_NUMBER_FORMAT.parse(delta).doubleValue()));
		} catch (ParseException | NumberFormatException e) {
			return Optional.empty();
		}
	}

	/**
	 * Returns a number derived from the underlying value if that is possible.
	 */
	public Optional<Double> getNumericValue() {
		// A null value falls into the default branch, so unset and non-numeric values both give an
		// empty result.
		return switch (value) {
			case Number n -> Optional.of(n.doubleValue());
			case null, default -> Optional.empty();
		};
	}

	/** Whether a low metric value is considered 'bad' (e.g. code coverage). */
	public boolean isLowBad() {
		return schemaEntry.hasProperty(EMetricProperty.LOW_IS_BAD);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		MetricAssessment that = (MetricAssessment) o;
		// The baseline rating is left out of equality and the hash, so two assessments differing
		// only in it are equal; keep hashCode in step with this list.
		return availableInProject == that.availableInProject
				&& Objects.equals(schemaEntry, that.schemaEntry)
				&& Objects.equals(displayName, that.displayName)
				&& Objects.equals(value, that.value)
				&& Objects.equals(subPath, that.subPath)
				&& rating == that.rating
				&& trend == that.trend
				&& Objects.equals(trendDelta, that.trendDelta)
				&& Objects.equals(metricThresholds, that.metricThresholds);
	}

	@Override
	public int hashCode() {
		return Objects.hash(schemaEntry, displayName, value, subPath, rating, trend, trendDelta, availableInProject,
				metricThresholds);
	}
}
