/*
 * Turns metric directory entries from a start and an end revision into per-path deltas and related
 * values. computeDeltasByUniformPath reads both sides into path-to-double maps via
 * getDoubleValuesByPath. It merges them through a DeltaComputation that fills a missing side with
 * the schema default and may drop deleted or unchanged entries. It then optionally marks every
 * delta unchanged at end for an incomplete baseline and hands the map to the binary-size
 * refactoring heuristics before returning it read-only. The remaining helpers cast raw values,
 * look up defaults, compare with a tolerance, pick a trend color and collect leaf paths.
 */
package com.melnevo.service.merge_request.metrics;

import com.google.common.base.Preconditions;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.index.findings.calculation.NonCodeBinarySizeElementFindingsRetriever;
import com.melnevo.index.metrics.assessment.context.PartitionUpdateType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.jetbrains.annotations.Contract;

/** A collection of methods for processing entries of Melnevo's metric directory. */
class MergeRequestSingleMetricDetailsUtils {

    private MergeRequestSingleMetricDetailsUtils() {

    }

    /**
     * Computes the changes between the entries from the metric directory at two different points in time. Some edge
     * cases handled by this method are: Entry is only found in the start revision, only found in the end revision or the
     * start revision differs from the end revision.
     *
     * @param metricSchemaIndex Index in the schema of the metric for which the delta is computed.
     */
    public static UnmodifiableMap<String, DeltaEntry> computeDeltasByUniformPath(
            List<MetricDirectoryEntry> startEntries, List<MetricDirectoryEntry> endEntries,
            Map<String, NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent> startPathToContent,
            Map<String, NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent> endPathToContent,
            int metricSchemaIndex, MetricDirectorySchema schema, boolean hideRefactoredEntries,
            boolean filterUnchangedEntries, boolean keepDeletedEntries, PartitionUpdateType partitionUpdateType)
            throws IllegalArgumentException {
        DeltaComputation deltaComputation =
                new DeltaComputation(schema, metricSchemaIndex, keepDeletedEntries, filterUnchangedEntries);

        // computeDelta receives a path's start and end values, either of which may be null, and
        // returns null for entries that are to be filtered.
        Map<String, DeltaEntry> deltasByUniformPath = CollectionUtils.merge(
                getDoubleValuesByPath(startEntries, metricSchemaIndex),
                getDoubleValuesByPath(endEntries, metricSchemaIndex),
                deltaComputation::computeDelta
        );

        // Every entry, not only changed ones, is replaced via unchangedAtEnd; the copy is filled
        // while the original is iterated and then takes its place.
        if (partitionUpdateType == PartitionUpdateType.BASELINE_INCOMPLETE) {
            Map<String, DeltaEntry> correctedMap = new HashMap<>(deltasByUniformPath);
            for (Map.Entry<String, DeltaEntry> entry : deltasByUniformPath.entrySet()) {
                correctedMap.put(entry.getKey(), entry.getValue().unchangedAtEnd());
            }
            deltasByUniformPath = correctedMap;
        }

        // Runs after the baseline correction and edits the map in place, so the zero deltas it
        // writes for matched added paths do not pass through unchangedAtEnd.
        if (hideRefactoredEntries) {
            MergeRequestSingleMetricDetailsBinarySizeUtils.transformDeltasForRefactorings(
                    deltasByUniformPath, startEntries, endEntries, startPathToContent, endPathToContent,
                    metricSchemaIndex, filterUnchangedEntries);
        }

        // Wrapped read-only only after all in-place edits above are done.
        return CollectionUtils.asUnmodifiable(deltasByUniformPath);
    }

    /**
     * Casts the value stored within this entry to a number. If the value cannot be interpreted as a number, the caller
     * is notified with an {@link IllegalArgumentException}.
     */
    @Contract("null -> null; !null -> !null")
    public static @Nullable Double castToDouble(@Nullable Object value) throws IllegalArgumentException {
        // Example: Integer 5 gives 5.0, while a String value throws IllegalArgumentException with
        // the ClassCastException as its cause.
        if (value == null) {
            return null;
        }

        try {
            return ((Number) value).doubleValue();
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(
                    "Single metric details are currently only supported for scalar metrics.", e);
        }
    }

    /**
     * Entries whose value at metricIndex is null get no key, so such paths look absent on that
     * side; if a path repeats, the later entry wins.
     */
    static Map<String, @NonNull Double> getDoubleValuesByPath(List<MetricDirectoryEntry> entries, int metricIndex)
            throws IllegalArgumentException {
        Map<String, @NonNull Double> values = new HashMap<>();
        for (MetricDirectoryEntry entry : entries) {
            Double value = getAsNullableDouble(entry, metricIndex);
            if (value != null) {
                values.put(entry.getUniformPath(), value);
            }
        }
        return values;
    }

