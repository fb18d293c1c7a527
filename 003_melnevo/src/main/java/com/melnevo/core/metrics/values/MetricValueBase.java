package com.melnevo.core.metrics.values;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A base class for implementing the {@link IMetricValue} interface.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
@JsonSubTypes({@JsonSubTypes.Type(NumericMetricValue.class), @JsonSubTypes.Type(TimestampMetricValue.class),
		@JsonSubTypes.Type(AssessmentMetricValue.class), @JsonSubTypes.Type(CounterSetMetricValue.class),})
@IndexValueClass(containedInBackup = true)
public abstract class MetricValueBase<T extends Serializable> implements IMetricValue<T>, Serializable {

	private static final long serialVersionUID = 1L;

	/** Property path to access the {@link #schemaEntry} for JSON serialization. */
	protected static final String SCHEMA_ENTRY_PROPERTY = "schemaEntry";

	/** Property path to access the {@link #value} for JSON serialization. */
	protected static final String VALUE_PROPERTY = "value";

	/** The schema entry this value belongs to. */
	@JsonProperty
	private final MetricDirectorySchemaEntry schemaEntry;

	/** The raw value or <code>null</code> if no value. */
	@JsonProperty
	private final @Nullable T value;

	/**
	 * Creates a new value for the given schema entry and value.
	 *
	 * @param value Must not be an {@link Optional}. To pass optional values, use
	 *              {@link #createWithOptional(MetricDirectorySchemaEntry, Optional)} instead.
	 */
	protected MetricValueBase(MetricDirectorySchemaEntry schemaEntry, @Nullable T value) {
		this.schemaEntry = schemaEntry;
		this.value = value;
	}

	/**
	 * Creates a {@link MetricValueBase} for the given metric schema entry and raw result. Unlike
	 * {@link #createWithOptional(MetricDirectorySchemaEntry, Optional)}, this method accepts null values for the
	 * result.
	 *
	 * @param rawResult Must not be an {@link Optional}. To pass optional raw values, use
	 *                  {@link #createWithOptional(MetricDirectorySchemaEntry, Optional)} instead.
	 */
	public static MetricValueBase<?> createWithRawValue(MetricDirectorySchemaEntry schemaEntry, Object rawResult) {
		// Rejected because wrapping an Optional again would make the switch cast the Optional
		// itself to the raw type.
		CCSMAssert.isFalse(rawResult instanceof Optional, "Use createWithOptional instead.");
		return createWithOptional(schemaEntry, Optional.ofNullable(rawResult));
	}

	/**
	 * Creates a {@link MetricValueBase} for the given metric schema entry and optional raw result.
	 */
	public static MetricValueBase<?> createWithOptional(MetricDirectorySchemaEntry schemaEntry,
			Optional<?> optRawResult) {
		CCSMAssert.isNotNull(schemaEntry);
		CCSMAssert.isNotNull(optRawResult);

		// An empty optional produces a value object that holds null, not a missing value object.
		Object rawResult = optRawResult.orElse(null);

		// The schema entry's declared type selects the class. A raw value of a different type
		// fails with ClassCastException, except numeric values, which accept any Number.
		return switch (schemaEntry.getValueType()) {
			case NUMERIC -> new NumericMetricValue(schemaEntry, toDouble(rawResult));
			case ASSESSMENT -> new AssessmentMetricValue(schemaEntry, (Assessment) rawResult);
			case TIMESTAMP -> new TimestampMetricValue(schemaEntry, (Long) rawResult);
			case COUNTER_SET -> new CounterSetMetricValue(schemaEntry, (CounterSet<String>) rawResult);
			case STRING -> new StringMetricValue(schemaEntry, (String) rawResult);
			case DATE_ONLY -> new DateOnlyMetricValue(schemaEntry, (Long) rawResult);
		};
	}

	private static Double toDouble(Object rawValue) {
		if (rawValue == null) {
			return null;
		}
		if (rawValue instanceof Double) {
			return (Double) rawValue;
		}
		if (rawValue instanceof Number) {
			return ((Number) rawValue).doubleValue();
		}
		// Reached for non-numeric input to a NUMERIC entry.
		throw new AssertionError("Expected numeric value at this point but got " + rawValue.getClass());
	}

	@Override
	public MetricDirectorySchemaEntry getSchemaEntry() {
		return schemaEntry;
	}

	@Override
	public @Nullable T getOrNull() {
		return value;
	}

	@Override
	public T getOrDefault() {
		// A null value falls back to the default of the schema entry's value type, which is the
		// value deltas are computed against.
		return Objects.requireNonNullElseGet(value, this::getDefaultValue);
	}

	private T getDefaultValue() {
		return (T) this.getSchemaEntry().getValueType().getDefaultValue();
	}

	@Override
	public T getRawValue() {
		CCSMAssert.isNotNull(value, "Raw value cannot be accessed for Null value");
		return value;
	}

	@Override
	public boolean isValuePresent() {
		return value != null;
	}

	@Override
	public Optional<Double> getValueAsDoubleForRating(ETrafficLightColor color) {
		return getValueAsDouble(color);
	}

	@Override
	public Optional<Double> getValueAsDouble(ETrafficLightColor color) {
		if (!isValuePresent()) {
			return Optional.empty();
		}
		return Optional.of(getPresentValueAsDouble(color));
	}

	@Override
	public Optional<IMetricValue<T>> getDelta(MetricValueBase<?> baseValue) {
		// Values of different types have no delta, so the cast below is only applied to values of
		// the same type.
		if (getValueType() != baseValue.getValueType()) {
			return Optional.empty();
		}
		// Subclasses may return null when no delta exists, for example for strings; that becomes
		// an empty Optional.
		return Optional.ofNullable(computeDelta((MetricValueBase<T>) baseValue));
	}

	/**
	 * @return a value with the computed delta if possible and otherwise returns null.
	 */
	protected abstract @Nullable MetricValueBase<T> computeDelta(MetricValueBase<T> baseValue);

	/**
	 * @return a double value from the raw value only for the given threshold color.
	 */
	protected abstract double getPresentValueAsDouble(ETrafficLightColor color);
}
