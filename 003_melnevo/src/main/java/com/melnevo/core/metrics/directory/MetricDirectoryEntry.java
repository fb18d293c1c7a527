package com.melnevo.core.metrics.directory;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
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

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.Contract;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * Object representing a node in the metric directory, for which we have a file associated in the file system.
 */
@IndexValueClass
public class MetricDirectoryEntry implements Serializable, Comparable<MetricDirectoryEntry> {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the underlying file. */
	@JsonProperty
	private final String uniformPath;

	/**
	 * The metric values associated with this node.
	 * <p>
	 * We used dto-serialization in the ValueDeserializer to de-serialize the metricValues into their respect types: The
	 * MetricValues classes follows "Validate what you accept" and tells the javascript client the structure we pass.<br>
	 * Building on this, we add an ArraySchema annotation to the type, so that the javascript client does not treat the
	 * metricValues as an objects with numeric string keys, but rather as an array of elements.
	 */
	@JsonProperty
	@JsonDeserialize(using = MetricArrayDeserializer.class)
	@Schema(implementation = MetricValues.class)
	@Nullable
	private Object[] metricValues;

	/**
	 * For each applicable child file from the directory, a mapping from its uniform path to the metric values (if
	 * available, the mapping refers to an empty metric value array otherwise).
	 * <p>
	 * We used dto-serialization in the ValueDeserializer to de-serialize the elements of the metricValues into their
	 * respective types: The ChildMetrics class follows "Validate what you accept" and tells the javascript client the
	 * structure we pass.
	 */
	@JsonProperty
	@JsonDeserialize(contentUsing = MetricArrayDeserializer.class)
	@Schema(implementation = ChildMetrics.class)
	private Map<String, Object[]> childMetrics = new HashMap<>();

	/** Creates a new metric node, initializing all metric values to null. */
	public MetricDirectoryEntry(String uniformPath, int size) {
		this.uniformPath = uniformPath;
		this.metricValues = new Object[size];
	}

	/** Creates a new metric node, initializing all metric values to null. */
	public MetricDirectoryEntry(String uniformPath, MetricDirectorySchema schema) {
		this(uniformPath, schema.getAllEntries().size());
	}

	/**
	 * Constructor for de-serialization. We allow assigning a final field in an @JsonCreator constructor.
	 */
	@JsonCreator
	@SuppressWarnings("PMD.ConstructorCallsOverridableMethod")
	public MetricDirectoryEntry(@JsonProperty String uniformPath, @JsonProperty Object[] metricValues) {
		this.uniformPath = uniformPath;
		this.metricValues = metricValues;
	}

	/** Returns an unmodifiable view on a copy of the child metrics. */
	public UnmodifiableMap<String, Object[]> getChildMetricsMap() {
		return CollectionUtils.asUnmodifiable(childMetrics);
	}

	/** Returns the unique, root-relative path this node references */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Removes a child from the node */
	public void removeChild(String uniformPath) {
		childMetrics.remove(uniformPath);
	}

	/** Ensures that the given node exists on this node as a child. */
	public void insertOrUpdateChild(MetricDirectoryEntry entry) {
		// Cloning keeps later setValue calls on the child entry from changing the copy stored
		// here; a null metricValues throws here.
		setChildMetrics(entry.getUniformPath(), entry.metricValues.clone());
	}

	/** Sets the metric values for a child file. */
	public void setChildMetrics(String uniformPath, Object[] values) {
		// Replaces any earlier values for the same path, so repeated inserts of one child never
		// create duplicates.
		childMetrics.put(uniformPath, values);
	}

	/** Sets the child metrics map for this node. */
	public void setChildMetrics(Map<String, Object[]> childMetrics) {
		// Stores the given map itself, not a copy, so later changes to it by the caller show up in
		// this entry.
		this.childMetrics = childMetrics;
	}

	/** Set value of metric with given offset to given value */
	public void setValue(int offset, Object newValue) {
		// The offset must be within the array sized from the schema, or an
		// ArrayIndexOutOfBoundsException is thrown.
		metricValues[offset] = newValue;
	}

	/** Returns true, if this node has children */
	public boolean hasChildren() {
		return !childMetrics.isEmpty();
	}

	/**
	 * Appends all non-null values of the respective metric from children (as key-value pairs) to the given collection.
	 * This method is usually used for aggregation (e.g. poly-metrics)
	 */
	public void appendChildValues(int offset, Collection<Object> target) {
		// Every child array must be at least offset + 1 long; a child mapped to an empty array
		// throws here.
		for (var values : childMetrics.values()) {
			if (values[offset] != null) {
				target.add(values[offset]);
			}
		}
	}

	/**
	 * Returns the value of the metric with the given offset. If the value is null, an assertion fails. This method
	 * should be used by metrics that assume <em>all</em> file-level entries for the metric to be set, which implement
	 * {@link com.melnevo.core.metrics.IProjectMetric} or network-based aggregators, where the index has been made
	 * iterator-safe.
	 */
	@NonNull
	public Object getValue(int offset) {
		@Nullable Object value = getValueWithoutNullAssert(offset);
		// The message names both the offset and the path, so a missing value can be traced to one
		// file and one metric.
		CCSMAssert.isNotNull(value, "Encountered null value for metric index " + offset + " at " + uniformPath);
		return value;
	}

	/**
	 * Returns the value of the metric with the given name. If the value is null, an assertion fails. This method
	 * should be used by metrics that assume <em>all</em> file-level entries for the metric to be set, which implement
	 * {@link com.melnevo.core.metrics.IProjectMetric} or network-based aggregators, where the index has been made
	 * iterator-safe.
	 */
	public <T> T getValue(MetricDirectorySchema schema, String name, Class<T> valueType) {
		int valuePosition = schema.getValuePosition(name);
		// Unlike the null-tolerant variant, a metric absent from the schema is an error here, not
		// a null result.
		if (valuePosition < 0) {
			throw new IllegalArgumentException("Schema does not include metric for \"%s\"".formatted(name));
		}
		Object value = getValue(valuePosition);
		return castValueType(valueType, value);
	}

