package com.melnevo.core.metrics.directory;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Directory entry holding metric values for a single uniform path.
 */
@IndexValueClass
public class MetricDirectoryEntry implements Serializable, Comparable<MetricDirectoryEntry> {

	private static final long serialVersionUID = 1;

	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	private static final String METRIC_VALUES_PROPERTY = "metricValues";

	/**
	 * The uniform path equals the key in the metrics directory index.
	 */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/**
	 * The metric values for every metric in the schema. The metric with the i-th entry in the schema has its value at
	 * the i-th position.
	 */
	@JsonProperty(METRIC_VALUES_PROPERTY)
	@JsonDeserialize(using = MetricArrayDeserializer.class)
	@Schema(implementation = MetricValues.class)
	private @Nullable Object[] metricValues;

	/**
	 * Metric values of the children of the entry; the i-th value corresponds to the metric value at the i-th schema
	 * entry.
	 */
	@JsonProperty("childMetrics")
	@JsonDeserialize(contentUsing = MetricArrayDeserializer.class)
	@Schema(implementation = ChildMetrics.class)
	private Map<String, Object[]> childMetrics = new HashMap<>();

	/**
	 * Constructor. Initializes the array for the metric values to the given size.
	 *
	 * @param uniformPath   The uniform path associated with this entry.
	 * @param schemaEntries The amount of defined metrics for the project. This equals the length of the metric value
	 *                      array.
	 */
	public MetricDirectoryEntry(String uniformPath, int schemaEntries) {
		this.uniformPath = uniformPath;
		this.metricValues = new Object[schemaEntries];
	}

	/**
	 * Constructor. Initializes the array for the metric values to the given size.
	 *
	 * @param uniformPath The uniform path associated with this entry.
	 * @param schema      The schema object of all metrics for the project, used to determine the necessary size of the
	 *                    arrays for containing the metric values.
	 */
	public MetricDirectoryEntry(String uniformPath, MetricDirectorySchema schema) {
		// The value array length is fixed by the schema size at creation; offsets beyond it throw
		// on access.
		this(uniformPath, schema.getAllEntries().size());
	}

	@JsonCreator
	public MetricDirectoryEntry(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
								@JsonProperty(METRIC_VALUES_PROPERTY) Object[] metricValues) {
		this.uniformPath = uniformPath;
		// The given array is kept as is, not copied, so changes by the caller show up here.
		this.metricValues = metricValues;
	}

	/**
	 * Return an unmodifiable view of the child metrics since the child metrics map should only be modified via {@link
	 * #insertOrUpdateChild(MetricDirectoryEntry)}.
	 */
	public UnmodifiableMap<String, Object[]> getChildMetricsMap() {
		// Only the map is wrapped; the value arrays inside can still be modified.
		return CollectionUtils.asUnmodifiable(childMetrics);
	}

	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Removes the child metrics with given uniform path from the list of children.
	 */
	public void removeChild(String uniformPath) {
		childMetrics.remove(uniformPath);
	}

	/**
	 * Insert or update the metric values of the passed entry into this entry's list of child metrics. The passed entry
	 * may already be contained. In this case, the values of the existing entry are overwritten.
	 */
	public void insertOrUpdateChild(MetricDirectoryEntry childMetricDirectoryEntry) {
		setChildMetrics(childMetricDirectoryEntry.getUniformPath(),
				childMetricDirectoryEntry.metricValues.clone());
	}

	/** Insert or update the metric values of the child with the given uniform path. */
	public void setChildMetrics(String uniformPath, Object[] value) {
		childMetrics.put(uniformPath, value);
	}

	/** Insert or update the metric values for the given child metrics. */
	public void setChildMetrics(Map<String, Object[]> childMetrics) {
		// Replaces the whole map with the caller's instance rather than merging into it.
		this.childMetrics = childMetrics;
	}

	/**
	 * Sets the metric value at the given offset.
	 *
	 * @param offset   The offset is the unique index of a metric value in the metric schema.
	 * @param newValue The metric value to set.
	 */
	public void setValue(int offset, Object newValue) {
		metricValues[offset] = newValue;
	}

	public boolean hasChildren() {
		return !childMetrics.isEmpty();
	}

	/**
	 * Appends the child values at the given offset to the target collection.
	 */
	public void appendChildValues(int offset, Collection<Object> target) {
		for (Object[] values : childMetrics.values()) {
			// Children with no value at this offset are skipped, so the target may hold fewer
			// items than there are children.
			if (values[offset] != null) {
				target.add(values[offset]);
			}
		}
	}

	/**
	 * Returns the value at the given offset. It is an error to call this method if value is not a valid metric value in
	 * the entry.
	 */
	public @NonNull Object getValue(int offset) {
		Object value = getValueWithoutNullAssert(offset);
		CCSMAssert.isNotNull(value, "Encountered null value for metric index " + offset + " at " + uniformPath);
		return value;
	}

