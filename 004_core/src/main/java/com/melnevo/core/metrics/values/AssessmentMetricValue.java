/*
 * Wraps an Assessment as a metric value. For a given color, its double form is that color's
 * frequency divided by the assessment size. For rating, YELLOW also counts the red share. The
 * delta copies the current assessment and subtracts the base one, and an absent value on either
 * side falls back to the type's default.
 */
package com.melnevo.core.metrics.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Value of a metric with {@link EMetricValueType#ASSESSMENT}.
 */
@IndexValueClass(containedInBackup = true)
public class AssessmentMetricValue extends MetricValueBase<Assessment> {

	private static final long serialVersionUID = 1L;

	private static final Assessment GREEN_EMPTY_ASSESSMENT = new Assessment(ETrafficLightColor.GREEN);

	@JsonCreator
	public AssessmentMetricValue(@JsonProperty(SCHEMA_ENTRY_PROPERTY) MetricDirectorySchemaEntry schemaEntry,
			@JsonProperty(VALUE_PROPERTY) Assessment value) {
		super(schemaEntry, value);
	}

	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.ASSESSMENT;
	}

	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		return getRatio(getRawValue().getColorFrequency(color), getRawValue());
	}

	@Override
	public Optional<Double> getValueAsDoubleForRating(ETrafficLightColor color) {
		if (!isValuePresent()) {
			return Optional.empty();
		}
		// GREEN and RED go through getValueAsDouble, which gives the share of that single color.
		if (CommonUtils.isOneOf(color, ETrafficLightColor.GREEN, ETrafficLightColor.RED)) {
			return getValueAsDouble(color);
		} else if (color == ETrafficLightColor.YELLOW) {
			// YELLOW is cumulative with RED: 10 entries with 3 yellow and 2 red give 0.3 + 0.2 =
			// 0.5.
			double yellowAndRedValue = getPresentValueAsDouble(ETrafficLightColor.YELLOW)
					+ getPresentValueAsDouble(ETrafficLightColor.RED);
			return Optional.of(yellowAndRedValue);
		} else {
			throw new IllegalArgumentException("Unsupported threshold color: " + color);
		}
	}

	@Override
	protected @Nullable MetricValueBase<Assessment> computeDelta(MetricValueBase<Assessment> baseValue) {
		// Subtracting on a newly built Assessment matters because an absent value yields the one
		// default Assessment held by EMetricValueType.ASSESSMENT, which must not change.
		Assessment value = new Assessment(getOrDefault());
		value.subtract(baseValue.getOrDefault());
		return new AssessmentMetricValue(getSchemaEntry(), value);
	}

	private static double getRatio(int frequency, Assessment assessment) {
		// An empty assessment would divide by zero, so every color share is 0 in that case.
		if (assessment.getSize() == 0) {
			return 0;
		}
		return ((double) frequency) / assessment.getSize();
	}
}
