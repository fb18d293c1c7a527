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

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** An entry in the metric schema containing relevant metadata about a single metric. */
@IndexValueClass(containedInBackup = true)
public class MetricDirectorySchemaEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String NAME_PROPERTY = "name";
	private static final String DESCRIPTION_PROPERTY = "description";
	private static final String AGGREGATION_PROPERTY = "aggregation";
	private static final String PROPERTIES_PROPERTY = "properties";
	private static final String VALUE_TYPE_PROPERTY = "valueType";

	/** Name of the metric. */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** The metrics description. */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;

	/** Aggregation method to use. */
	@JsonProperty(AGGREGATION_PROPERTY)
	private final EAggregation aggregation;

	/** Properties of the metric. */
	@JsonProperty(PROPERTIES_PROPERTY)
	private final EnumSet<EMetricProperty> properties;

	/** Value type. */
	@JsonProperty(VALUE_TYPE_PROPERTY)
	private final EMetricValueType valueType;

	/** Dynamic metrics correspond to additional metrics that are computed based on a subject. Null if non-dynamic. */
	@JsonIgnore
	private final @Nullable IDynamicMetricComputation dynamicMetricComputation;

	/** Default constructor to be used by Jackson. */
	@JsonCreator
	public MetricDirectorySchemaEntry(@JsonProperty(NAME_PROPERTY) String name,
									  @JsonProperty(DESCRIPTION_PROPERTY) String description,
									  @JsonProperty(AGGREGATION_PROPERTY) EAggregation aggregation,
									  @JsonProperty(VALUE_TYPE_PROPERTY) EMetricValueType valueType,
									  @JsonProperty(PROPERTIES_PROPERTY) Set<EMetricProperty> properties) {
		// Schemas read from JSON never carry a dynamic computation, because that field is ignored
		// by Jackson.
		this(name, description, aggregation, valueType, properties, null);
	}

	/** Constructs a {@link MetricDirectorySchemaEntry} for a possibly dynamic metric. */
	public MetricDirectorySchemaEntry(String name, String description, EAggregation aggregation,
									  EMetricValueType valueType, Set<EMetricProperty> properties,
									  @Nullable IDynamicMetricComputation dynamicMetricComputation) {
		this.name = name;
		this.description = description;
		this.aggregation = aggregation;
		this.valueType = valueType;
		// The properties are copied into an EnumSet so that later changes to the caller's set do
		// not affect this entry.
		this.properties = EnumUtils.safeCopyOf(properties, EMetricProperty.class);
		this.dynamicMetricComputation = dynamicMetricComputation;
	}

	/** See {@link #name}. */
	public String getName() {
		return name;
	}

	/** See {@link #description}. */
	public String getDescription() {
		return description;
	}

	/** See {@link #aggregation}. */
	public EAggregation getAggregation() {
		// A null aggregation, for example from JSON lacking the field, is reported as NONE. The
		// stored field itself stays null.
		if (aggregation == null) {
			return EAggregation.NONE;
		}
		return aggregation;
	}

	/** See {@link EMetricProperty#HIDDEN}. */
	public boolean isHidden() {
		return hasProperty(EMetricProperty.HIDDEN);
	}

	/** See {@link #valueType}. */
	public EMetricValueType getValueType() {
		return valueType;
	}

	/** Returns true if this metric has the given {@link EMetricProperty} set. */
	public boolean hasProperty(EMetricProperty property) {
		return properties.contains(property);
	}

	/** See {@link #properties}. */
	public Set<EMetricProperty> getProperties() {
		// Returns a copy, so callers cannot change the properties of this entry.
		return EnumSet.copyOf(properties);
	}

	/**
	 * Returns the {@link IDynamicMetricComputation} for this metric if it is a dynamic metric or empty otherwise. See
	 * {@link #dynamicMetricComputation}.
	 */
	public Optional<IDynamicMetricComputation> getDynamicMetricComputation() {
		return Optional.ofNullable(dynamicMetricComputation);
	}

	/** See {@link Object#hashCode()}. */
	@Override
	public int hashCode() {
		// The dynamic computation is left out, consistent with equals. Two entries that differ
		// only in that computation are treated as equal.
		return Objects.hash(name, description, aggregation, valueType, properties);
	}

	/** See {@link Object#equals(Object)}. */
	@Override
	public boolean equals(Object obj) {
		// Compares the same fields that hashCode uses.
		if (obj instanceof MetricDirectorySchemaEntry) {
			MetricDirectorySchemaEntry other = (MetricDirectorySchemaEntry) obj;
			return Objects.equals(name, other.name) && Objects.equals(description, other.description)
					&& aggregation == other.aggregation && valueType == other.valueType
					&& Objects.equals(properties, other.properties);
		}
		return false;
	}

	/** See {@link Object#toString()}. */
	@Override
	public String toString() {
		// Used by MetricDirectorySchema#toString. It shows only the name and value type.
		return name + ":" + valueType;
	}

	/**
	 * A method for aggregating a list of values. The {@link #UNION} method is used for
	 * {@link org.solmerio.lib.commons.collections.CounterSet}s and combines the keys of all elements of the list together.
	 * The other methods aggregate the list of nullable {@link Number}s according to their name.
	 */
	@ExportToTypeScript
	@IndexValueClass(containedInBackup = true)
	public enum EAggregation {
		/** Sum up all values. */
		SUM,

		/** Use the minimum value. */
		MIN,

		/** Use the maximum value. */
		MAX,

		/** Create the union (with summed values). */
		UNION,

		/** Do not provide an aggregated value, no control over how aggregation is done. */
		NONE;
	}
}
