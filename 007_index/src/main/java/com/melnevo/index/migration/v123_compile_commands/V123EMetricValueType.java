package com.melnevo.index.migration.v123_compile_commands;

import static com.melnevo.index.migration.v123_compile_commands.V123MetricDirectorySchemaEntry.V123EAggregation.MAX;
import static com.melnevo.index.migration.v123_compile_commands.V123MetricDirectorySchemaEntry.V123EAggregation.MIN;
import static com.melnevo.index.migration.v123_compile_commands.V123MetricDirectorySchemaEntry.V123EAggregation.NONE;
import static com.melnevo.index.migration.v123_compile_commands.V123MetricDirectorySchemaEntry.V123EAggregation.SUM;
import static com.melnevo.index.migration.v123_compile_commands.V123MetricDirectorySchemaEntry.V123EAggregation.UNION;

import com.melnevo.index.migration.v123_compile_commands.V123MetricDirectorySchemaEntry.V123EAggregation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Different types that can be used for metric values.
 * <p>
 * Note that these types must be {@link Serializable}, as they are stored in the index.
 *
 * @category entity
 */
public enum V123EMetricValueType {

	/** Numeric values (default type). */
	NUMERIC(0.0, Double.class, MIN, MAX, SUM),

	/** Timestamp values since epoch in milliseconds. */
	TIMESTAMP(0L, Long.class, MIN, MAX),

	/** Assessment values. */
	ASSESSMENT(new Assessment(), Assessment.class, SUM),

	/** Counter sets. */
	COUNTER_SET(new CounterSet<Object>(), CounterSet.class, UNION),

	/** String values. */
	STRING("", String.class, UNION);

	/** {@link Serializable} class of metric values. */
	private Class<? extends Serializable> valueClass;

	/**
	 * The aggregation methods that can be used for this metric. Note that NONE is always supported and ensured by the
	 * constructor.
	 */
	private Set<V123MetricDirectorySchemaEntry.V123EAggregation> supportedAggregations = EnumSet.noneOf(V123EAggregation.class);

	/** The default value of this type. */
	private final Object defaultValue;

	/** Constructor. */
	V123EMetricValueType(Object defaultValue, Class<? extends Serializable> valueClass,
                         V123EAggregation... supportedAggregations) {
        // The default value must be an instance of the value class, for example 0L for the Long
        // class of TIMESTAMP.
        this.defaultValue = defaultValue;
        this.valueClass = valueClass;
		// Duplicates in the arguments collapse, because the target is an EnumSet.
		this.supportedAggregations.addAll(Arrays.asList(supportedAggregations));

		// we ensure that NONE is supported
        this.supportedAggregations.add(NONE);
    }

    /** Returns the {@link #valueClass}. */
    public Class<? extends Serializable> getValueClass() {
        return valueClass;
    }

}
