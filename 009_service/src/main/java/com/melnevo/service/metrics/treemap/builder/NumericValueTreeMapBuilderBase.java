package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.testgap.treemap.TreeMapNode;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * <p>
 * TreeMap builder that consumes an arbitrary numeric value rather than a metric directory metric.
 * </p>
 * <p>
 * As the superclass assumes that the value index exists in the metric directory it requires the
 * assumption of a custom {@link MetricDirectoryEntry} that consists of the
 * one area metric and the injected value. See
 * {@link #createArtificialEntries(List)}
 * </p>
 */
public abstract class NumericValueTreeMapBuilderBase<T extends Number, Node extends TreeMapNode>
        extends MetricTreemapBuilderBase<Node> {

    /**
     * Used only to report entries that are missing or lack the area metric.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Index of the area metric in the artificial {@link MetricDirectoryEntry} created in
     * {@link #createArtificialEntries(List)}
     */
    private static final int ARTIFICIAL_AREA_METRIC_INDEX = 0;

    /**
     * Index of the metric containing the injected value in the artificial
     * {@link MetricDirectoryEntry} created in {@link #createArtificialEntries(List)}
     */
    private static final int ARTIFICIAL_VALUE_METRIC_INDEX = 1;

    /**
     * Index of the area metric in the real metric directory. The artificial entries copy it to
     * index 0.
     */
    protected final int originalAreaMetricIndex;

    /** Maps uniform paths to their calculated values */
    private Map<String, T> valuesByUniformPath;

    /**
     * Mirrors functionality of {@link TreemapBuilderBase} using custom min/max values for the value
     * range which will be used to compute the colors of the treemap nodes
     */
    protected NumericValueTreeMapBuilderBase(Pattern includePattern, Pattern excludePattern,
                                             HistoryAccessOption historyAccessOption, IMetricRetrievalStrategy metricRetrievalStrategy,
                                             int originalAreaMetricIndex, Object defaultForValueMetric, Color baseColor,
                                             double minValue,
                                             double maxValue, boolean enableColorBlindMode) {
        super(
                metricRetrievalStrategy,
                historyAccessOption,
                ARTIFICIAL_AREA_METRIC_INDEX,
                new MetricTreemapBuilderParameters(
                        includePattern,
                        excludePattern,
                        ARTIFICIAL_VALUE_METRIC_INDEX,
                        defaultForValueMetric,
                        baseColor,
                        minValue,
                        maxValue,
                        enableColorBlindMode
                )
        );
        this.originalAreaMetricIndex = originalAreaMetricIndex;
    }

    /**
     * Mirrors functionality of {@link TreemapBuilderBase} with no custom min/max values for the
     * value range which will be used to compute the colors of the treemap nodes
     */
    protected NumericValueTreeMapBuilderBase(Pattern includePattern, Pattern excludePattern,
                                             IMetricRetrievalStrategy metricRetrievalStrategy, HistoryAccessOption historyAccessOption,
                                             int areaMetricIndex, Object defaultForValueMetric, Color baseColor,
                                             boolean enableColorBlindMode) {
        this(
                includePattern,
                excludePattern,
                historyAccessOption,
                metricRetrievalStrategy,
                areaMetricIndex,
                defaultForValueMetric,
                baseColor,
                MetricTreemapBuilderParameters.DEFAULT_VALUE_LIMIT,
                MetricTreemapBuilderParameters.DEFAULT_VALUE_LIMIT,
                enableColorBlindMode
        );
    }

    @Override
    public Node buildTreeMap(UniformPath uniformPath) throws StorageException, TreeMapBuilderException {
        // Make sure that we also have the values before we build the tree map
        valuesByUniformPath = calculateValues(uniformPath.toString());
        return super.buildTreeMap(uniformPath);
    }

    /**
     * Calculates the values the tree map should contain
     *
     * @param uniformPath the path below which all values are to be calculated
     */
    protected abstract Map<String, T> calculateValues(String uniformPath) throws StorageException;

    @Override
    protected List<MetricDirectoryEntry> getEntriesFor(UniformPath uniformPath)
            throws StorageException, TreeMapBuilderException {
        List<MetricDirectoryEntry> entries = super.getEntriesFor(uniformPath);
        return createArtificialEntries(entries);
    }

    @Override
    protected MetricDirectoryEntry createMetricDirectoryEntryWithDefaultValue(UniformPath uniformPath)
            throws StorageException {
        return createArtificialEntries(List.of(super.createMetricDirectoryEntryWithDefaultValue(uniformPath))).get(0);
    }

    /**
     * Creates an artificial {@link MetricDirectoryEntry} for the superclass to interpret. This assumes a max of two
     * metrics in the entry:
     * One for the area, and one for the injected value used for the color
     * Index {@link #ARTIFICIAL_AREA_METRIC_INDEX} will return {@link #originalAreaMetricIndex} for every {@link UniformPath}
     * Index {@link #ARTIFICIAL_VALUE_METRIC_INDEX} will return the injected value
     *
     * @param entries the metric dir entries to copy
     */
    protected List<MetricDirectoryEntry> createArtificialEntries(List<MetricDirectoryEntry> entries) {
        ListMap<String, MetricDirectoryEntry> resultEntriesByParent = new ListMap<>();
        List<MetricDirectoryEntry> artificialEntries = new ArrayList<>();
        boolean problemsLogged = false;
        // Reverse order is meant to handle children before their parents, so a parent can take its
        // already built child entries. The list is reversed again at the end to restore ascending
        // order.
        for (MetricDirectoryEntry entry : CollectionUtils.asIterable(entries.stream().sorted(Comparator.reverseOrder()).iterator())) {
            // Entries that are null or lack the area metric are skipped. Only the first such entry
            // is logged, to avoid flooding the log.
            if (entry == null || entry.getValueWithoutNullAssert(originalAreaMetricIndex) == null) {
                if (!problemsLogged) {
                    logMissingOrIncompleteEntry(entry);
                    problemsLogged = true;
                }
            } else {
                List<MetricDirectoryEntry> childEntries = resultEntriesByParent.getCollection(entry.getUniformPath());
                if (childEntries == null) {
                    // A leaf, or a directory whose children were all skipped, gets no children.
                    childEntries = Collections.emptyList();
                }
                MetricDirectoryEntry resultEntry = createResultEntry(entry, childEntries, originalAreaMetricIndex,
                        valuesByUniformPath.get(entry.getUniformPath()));
                artificialEntries.add(resultEntry);
                // The empty path is the root and has no parent to register with.
                if (!entry.getUniformPath().isEmpty()) {
                    resultEntriesByParent.add(UniformPathUtils.getParentPath(entry.getUniformPath()), resultEntry);
                }
            }
        }
        return CollectionUtils.reverse(artificialEntries);
    }

    private void logMissingOrIncompleteEntry(MetricDirectoryEntry entry) {
        if (entry == null) {
            LOGGER.error("Encountered missing entry");
        } else {
            LOGGER.error("Encountered incomplete entry: " + entry);
        }
    }

    private MetricDirectoryEntry createResultEntry(MetricDirectoryEntry entry,
                                                   Collection<MetricDirectoryEntry> childEntries, int areaMetric, T value) {
        Object[] metrics = new Object[2];
        if (entry.hasChildren()) {
            // Directory area is the sum of the rebuilt children's areas, not the original
            // aggregate, so skipped children do not count.
            metrics[ARTIFICIAL_AREA_METRIC_INDEX] = getMetricValueSum(childEntries, ARTIFICIAL_AREA_METRIC_INDEX);
        } else {
            metrics[ARTIFICIAL_AREA_METRIC_INDEX] = entry.getValue(areaMetric);
        }

        if (value == null) {
            // A missing value becomes 0, which lowers the computed range minimum when it is at or
            // above 0.
            metrics[ARTIFICIAL_VALUE_METRIC_INDEX] = 0d;
        } else {
            metrics[ARTIFICIAL_VALUE_METRIC_INDEX] = value.doubleValue();
        }

        MetricDirectoryEntry aggregatedEntry = new MetricDirectoryEntry(entry.getUniformPath(), metrics);
        for (MetricDirectoryEntry childEntry : childEntries) {
            // Child entries are attached so that hasChildren and tree traversal work on the
            // artificial tree.
            aggregatedEntry.insertOrUpdateChild(childEntry);
        }
        return aggregatedEntry;
    }

    private static Double getMetricValueSum(Collection<MetricDirectoryEntry> entries, int metricIndex) {
        double result = 0;
        for (MetricDirectoryEntry child : entries) {
            result += child.getDoubleValue(metricIndex);
        }
        return result;
    }

}
