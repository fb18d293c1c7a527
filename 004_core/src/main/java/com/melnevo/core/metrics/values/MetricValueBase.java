package com.melnevo.core.metrics.values;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Abstract base class for all different metric values. The different value
 * types document, which value type is expected for metrics with that
 * {@link EMetricValueType}.
 * <p>
 * This class also has factory methods to bridge the gap between the index and
 * scanned metrics. Applying the index wrappers {@link NumericMetricValue} etc.
 * ensures type safety for the index and leads to discriminated JSON
 * serialization.
 */
@JsonTypeInfo(use = Id.CLASS)
@JsonSubTypes({ @Type(NumericMetricValue.class), @Type(TimestampMetricValue.class), @Type(AssessmentMetricValue.class),
		@Type(CounterSetMetricValue.class) })
@IndexValueClass(containedInBackup = true)
public abstract class MetricValueBase<T extends Serializable> implements IMetricValue<T>, Serializable {

	private static final long serialVersionUID = 1L;

	protected static final String SCHEMA_ENTRY_PROPERTY = "schemaEntry";
	protected static final String VALUE_PROPERTY = "value";

	@JsonProperty(SCHEMA_ENTRY_PROPERTY)
	private final MetricDirectorySchemaEntry schemaEntry;

	@JsonProperty(VALUE_PROPERTY)
	private final @Nullable T value;

	protected MetricValueBase(MetricDirectorySchemaEntry schemaEntry, @Nullable T value) {
		this.schemaEntry = schemaEntry;
		this.value = value;
	}

	/**
	 * Create the corresponding attribute value class for a metric type. This method
	 * allows you to avoid a nasty switch+cast exercise in a lot of cases.
	 */
	public static MetricValueBase<?> createWithRawValue(MetricDirectorySchemaEntry schemaEntry, Object value) {
		// An Optional passed here would be wrapped again and then cast wrongly, so it is rejected.
		CCSMAssert.isFalse(value instanceof Optional, "Use createWithOptional instead.");
		return createWithOptional(schemaEntry, Optional.ofNullable(value));
	}

	/**
	 * Create the corresponding attribute value class for a metric type. This method
	 * allows you to avoid a nasty switch+cast exercise in a lot of cases.
	 */
	public static MetricValueBase<?> createWithOptional(MetricDirectorySchemaEntry schemaEntry,
			Optional<?> optionalValue) {
		// A null Optional is rejected, so absence must be stated explicitly as Optional.empty().
		CCSMAssert.isNotNull(schemaEntry);
		CCSMAssert.isNotNull(optionalValue);
		Object value = optionalValue.orElse(null);

		// The cast follows the schema's value type; a value of the wrong class throws
		// ClassCastException here. Absent values make an instance holding null.
		return switch (schemaEntry.getValueType()) {
			case NUMERIC -> new NumericMetricValue(schemaEntry, toDouble(value));
			case ASSESSMENT -> new AssessmentMetricValue(schemaEntry, (Assessment) value);
			case TIMESTAMP -> new TimestampMetricValue(schemaEntry, (Long) value);
			case COUNTER_SET -> new CounterSetMetricValue(schemaEntry, (CounterSet<String>) value);
			case STRING -> new StringMetricValue(schemaEntry, (String) value);
			case DATE_ONLY -> new DateOnlyMetricValue(schemaEntry, (Long) value);
		};
	}

	@Nullable
	private static Double toDouble(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof Double) {
			return (Double) value;
		} else if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		throw new AssertionError("Expected numeric value at this point but got " + value.getClass());
	}

	@Override
	public MetricDirectorySchemaEntry getSchemaEntry() {
		return schemaEntry;
	}

	/**
	 * Returns {@code null} if the metric has no value for the file/scope/node.
	 */
	@Override
	@Nullable
	public T getOrNull() {
		return value;
	}

	/** Returns the metric value or the default value for its {@link EMetricValueType} if absent. */
	@Override
	public T getOrDefault() {
		// The default is only supplied when asked for; the stored field stays null so that
		// isValuePresent stays false.
		return Objects.requireNonNullElseGet(value, this::getDefaultValue);
	}

	private T getDefaultValue() {
		return (T) getSchemaEntry().getValueType().getDefaultValue();
	}

	@Override
	public T getRawValue() {
		// Callers must check isValuePresent first; subclasses call this only from
		// getPresentValueAsDouble, which runs only when a value is present.
		CCSMAssert.isNotNull(value, "Raw value cannot be accessed for Null value");
		return value;
	}

	@Override
	public boolean isValuePresent() {
		return value != null;
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Double> getValueAsDoubleForRating(ETrafficLightColor color) {
		return getValueAsDouble(color);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Double> getValueAsDouble(ETrafficLightColor color) {
		// Absence is reported as empty, never as a default, so missing values are not rated as 0.
		if (!isValuePresent()) {
			return Optional.empty();
		}
		return Optional.of(getPresentValueAsDouble(color));
	}

	/**
	 * Computes the delta value between this metric value and the given
	 * one. Returns an empty {@link Optional} if client cannot compute delta
	 * <p>
	 * In particular that is true when the values have different
	 * {@link EMetricValueType}s.
	 */
	@Override
	public Optional<IMetricValue<T>> getDelta(MetricValueBase<?> baseValue) {
		// The type check makes the unchecked cast below hold for matching types.
		if (this.getValueType() != baseValue.getValueType()) {
			return Optional.empty();
		}

		// A null from computeDelta means that no delta can be computed.
		return Optional.ofNullable(computeDelta((MetricValueBase<T>) baseValue)); 
	}

	/**
	 * Returns a {@code null} result to indicate that we can not calculate a delta (see {@link #getDelta(MetricValueBase)}).
	 */
	@Nullable
	protected abstract MetricValueBase<T> computeDelta(MetricValueBase<T> baseValue);

	/**
	 * Calculates the {@link #value} double representation for the given color.
	 * @param color arg would be ignored for most of derived classes, it is required here for other ones: {@link AssessmentMetricValue}
	 * @throws UnsupportedOperationException In case the data at hand is not aggregated to a single double value.
	 */
	protected abstract double getPresentValueAsDouble(ETrafficLightColor color);

}
