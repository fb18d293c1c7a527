package com.melnevo.core.metrics.values;

import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import java.io.Serializable;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A metric value may be absent (null); the accessors differ only in how they handle absence.
 */
@IndexValueClass(containedInBackup = true)
public interface IMetricValue<T extends Serializable> {

	MetricDirectorySchemaEntry getSchemaEntry();

	EMetricValueType getValueType();

	/**
	 * Returns {@code null} if the metric has no value for the file/scope/node.
	 */
	@Nullable
	T getOrNull();

	/** Returns the metric value or the default value for its {@link EMetricValueType} if absent. */
	T getOrDefault();

	/** Returns the value and throws if metric value is {@code null}. */
	T getRawValue();

	/**
	 * Returns whether there is a value present or null for the metric
	 */
	boolean isValuePresent();

	/**
	 * Computes the delta value between this metric value and the given
	 * one. Returns an empty {@link Optional} if client cannot compute delta
	 * <p>
	 * In particular that is true when the values have different
	 * {@link EMetricValueType}s.
	 */
	Optional<IMetricValue<T>> getDelta(MetricValueBase<?> baseValue);

	/**
	 * @see #getValueAsDoubleForRating(ETrafficLightColor)
	 */
	Optional<Double> getValueAsDouble(ETrafficLightColor color);

	/**
	 * Returns the value as double for a given {@link ETrafficLightColor}, which can be used for
	 * rating services. This interface currently only distinguishes between {@link ETrafficLightColor#GREEN},
	 * {@link ETrafficLightColor#YELLOW} and {@link ETrafficLightColor#RED}.
	 * <br/>
	 * Default implementation returns the value of {@link #getValueAsDouble(ETrafficLightColor)}
	 *
	 * @see #getValueAsDouble(ETrafficLightColor)
	 * @see MetricValueBase#getValueAsDoubleForRating(ETrafficLightColor)
	 */
	Optional<Double> getValueAsDoubleForRating(ETrafficLightColor color);

}
