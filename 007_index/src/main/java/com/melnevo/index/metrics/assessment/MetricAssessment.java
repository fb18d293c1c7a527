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
import com.melnevo.index.metrics.assessment.computation.NumericMetricComputation;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The rating of a metric from the column of a metric computations result.
 */
@IndexValueClass(containedInBackup = true)
public class MetricAssessment implements Serializable {

    /**
     * Instances are stored in backups, so renaming or removing fields affects reading existing
     * data.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The name of the property referencing the metric's corresponding {@link MetricDirectorySchemaEntry}.
     */
    private static final String SCHEMA_ENTRY_PROPERTY = "schemaEntry";

    private static final String VALUE_PROPERTY = "value";

    /**
     * The name of the property referencing the {@link ETrafficLightColor} describing this metric's assessment.
     */
    private static final String RATING_PROPERTY = "rating";

    /**
     * The JSON key is "baseRating" while the field is baselineRating; keep both the constant and
     * the creator parameter on this key.
     */
    private static final String BASELINE_RATING_PROPERTY = "baseRating";

    private static final String TREND_PROPERTY = "trend";

    /**
     * The name of the property containing the text representation of the absolute and relative trend difference.
     */
    private static final String TREND_DELTA_PROPERTY = "trendDelta";

    private static final String AVAILABLE_IN_PROJECT_PROPERTY = "availableInProject";

    private static final String METRIC_THRESHOLDS_PROPERTY = "metricThresholds";

    /**
     * Property names are constants so the field annotations and the creator parameters cannot
     * diverge.
     */
    @JsonProperty(SCHEMA_ENTRY_PROPERTY)
    private final MetricDirectorySchemaEntry schemaEntry;

    /**
     * Derived in the constructor from the threshold, and serialized but not read back by the
     * creator.
     */
    @JsonProperty("displayName")
    private final String displayName;

    /**
     * May be {@code null}.
     */
    @JsonProperty(VALUE_PROPERTY)
    @Schema(implementation = MetricDirectoryEntry.MetricValue.class)
    @JsonDeserialize(using = MetricValueDeserializer.class)
    private final @Nullable Object value;

    /**
     * The metric name, with a sub-task suffix, if the metric uses a sub-task. Implementation specific.
     */
    @JsonProperty("subPath")
    private final @Nullable String subPath;

    @JsonProperty(RATING_PROPERTY)
    private final @Nullable ETrafficLightColor rating;

    @JsonProperty(BASELINE_RATING_PROPERTY)
    private final @Nullable ETrafficLightColor baselineRating;

    /**
     * The trend compared to either the branch's base revision (for pull-request and post-merge assessments) or the
     * previous revision.
     */
    @JsonProperty(TREND_PROPERTY)
    private final @Nullable ETrend trend;

    /**
     * The delta to the trend's value if {@link #trend} exists.
     */
    @JsonProperty(TREND_DELTA_PROPERTY)
    private final @Nullable TrendDelta trendDelta;

    /**
     * Indicates whether the metric exists in the current state of the project, otherwise it might just exist in the
     * history that was analyzed.
     */
    @JsonProperty(AVAILABLE_IN_PROJECT_PROPERTY)
    private final boolean availableInProject;

    /**
     * The {@link EvaluatedMetricThreshold} that were used to determine the rating of this assessment.
     */
    @JsonProperty(METRIC_THRESHOLDS_PROPERTY)
    private final EvaluatedMetricThreshold metricThresholds;

    /**
     * Always marks the metric as available in the project and takes the schema entry from the
     * value.
     */
    public MetricAssessment(IMetricValue<?> value, ETrafficLightColor rating, ETrafficLightColor baselineRating,
            ETrend trend, TrendDelta trendDelta, EvaluatedMetricThreshold metricThreshold) {
        this(value.getSchemaEntry(), value.getOrNull(), trend, rating, baselineRating, trendDelta,
                true, metricThreshold);
    }

    /**
     * Leaves the baseline rating null.
     */
    public MetricAssessment(MetricDirectorySchemaEntry schemaEntry, IMetricValue<?> value, ETrafficLightColor rating,
            ETrend trend, TrendDelta trendDelta, EvaluatedMetricThreshold metricThreshold,
            boolean availableInProject) {
        this(schemaEntry, value.getOrNull(), trend, rating, null, trendDelta, availableInProject, metricThreshold);
    }

    /**
     * Creates a new assessment.
     */
    @JsonCreator
    public MetricAssessment(
            @JsonProperty(SCHEMA_ENTRY_PROPERTY) MetricDirectorySchemaEntry schemaEntry,
            @JsonProperty(VALUE_PROPERTY) @Nullable Object value,
            @JsonProperty(TREND_PROPERTY) @Nullable ETrend trend,
            @JsonProperty(RATING_PROPERTY) @Nullable ETrafficLightColor rating,
            @JsonProperty(BASELINE_RATING_PROPERTY) @Nullable ETrafficLightColor baselineRating,
            @JsonProperty(TREND_DELTA_PROPERTY) @Nullable TrendDelta trendDelta,
            @JsonProperty(AVAILABLE_IN_PROJECT_PROPERTY) boolean availableInProject,
            @JsonProperty(METRIC_THRESHOLDS_PROPERTY) EvaluatedMetricThreshold metricThreshold) {
        // metricThreshold must not be null here, because its sub path is read below even though
        // the display name helper accepts null.
        this.displayName = getMetricDisplayName(schemaEntry.getName(), metricThreshold);
        this.schemaEntry = schemaEntry;
        this.value = value;
        this.trend = trend;
        this.rating = rating;
        this.baselineRating = baselineRating;
        this.trendDelta = trendDelta;
        this.availableInProject = availableInProject;
        this.metricThresholds = metricThreshold;
        this.subPath = metricThreshold.getSubPath();
    }

