/*
 * Wraps a String metric value that supports neither a delta nor a double form. getDelta between
 * two strings yields an empty Optional, and asking for a double of a present value throws.
 */
package com.melnevo.core.metrics.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Value of a metric with {@link EMetricValueType#STRING}.
 */
@IndexValueClass(containedInBackup = true)
public class StringMetricValue extends MetricValueBase<String> {
    private static final long serialVersionUID = 1L;

    @JsonCreator
    public StringMetricValue(@JsonProperty(SCHEMA_ENTRY_PROPERTY) MetricDirectorySchemaEntry schemaEntry,
                             @JsonProperty(VALUE_PROPERTY) String value) {
        super(schemaEntry, value);
    }

    @Override
    protected @Nullable MetricValueBase<String> computeDelta(MetricValueBase<String> baseValue) {
        // Returning null makes the inherited getDelta return Optional.empty() even though both
        // values have the STRING type.
        return null;
    }

    @Override
    protected double getPresentValueAsDouble(ETrafficLightColor color) {
        // The inherited getValueAsDouble and getValueAsDoubleForRating reach this only when a
        // value is present, so rating an absent string returns empty rather than throwing.
        throw new UnsupportedOperationException("String metrics cannot be aggregated to a single double value.");
    }

    @Override
    public EMetricValueType getValueType() {
        return EMetricValueType.STRING;
    }
}