	/**
	 * Returns the value for the metric with the given name, cast to the given type. Throws if the schema does not
	 * include the metric.
	 */
	public <T> T getValue(MetricDirectorySchema schema, String name, Class<T> valueType) {
		int valuePosition = schema.getValuePosition(name);
		// A negative position means the schema has no such metric.
		if (valuePosition < 0) {
			throw new IllegalArgumentException("Schema does not include metric for \"%s\"".formatted(name));
		}
		Object value = getValue(valuePosition);
		return castValueType(valueType, value);
	}

	/**
	 * Returns the value for the given name or null if no such metric entry exists.
	 */
	public <T> @Nullable T getValueWithoutNullAssert(MetricDirectorySchema schema, String name, Class<T> valueType) {
		int valuePosition = schema.getValuePosition(name);
		if (valuePosition < 0) {
			return null;
		}
		Object value = getValueWithoutNullAssert(valuePosition);
		if (value == null) {
			return null;
		}
		return castValueType(valueType, value);
	}

	private static <T> @NonNull T castValueType(Class<T> valueType, Object value) {
		CCSMAssert.isTrue(valueType.isInstance(value),
				() -> "Metric value (%s: %s) is not of expected type %s".formatted(value.getClass(), value, valueType));
		return valueType.cast(value);
	}

	/**
	 * Returns the value at the given offset cast to the given type, or <code>null</code> if no value is set.
	 */
	public <T> @Nullable T getValueWithoutNullAssert(int offset, Class<T> valueType) {
		Object value = metricValues[offset];
		if (value == null) {
			return null;
		}
		return castValueType(valueType, metricValues[offset]);
	}

	/**
	 * Returns the stored value at the given offset, possibly <code>null</code>. It is up to clients to check whether
	 * the value <code>null</code> is acceptable for this metric.
	 */
	public @Nullable Object getValueWithoutNullAssert(int offset) {
		return metricValues[offset];
	}

	/**
	 * Returns the stored value at the given offset or, if that is <code>null</code>, the given default value.
	 */
	public @Nullable Object getValueOrDefault(int offset, @Nullable Object defaultValue) {
		Object metricValue = metricValues[offset];
		if (metricValue != null) {
			return metricValue;
		}
		return defaultValue;
	}

	/**
	 * Returns an array of all metric values.
	 *
	 * @return The array containing the metric values.
	 */
	public Object[] getValues() {
		// Returns the internal array itself, so writes to it change this entry.
		return metricValues;
	}

	@Override
	public String toString() {
		return this.getUniformPath() + " (" + Arrays.toString(this.metricValues) + ")";
	}

	@Override
	public int compareTo(MetricDirectoryEntry other) {
		return uniformPath.compareTo(other.uniformPath);
	}

	/**
	 * Returns the value at the given offset converted to a double. The assertion must hold that the value is of type
	 * {@link Number}.
	 */
	public double getDoubleValue(int offset) {
		Object value = getValue(offset);
		CCSMAssert.isInstanceOf(value, Number.class);
		return ((Number) value).doubleValue();
	}

	/**
	 * Returns the value at the given offset converted to a double. The value must be of type {@link Number} OR
	 * <code>null</code>.
	 */
	public @Nullable Double getDoubleValueWithoutNullAssert(int offset) {
		Object value = getValueWithoutNullAssert(offset);
		if (value == null) {
			return null;
		}
		CCSMAssert.isInstanceOf(value, Number.class);
		return ((Number) value).doubleValue();
	}

	/**
	 * Returns whether any metric value is not set, i.e. null.
	 */
	public boolean isIncomplete() {
		for (Object value : metricValues) {
			// An entry with an empty value array counts as complete.
			if (value == null) {
				return true;
			}
		}
		return false;
	}

	public boolean isEntryForArchitectureFile() {
		return UniformPathUtils.isArchitectureFile(uniformPath);
	}

	public void setValues(Object[] newValues) {
		this.metricValues = newValues;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		MetricDirectoryEntry that = (MetricDirectoryEntry) o;
		// Arrays are compared by content, but the child map compares its arrays by identity, so
		// equal children held in separate arrays make entries unequal.
		return Objects.equals(uniformPath, that.uniformPath) && Arrays.equals(metricValues, that.metricValues) &&
				Objects.equals(childMetrics, that.childMetrics);
	}

	@Override
	public int hashCode() {
		int result = Objects.hash(uniformPath, childMetrics);
		// Array content is hashed separately because Objects.hash would use the array identity.
		result = 31 * result + Arrays.hashCode(metricValues);
		return result;
	}

	@Schema(oneOf = {Number.class, Assessment.class, String.class, CounterSet.class})
	public interface MetricValue {
	}

	@ArraySchema(schema = @Schema(implementation = MetricValue.class))
	public interface MetricValues extends List<MetricValue> {
	}

	private interface ChildMetrics extends Map<String, MetricValues> {
	}
}
