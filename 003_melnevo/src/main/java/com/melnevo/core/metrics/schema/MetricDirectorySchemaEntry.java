package com.melnevo.core.metrics.schema;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.IDynamicMetricComputation;
import com.melnevo.core.metrics.values.EMetricValueType;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Describes a single metric column in the metric schema.
 */
@IndexValueClass(containedInBackup = true)
public class MetricDirectorySchemaEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The metric identifier. */
	@JsonProperty
	private final String name;

	/** Textual description. */
	@JsonProperty
	private final String description;

	/** Aggregation method for parent metrics. */
	@JsonProperty
	private final EAggregation aggregation;

	/** Describes the different metric properties like negative or hidden */
	@JsonProperty
	private final EnumSet<EMetricProperty> properties;

	/** The type of the metric value. */
	@JsonProperty
	private final EMetricValueType valueType;

	/**
	 * Additional information on how the metric shall be dynamically computed. Is not serialized to JSON.
	 */
	@JsonIgnore
	@Nullable
	private final IDynamicMetricComputation dynamicMetricComputation;

	/**
	 * Constructor only for de-serialization.
	 */
	@JsonCreator
	public MetricDirectorySchemaEntry(@JsonProperty String name, @JsonProperty String description,
			@JsonProperty EAggregation aggregation, @JsonProperty EMetricValueType valueType,
			@JsonProperty Set<EMetricProperty> properties) {
		// Deserialized entries never carry a dynamic computation, because that field is not part
		// of the JSON.
		this(name, description, aggregation, valueType, properties, null);
	}

	/**
	 * Constructor with additional {@code dynamicMetricComputation} argument.
	 */
	@SuppressWarnings("PMD.NullAssignment")
	public MetricDirectorySchemaEntry(String name, String description, EAggregation aggregation,
			EMetricValueType valueType, Set<EMetricProperty> properties,
			@Nullable IDynamicMetricComputation dynamicMetricComputation) {
		this.name = name;
		this.description = description;
		this.aggregation = aggregation;
		this.valueType = valueType;
		// Copies into an EnumSet, so later changes to the caller's set do not affect this entry.
		this.properties = EnumUtils.safeCopyOf(properties, EMetricProperty.class);
		this.dynamicMetricComputation = dynamicMetricComputation;
	}

	/** Returns the name of this metric. */
	public String getName() {
		return name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the aggregation. */
	public EAggregation getAggregation() {
		// A null aggregation, for example from JSON without that field, is reported as NONE.
		if (aggregation == null) {
			return EAggregation.NONE;
		}
		return aggregation;
	}

	/** Returns true, when the metric is marked as hidden */
	public boolean isHidden() {
		return hasProperty(EMetricProperty.HIDDEN);
	}

	/** Returns the type of this metric. */
	public EMetricValueType getValueType() {
		return valueType;
	}

	/** Returns whether this metric entry has the specified property. */
	public boolean hasProperty(EMetricProperty property) {
		return properties.contains(property);
	}

	/** Returns all properties of this entry */
	public Set<EMetricProperty> getProperties() {
		// Returns a copy, so callers cannot change the properties of this entry.
		return EnumSet.copyOf(properties);
	}

	/**
	 * Additional information on how this metric is dynamically computed. Returns {@link Optional#empty()} if none is
	 * set.
	 */
	public Optional<IDynamicMetricComputation> getDynamicMetricComputation() {
		return Optional.ofNullable(dynamicMetricComputation);
	}

	@Override
	public int hashCode() {
		// dynamicMetricComputation is left out here and in equals, so entries that differ only in
		// that field are equal.
		return Objects.hash(name, description, aggregation, valueType, properties);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MetricDirectorySchemaEntry other) {
			return Objects.equals(name, other.name) && Objects.equals(description, other.description)
					&& aggregation == other.aggregation && valueType == other.valueType
					&& Objects.equals(properties, other.properties);
		}
		return false;
	}

	@Override
	public String toString() {
		return name + ":" + valueType;
	}

	/**
	 * Describes how directory-level metrics will be aggregated from their children.
	 */
	@ExportToTypeScript
	@IndexValueClass(containedInBackup = true)
	public enum EAggregation {

		/** Sum over all values. */
		SUM,

		/** Minimum of all values. */
		MIN,

		/** Maximum of all values. */
		MAX,

		/** Aggregated by union operation. */
		UNION,

		/** Not aggregated. */
		NONE;
	}
}
