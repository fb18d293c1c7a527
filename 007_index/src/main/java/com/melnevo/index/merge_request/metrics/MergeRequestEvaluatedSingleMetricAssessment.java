/*
 * Wraps one metric assessment of a merge request and turns it into the name, value, delta, trend,
 * threshold and description texts and the badge link the report shows. Values and thresholds share
 * one "0.##" number format. getTextDescription builds a sentence from the trend branch and then
 * the rating. isNewThresholdViolation compares the current rating with the baseline rating to flag
 * violations the merge request introduced. All data comes from the wrapped assessment; the record
 * adds only formatting and decisions.
 */
package com.melnevo.index.merge_request.metrics;

import com.melnevo.index.links.MelnevoLinkProvider;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.values.NumericMetricValue;
import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.metrics.assessment.TrendDelta;

import java.text.DecimalFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Represents the assessment of a single evaluated metric (e.g. Code Coverage) in the context of a merge request pipeline.
 */
public record MergeRequestEvaluatedSingleMetricAssessment(
        MetricAssessment metricAssessment) implements IMergeRequestSingleMetricAssessmentEvaluationResult {

    /**
     * The "0.##" pattern keeps at most two fraction digits and drops trailing zeros, so 3.0 shows
     * as "3" and 12.5 as "12.5".
     */
    private static final DecimalFormat NUMERIC_NUMBER_FORMAT_FOR_VALUE = NumericMetricValue.createNumberFormat("0.##");

    /**
     * Returns the name of the metric, appending the metric id if it differs from the name.
     */
    public String getFormattedName() {
        String displayName = metricAssessment().getDisplayName();
        String metricName = metricAssessment().getMetricName();
        // A null metric name makes equals return false, so the null check still returns the
        // display name alone. Display name "Coverage" with metric name "line_coverage" gives
        // "Coverage (line_coverage)".
        if (displayName.equals(metricName) || metricName == null) {
            return displayName;
        }
        return "%s (%s)".formatted(displayName, metricName);
    }

    private String getFormattedMetricValueAndDiff() {
        TrendDelta trendDelta = metricAssessment().getTrendDelta();
        // The delta suffix is built before the null check, but a missing value returns only "N/A"
        // and drops it. Value 81.456 with delta text "+2.1" gives "81.46 (+2.1)".
        String formattedTrendDelta = "";
        if (trendDelta.isAvailable()) {
            formattedTrendDelta = " (%s)".formatted(trendDelta.formattedText());
        }
        if (metricAssessment.getValue() == null) {
            return "N/A";
        }
        return "%s%s".formatted(roundDoubleIfNumber(metricAssessment.getValue()), formattedTrendDelta);
    }

    @Contract("null -> null")
    @VisibleForTesting
    static @Nullable String roundDoubleIfNumber(@Nullable Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return NUMERIC_NUMBER_FORMAT_FOR_VALUE.format(value);
        }
        return value.toString();
    }

    @Override
    public String getTextDescription() {
        StringBuilder altTextBuilder = new StringBuilder();

        altTextBuilder.append(this.getFormattedName());

        MetricAssessment assessment = metricAssessment();

        // A null trend is treated like STABLE and reports the current value with "is at".
        ETrend trend = assessment.getTrend();
        if (trend != null) {
            TrendDelta trendDelta = assessment.getTrendDelta();
            // Only this branch checks for a missing value, giving e.g. "Coverage is not available
            // for path 'src'.". With a value, it reports the delta text, or the raw value when no
            // delta exists.
            if ((trend == ETrend.UP || trend == ETrend.NA)) {
                if (assessment.getValue() == null) {
                    altTextBuilder.append(" is not available");
                    if (!StringUtils.isEmpty(metricAssessment.getSubPath())) {
                        altTextBuilder.append(" for path '" + metricAssessment.getSubPath() + "'");
                    }
                } else {
                    altTextBuilder.append(" changed by ");
                    if (trendDelta.isAvailable()) {
                        altTextBuilder.append(trendDelta.formattedText());
                    } else {
                        altTextBuilder.append(getMetricValueDisplayText(assessment.getValue()));
                    }
                }
            } else if (trend == ETrend.DOWN) {
                // A falling trend without a delta has no change to report, so it states the
                // current value.
                if (trendDelta.isAvailable()) {
                    altTextBuilder.append(" changed by ").append(trendDelta.formattedText());
                } else {
                    altTextBuilder.append(" is at ").append(getMetricValueDisplayText(assessment.getValue()));
                }
            } else if (trend == ETrend.STABLE) {
                altTextBuilder.append(" is at ").append(getMetricValueDisplayText(assessment.getValue()));
            }
        } else {
            altTextBuilder.append(" is at ").append(getMetricValueDisplayText(assessment.getValue()));
        }

        altTextBuilder.append(".");

        // LOW_IS_BAD flips the wording. For a low-is-bad metric rated RED with red threshold 50.0,
        // this appends " It is below the red threshold of 50.0.".
        if (assessment.getRating() != null) {
            boolean lowIsBad = assessment.getSchemaEntry().hasProperty(EMetricProperty.LOW_IS_BAD);
            switch (assessment.getRating()) {
                case RED ->
                        altTextBuilder.append(" It is ").append(
                                lowIsBad ? "below" : "above").append(" the red threshold of ")
                                .append(assessment.getMetricThreshold().getThresholdRed()).append(".");
                case YELLOW ->
                        altTextBuilder.append(" It is ").append(
                                lowIsBad ? "below" : "above").append(" the yellow threshold of ")
                                .append(assessment.getMetricThreshold().getThresholdYellow()).append(".");
                case GREEN ->
                        altTextBuilder.append(" It is ").append(lowIsBad ? "above" : "below").append(" the configured thresholds").append(".");
                // Other ratings, such as UNKNOWN, add no threshold sentence.
                default -> {
                }
            }
        }

        return altTextBuilder.toString();
    }

    @Override
    public String getBadgeLink(MelnevoLinkProvider linkProvider, @Nullable String incompleteBuildWarningText) {
        // The badge gets the name with metric id, the rating as color, and the value with delta
        // suffix or "N/A".
        return linkProvider.createStaticMetricBadgeUrl(
                getFormattedName(),
                metricAssessment().getRating(),
                getFormattedMetricValueAndDiff(),
                incompleteBuildWarningText
        );
    }

    @Override
    public String getName() {
        return metricAssessment.getDisplayName();
    }

    @Override
    public Optional<String> getFormattedMetricValue() {
        return Optional.ofNullable(
                getMetricValueDisplayText(
                        metricAssessment.getValue())
        );
    }

    @Override
    public Optional<String> getFormattedMetricDelta() {
        if (!metricAssessment.getTrendDelta().isAvailable()) {
            return Optional.empty();
        }
        return Optional.of(metricAssessment.getTrendDelta().formattedText());
    }

    @Override
    public ETrend getMetricTrend() {
        // Quality-neutral metrics always report STABLE, whatever trend was computed. Because of
        // this, isNewThresholdViolation does not stop early for them. A null trend becomes NA.
        if (metricAssessment.getSchemaEntry().hasProperty(EMetricProperty.QUALITY_NEUTRAL)) {
            return ETrend.STABLE;
        }
        return Optional.ofNullable(metricAssessment.getTrend()).orElse(ETrend.NA);
    }

    @Override
    public boolean isNewThresholdViolation() {
        if (getMetricTrend() == ETrend.NA) {
            // for not available trend, we can't determine if the threshold is violated or not
            return false;
        }

        // Baseline GREEN and current YELLOW returns true here. Baseline YELLOW and current RED
        // returns true in the next line. YELLOW to YELLOW, or RED to RED, returns false.
        if (violatesYellowThreshold(metricAssessment.getRating()) && !violatesAnyThreshold(metricAssessment.getBaselineRating())) {
            // the baseline violated no threshold, so reaching yellow is a new violation
            return true;
        }
        return violatesRedThreshold(metricAssessment.getRating()) && !violatesRedThreshold(metricAssessment.getBaselineRating());
    }

    private static boolean violatesAnyThreshold(ETrafficLightColor rating) {
        return violatesYellowThreshold(rating) || violatesRedThreshold(rating);
    }

    private static boolean violatesYellowThreshold(ETrafficLightColor rating) {
        return rating == ETrafficLightColor.YELLOW;
    }

    private static boolean violatesRedThreshold(ETrafficLightColor rating) {
        return rating == ETrafficLightColor.RED;
    }

    @Override
    public Optional<String> getFormattedMetricThreshold() {
        Double threshold;

        // Every rating other than RED, including GREEN and null, reports the yellow threshold. A
        // missing threshold gives an empty result.
        if (metricAssessment.getRating() == ETrafficLightColor.RED) {
            threshold = metricAssessment.getMetricThreshold().getThresholdRed();
        } else {
            threshold = metricAssessment.getMetricThreshold().getThresholdYellow();
        }
        if (threshold == null) {
            return Optional.empty();
        }
        return Optional.of(NUMERIC_NUMBER_FORMAT_FOR_VALUE.format(threshold));
    }

    @Override
    public boolean lowIsBad() {
        return metricAssessment.isLowBad();
    }

    /**
     * Returns a string description of a metric value. May be parseable as a floating point value or simply text.
     */
    @Contract("null -> null; !null -> !null")
    private static @Nullable String getMetricValueDisplayText(@Nullable Object value) {
        // A null value yields null, so callers such as getFormattedMetricValue turn it into an
        // empty Optional.
        return switch (value) {
            case null -> null;
            case Assessment assessment -> {
                // An empty assessment is displayed as a single green entry rather than as no
                // colors.
                if (assessment.getSize() == 0) {
                    assessment = new Assessment(ETrafficLightColor.GREEN);
                }
                yield assessment.toFormattedColors();
            }
            // Keys are stringified and sorted, and null or blank keys are dropped. Keys {"b", "a",
            // ""} give "a, b".
            case CounterSet<?> counterSet -> counterSet.getKeys()
                    .stream()
                    .filter(Objects::nonNull)
                    .map(String::valueOf)
                    .filter(s -> !s.isBlank())
                    .sorted()
                    .collect(Collectors.joining(", "));
            case Number number -> NUMERIC_NUMBER_FORMAT_FOR_VALUE.format(number);
            default -> value.toString();
        };
    }

    @Override
    public boolean hasDelta() {
        return metricAssessment.hasDelta();
    }

    public Optional<Double> getAbsoluteDelta() {
        return metricAssessment.getAbsoluteDelta();
    }

    public Optional<Double> getNumericValue() {
        return metricAssessment.getNumericValue();
    }

}