    /**
     * Falls back to the plain metric name when no threshold is given.
     */
    private static String getMetricDisplayName(String metricName, @Nullable MetricThresholdBase metricThreshold) {
        if (metricThreshold == null) {
            return metricName;
        }
        return metricThreshold.getDisplayName();
    }

    /**
     * Returns the schema entry of the metric this assessment refers to.
     */
    public MetricDirectorySchemaEntry getSchemaEntry() {
        return schemaEntry;
    }

    /**
     * Returns the color of the rating.
     */
    public @Nullable ETrafficLightColor getRating() {
        return rating;
    }

    public @Nullable ETrafficLightColor getBaselineRating() {
        return baselineRating;
    }

    /**
     * Returns the raw value of the assessed metric. May be {@code null}.
     */
    public @Nullable Object getValue() {
        return value;
    }

    public String getMetricName() {
        return schemaEntry.getName();
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the trend delta of the measurement, or {@link TrendDelta#EMPTY} if none is set.
     */
    public TrendDelta getTrendDelta() {
        // Callers never receive null, which lets isAvailable be called directly.
        return Objects.requireNonNullElse(trendDelta, TrendDelta.EMPTY);
    }

    /**
     * Returns true if the current value of the measurement exist in the project
     * Returns false if the measurement was only available in a previous state of the project
     */
    public boolean isAvailableInProject() {
        return availableInProject;
    }

    public @Nullable ETrend getTrend() {
        return trend;
    }

    /**
     * Returns the metric thresholds that were evaluated to retrieve this assessment.
     */
    public EvaluatedMetricThreshold getMetricThreshold() {
        return metricThresholds;
    }

    /**
     * Returns the metric name suffix used by the assessment. Used by certain analyses.
     */
    public @Nullable String getSubPath() {
        return subPath;
    }

    /**
     * Returns true if the latest value had a delta compared to its predecessor. Otherwise false
     */
    public boolean hasDelta() {
        // A null trend also counts as having a delta, since only STABLE and NA are excluded.
        ETrend trend = getTrend();
        return trend != ETrend.STABLE && trend != ETrend.NA;
    }

    /**
     * Returns the absolute trend of the latest value compared to its predecessor. E.g. for a metric with an increased
     * value of 5% the absolute trend would be 5 and for a retracted value of 3% the absolute trend would be 3.
     *
     * @return the absolute delta, or {@link Optional#empty()} if the value type is not numeric, or the trend delta is
     * unavailable.
     */
    public Optional<Double> getAbsoluteDelta() {
        // Only numeric metrics have a trend delta text that parses as a number.
        if (schemaEntry.getValueType() != EMetricValueType.NUMERIC) {
            return Optional.empty();
        }
        if (!getTrendDelta().isAvailable()) {
            return Optional.empty();
        }
        // For example "-3.0%" becomes "-3.0" and then 3.0, so the sign is dropped.
        String delta = getTrendDelta().formattedText();
        delta = StringUtils.stripSuffix(delta, "%");
        try {
            return Optional.of(Math.abs(NumericMetricComputation.NUMERIC_TREND_NUMBER_FORMAT.parse(delta).doubleValue()));
        } catch (ParseException e) {
            // Text that does not fit the numeric trend format, such as a color-based delta, yields
            // empty instead of failing.
            return Optional.empty();
        }
    }

    /**
     * Returns the current value as a number if it is numeric. Otherwise {@link Optional#empty()} is returned.
     */
    public Optional<Double> getNumericValue() {
        // Only Number values convert; null and any other type give empty.
        return switch (value) {
            case Number number -> Optional.of(number.doubleValue());
            case null, default -> Optional.empty();
        };
    }

    public boolean isLowBad() {
        return schemaEntry.hasProperty(EMetricProperty.LOW_IS_BAD);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MetricAssessment that = (MetricAssessment) o;
        // baselineRating takes no part in equality or the hash code, so two assessments differing
        // only in it are equal.
        return availableInProject == that.availableInProject && Objects.equals(schemaEntry, that.schemaEntry)
                && Objects.equals(displayName, that.displayName) && Objects.equals(value, that.value)
                && Objects.equals(subPath, that.subPath) && rating == that.rating && trend == that.trend
                && Objects.equals(trendDelta, that.trendDelta)
                && Objects.equals(metricThresholds, that.metricThresholds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schemaEntry, displayName, value, subPath, rating, trend, trendDelta,
                availableInProject, metricThresholds);
    }
}
