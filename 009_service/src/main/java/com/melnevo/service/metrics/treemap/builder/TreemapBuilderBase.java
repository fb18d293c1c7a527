package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.MetricDirectoryIndexSynchronizerBase;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.index.testgap.treemap.TreeMapNodeBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Base class for treemap building. The base implementation iterates over all
 * metric entries of a given path and calls
 * {@link #createNode(MetricDirectoryEntry)} for each of them. */
public abstract class TreemapBuilderBase<T extends TreeMapNode> {
    /** Area value below which entries are ignored during tree map building. */
    private static final double NODE_SIZE_THRESHOLD = 1e-5;

    /** History access option */
    protected HistoryAccessOption historyAccessOption;

    /** Index of the attribute for sizing the areas */
    protected int areaMetricIndex;

    /** Retrieval strategy */
    protected IMetricRetrievalStrategy metricRetrievalStrategy;

    /**
     * Memoized so the schema is fetched at most once per builder, however many nodes ask for it.
     */
    protected final SupplierWithException<MetricDirectorySchema, StorageException> metricDirectorySchemaSupplier;

    /** Constructor. */
    protected TreemapBuilderBase(IMetricRetrievalStrategy metricRetrievalStrategy,
            HistoryAccessOption historyAccessOption, int areaMetricIndex) {
        this.metricRetrievalStrategy = metricRetrievalStrategy;
        this.areaMetricIndex = areaMetricIndex;
        this.historyAccessOption = historyAccessOption;
        this.metricDirectorySchemaSupplier =
                SupplierWithException.memoize(metricRetrievalStrategy::getMetricDirectorySchema);
    }

    /**
     * Builds a tree map from the metric files recorded at the given path.
     */
    public T buildTreeMap(UniformPath uniformPath) throws StorageException, TreeMapBuilderException {
		// The list must be mutable, because a default entry may be added to it and it is then
		// sorted in place.
		List<MetricDirectoryEntry> entries = filterEntries(getEntriesFor(uniformPath), uniformPath.toString());
        // An empty result still yields a treemap: one entry for the requested path with default
        // metric values.
        if (entries.isEmpty()) {
            entries.add(createMetricDirectoryEntryWithDefaultValue(uniformPath));
        }
		// Sorting has to come before node building, because each parent must already be in the
		// tree before its children are inserted.
		sortEntries(entries);
        afterEntryPreparation(entries);
		determineValueRange(entries);
        // The first entry after sorting becomes the root, and every other entry is placed relative
        // to it.
        T rootNode = buildTreeMapNodes(entries);
        if (rootNode == null) {
            throw new TreeMapBuilderException("No data available!");
        }
        // Area totals are recalculated once, after all children are in place.
        rootNode.recalculateAreaAggregates();
        return rootNode;
    }

    protected MetricDirectoryEntry createMetricDirectoryEntryWithDefaultValue(UniformPath uniformPath) throws StorageException {
        return MetricDirectoryIndexSynchronizerBase.createMetricDirectoryEntryWithDefaultValue(uniformPath.toString(),
                metricDirectorySchemaSupplier.get());
    }

    /** Sort entries so that the tree map's order is stable. */
    private static void sortEntries(List<MetricDirectoryEntry> entries) {
        Collections.sort(entries);
    }

    /** Hook called directly after entry pre-processing and filtering. */
    protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) throws StorageException {
    }

    protected abstract void determineValueRange(List<MetricDirectoryEntry> entries) throws TreeMapBuilderException;

    /** Returns metric directory entries for a given element path of the resource tree */
    protected List<MetricDirectoryEntry> getEntriesFor(UniformPath uniformPath)
            throws StorageException, TreeMapBuilderException {
        return getEntriesFor(uniformPath, historyAccessOption);
    }

    /** Returns metric directory entries for a given element path of the resource tree */
    protected List<MetricDirectoryEntry> getEntriesFor(UniformPath uniformPath, HistoryAccessOption historyAccessOption) throws StorageException {
        return metricRetrievalStrategy.getMetricDirectoryEntries(Collections.singletonList(uniformPath.toString()), historyAccessOption);
    }

    /**
     * Build the treemap nodes hierarchically
     */
    protected T buildTreeMapNodes(List<MetricDirectoryEntry> entries)
            throws StorageException, TreeMapBuilderException {
        T root = null;
        for (MetricDirectoryEntry entry : entries) {
            if (root == null) {
                root = createNode(entry);
                continue;
            }

            // The path is made relative to the root, so a lookup from the root follows only the
            // remaining segments.
            String relativePath = StringUtils.stripPrefix(entry.getUniformPath(), root.getUniformPath());
            insertEntryIntoTreeMap(entry, root, relativePath);
        }

        return root;
    }

    /** Create a node from a given metric entry. */
    protected abstract T createNode(MetricDirectoryEntry entry) throws StorageException, TreeMapBuilderException;

    /** Insert the given entry into the given tree map. The entry should only be inserted if the area metric exceeds the area threshold. */
    private void insertEntryIntoTreeMap(MetricDirectoryEntry entry, T rootNode, String localUniformPath)
            throws StorageException, TreeMapBuilderException {
        // Entries with an area below 1e-5, which includes a missing area read as 0.0, are left
        // out, and so are their descendants, because those can no longer find a parent.
        if (isMetricBelowThreshold(entry, areaMetricIndex)) {
            return;
        }
        T node = (T) getNodeByPath((TreeMapNodeBase) rootNode, localUniformPath);
        // An entry whose parent directory was never inserted is dropped without notice.
        if (node != null) {
            node.addChild((TreeMapNodeBase) createNode(entry));
        }
    }

    /** Filter down the entries before building the tree map. */
    protected List<MetricDirectoryEntry> filterEntries(List<MetricDirectoryEntry> entries, String rootPath) {
        return entries;
    }

    /** Check whether the given metric exceeds the threshold */
    private static boolean isMetricBelowThreshold(MetricDirectoryEntry entry, int metricIndex) {
        double area = ((Number) entry.getValueOrDefault(metricIndex, 0.0)).doubleValue();
        return area < NODE_SIZE_THRESHOLD;
    }

    /** Find a node in a tree map hierarchy for the given path. */
    private static <T extends TreeMapNodeBase<?>> T getNodeByPath(T rootNode, String localUniformPath) {
        // Walks every segment except the last, which names the entry itself, so the node found is
        // its parent; for "a/b/c.java" it follows "a", then "b".
        localUniformPath = StringUtils.stripPrefix(localUniformPath, UniformPathUtils.SEPARATOR);

        String[] path = UniformPathUtils.splitPath(localUniformPath);
        T node = rootNode;
        for (int i = 0; i < path.length - 1; ++i) {
            T childNode = (T) node.getChild(path[i]);
			if (childNode == null) {
                return null;
            }
            node = childNode;
        }

        return node;
    }
}