    /**
     * Passes the schema default to getValueOrDefault as the fallback; a null left after casting
     * fails with IllegalArgumentException naming the index and path.
     */
    public static @NonNull Double getAsDouble(MetricDirectoryEntry entry, int metricIndex,
                                              MetricDirectorySchema schema) throws IllegalArgumentException {
        @Nullable Double value =
                castToDouble(entry.getValueOrDefault(metricIndex, getDefaultValue(schema, metricIndex)));
        Preconditions.checkArgument(value != null, "Value at index '%s' was null for entry '%s'.", metricIndex,
                entry.getUniformPath());
        return value;
    }

    /**
     * Unlike getAsDouble, no default is applied, so a null value passes through.
     */
    private static @Nullable Double getAsNullableDouble(MetricDirectoryEntry entry, int metricIndex)
            throws IllegalArgumentException {
        return castToDouble(entry.getValueWithoutNullAssert(metricIndex));
    }

    /**
     * A tolerance of 1e-10 absorbs floating-point noise: 0.1 + 0.2 - 0.3 is about 5.6e-17 and
     * counts as zero.
     */
    public static boolean isZero(double value) {
        return Math.abs(value) < 1.0e-10;
    }

    public static double getDefaultValue(MetricDirectorySchema schema, int metricIndex)
            throws IllegalArgumentException {
        // The cast turns a non-numeric default into IllegalArgumentException; a null default trips
        // the assertion before unboxing.
        Double defaultValue = castToDouble(schema.getEntry(metricIndex).getValueType().getDefaultValue());
        CCSMAssert.isFalse(defaultValue == null, "Default value should not be null.");
        return defaultValue;
    }

    /**
     * Compares the delta with exact zero, not isZero. With LOW_IS_BAD a drop is NEGATIVE and a
     * rise POSITIVE; otherwise the reverse, e.g. delta -3 gives POSITIVE. A delta of exactly 0
     * gives null.
     */
    public static @Nullable EMetricTrendColor determineTrendColor(DeltaEntry deltaEntry,
                                                                  MetricDirectorySchema schema, int metricIndex) {
        boolean lowIsBad = schema.getEntry(metricIndex).getProperties().contains(EMetricProperty.LOW_IS_BAD);
        double delta = deltaEntry.delta();
        if (lowIsBad) {
            if (delta < 0) {
                return EMetricTrendColor.NEGATIVE;
            } else if (delta > 0) {
                return EMetricTrendColor.POSITIVE;
            }
        } else {
            if (delta < 0) {
                return EMetricTrendColor.POSITIVE;
            } else if (delta > 0) {
                return EMetricTrendColor.NEGATIVE;
            }
        }
        // no change -> no trend color
        return null;
    }

    /** Returns the union of the paths of all entities that have no children. */
    public static Set<String> getLeafPaths(List<MetricDirectoryEntry> startEntries,
                                           List<MetricDirectoryEntry> endEntries) {
        // Collects into a set, so a leaf present in both revisions appears once.
        Set<String> uniformPaths = new HashSet<>();
        startEntries.stream().filter(Predicate.not(MetricDirectoryEntry::hasChildren))
                .map(MetricDirectoryEntry::getUniformPath).forEach(uniformPaths::add);
        endEntries.stream().filter(Predicate.not(MetricDirectoryEntry::hasChildren))
                .map(MetricDirectoryEntry::getUniformPath).forEach(uniformPaths::add);
        return uniformPaths;
    }

    /**
     * Holds the schema default, read once in the constructor, and the two filter flags used by
     * every computeDelta call of one merge.
     */
    private static class DeltaComputation {

        private final double defaultValue;
        private final boolean keepDeletedEntries;
        private final boolean filterUnchangedEntries;

        private DeltaComputation(MetricDirectorySchema schema, int metricIndex, boolean keepDeletedEntries,
                                 boolean filterUnchangedEntries) {
            defaultValue = getDefaultValue(schema, metricIndex);
            this.keepDeletedEntries = keepDeletedEntries;
            this.filterUnchangedEntries = filterUnchangedEntries;
        }

        /**
         * Computes the difference and change type of a value pair. Returns <code>null</code> if the entry should be
         * filtered.
         */
        private DeltaEntry computeDelta(@Nullable Double startValue, @Nullable Double endValue) {
            // A path must exist on at least one side.
            CCSMAssert.isTrue(startValue != null || endValue != null,
                    "Expected %s or %s to be not null.".formatted("startValue", "endValue"));
            // A missing side counts as the default: start null, end 7 and default 0 give diff 7,
            // with 0.0 stored as the start value.
            double endValueOrDefault = Objects.requireNonNullElse(endValue, defaultValue);
            double startValueOrDefault = Objects.requireNonNullElse(startValue, defaultValue);
            double diff = endValueOrDefault - startValueOrDefault;

            // The change type gets the raw, possibly null values, so it can tell a missing side
            // from one that equals the default.
            EChangeType change = EChangeType.determineChangeType(startValue, endValue, diff);

            // Returning null drops the path from the merged result.
            if (!keepDeletedEntries && change == EChangeType.DELETE) {
                return null;
            }

            if (filterUnchangedEntries && change == EChangeType.UNCHANGED) {
                return null;
            }

            return new DeltaEntry(diff, startValueOrDefault, endValueOrDefault, change);
        }

    }

}