	/**
	 * Returns the value of the metric with the given name. If the value is null, null is returned. This method should
	 * be used by metrics that can handle missing values.
	 */
	public <T> @Nullable T getValueWithoutNullAssert(MetricDirectorySchema schema, String name, Class<T> valueType) {
		int valuePosition = schema.getValuePosition(name);
		// A metric missing from the schema is treated like a missing value, so callers see null
		// for both cases.
		if (valuePosition < 0) {
			return null;
		}
		@Nullable Object value = getValueWithoutNullAssert(valuePosition);
		if (value == null) {
			return null;
		}
		return castValueType(valueType, value);
	}

	private static <T> @NonNull T castValueType(Class<T> valueType, Object value) {
		// The message is built lazily, so the formatting cost is paid only when the type check
		// fails.
		CCSMAssert.isTrue(valueType.isInstance(value),
				() -> "Metric value (%s: %s) is not of expected type %s".formatted(value.getClass(), value,
						valueType));
		return valueType.cast(value);
	}

	/**
	 * Returns the value of the metric with the given offset. If the value is null, null is returned. This method
	 * should be used by metrics that can handle missing values.
	 */
	public <T> @Nullable T getValueWithoutNullAssert(int offset, Class<T> valueType) {
		Object value = metricValues[offset];
		if (value == null) {
			return null;
		}
		// A value that is present but of the wrong type fails the assertion instead of returning
		// null.
		return castValueType(valueType, metricValues[offset]);
	}

	/**
	 * Returns the value of the metric with the given offset. If the value is null, null is returned. This method should
	 * be used by metrics that can handle missing values.
	 */
	@Nullable
	public Object getValueWithoutNullAssert(int offset) {
		return metricValues[offset];
	}

	/** Returns the current value or a default if null. */
	@Contract("_,!null -> !null")
	@Nullable
	public Object getValueOrDefault(int offset, @Nullable Object defaultValue) {
		@Nullable Object metricValue = metricValues[offset];
		if (metricValue != null) {
			return metricValue;
		}
		return defaultValue;
	}

	/** Returns the metric values of this node. */
	public Object[] getValues() {
		// Returns the live array, so writes by the caller change this entry directly.
		return metricValues;
	}

	@Override
	public String toString() {
		return getUniformPath() + " (" + Arrays.toString(metricValues) + ")";
	}

	@Override
	public int compareTo(MetricDirectoryEntry other) {
		// Orders entries by uniform path only, so two entries with equal paths but different
		// values compare as 0 while equals is false.
		return uniformPath.compareTo(other.uniformPath);
	}

	/**
	 * Returns the current value given by the offset, asserting non-nullness. The value is then converted to a double
	 * value, if it is an instance of {@link Number}. Otherwise, an assertion fails.
	 */
	public double getDoubleValue(int offset) {
		Object value = this.getValue(offset);
		CCSMAssert.isInstanceOf(value, Number.class);
		return ((Number) value).doubleValue();
	}

	/**
	 * Returns the current value given by the offset, without asserting non-nullness. The value is then converted to a
	 * double value, if it is an instance of {@link Number}. Otherwise, an assertion fails.
	 */
	@Nullable
	public Double getDoubleValueWithoutNullAssert(int offset) {
		@Nullable Object value = this.getValueWithoutNullAssert(offset);
		if (value == null) {
			return null;
		}
		CCSMAssert.isInstanceOf(value, Number.class);
		return ((Number) value).doubleValue();
	}

	/** Returns whether the metric array contains a null value. */
	public boolean isIncomplete() {
		for (Object value : metricValues) {
			if (value == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns {@code true} if this entry is for an artificial architecture file. Such entries can be skipped in metric
	 * computation (or file-based computation) usually.
	 */
	public boolean isEntryForArchitectureFile() {
		return UniformPathUtils.isArchitectureFile(uniformPath);
	}

	/**
	 * Sets all values simultaneously. Used for updating an existing instance.
	 */
	public void setValues(Object[] newValues) {
		metricValues = newValues;
	}

	@Override
	@SuppressWarnings({"PMD.UselessOverridingMethod", "PMD.OverrideBothEqualsAndHashcode"})
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		MetricDirectoryEntry that = (MetricDirectoryEntry) o;
		// Arrays.equals compares metric values element by element; childMetrics values are arrays,
		// which Map equality compares by identity.
		return Objects.equals(uniformPath, that.uniformPath) && Arrays.equals(metricValues, that.metricValues)
				&& Objects.equals(childMetrics, that.childMetrics);
	}

	@Override
	public int hashCode() {
		int result = Objects.hash(uniformPath, childMetrics);
		// Arrays.hashCode keeps the hash consistent with the element-wise array comparison in
		// equals.
		result = 31 * result + Arrays.hashCode(metricValues);
		return result;
	}

	/**
	 * Lists the value kinds the JSON deserializer recognizes, for the generated API schema.
	 */
	@Schema(oneOf = {Number.class, Assessment.class, String.class, CounterSet.class})
	public interface MetricValue {}

	/**
	 * Makes clients treat metricValues as a list rather than an object with numeric keys.
	 */
	@ArraySchema(schema = @Schema(implementation = MetricValue.class))
	public interface MetricValues extends List<MetricValue> {

	}

	/**
	 * Describes childMetrics as a map from child path to a metric value list, for the API schema
	 * only.
	 */
	private interface ChildMetrics extends Map<String, MetricValues> {

	}

}
