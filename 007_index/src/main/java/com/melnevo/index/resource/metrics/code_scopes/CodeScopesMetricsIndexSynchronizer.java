/*
 * Mirrors entries of the metrics index into the code-scopes-metrics index, keyed by code-scope
 * path. execute reads the added or changed keys and the deleted keys of the metrics delta, and
 * collects the metric partitions from the schema once. It then writes the current values for added
 * or changed paths under the code scope each path is mapped to, and afterwards removes entries for
 * deleted paths. Additions are handled before deletions, and both use the same partition list.
 */
package com.melnevo.index.resource.metrics.code_scopes;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.metrics.source.IMetricSource;
import com.melnevo.core.metrics.source.IndexMetricSource;
import com.melnevo.index.resource.CodeScopesMappingIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Synchronizes the metric paths from the {@code metrics} index into the {@code code-scopes-metrics} based on the
 * {@link CodeScopesMappingIndex}.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CodeScopesMetricsIndexSynchronizer extends ChangeProcessorAnalysisStep {

    @IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "metrics")
    private MetricsIndex metricsIndex;

    @DeltaSource.Named(index = MetricsIndex.class, name = "metrics")
    private KeyDelta metricsDelta;

    @IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "metric-schema")
    private MetricSchemaIndex metricSchemaIndex;

    @IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = CodeScopesMetricDirectoryIndexSynchronizer.CODE_SCOPES_METRICS_INDEX_NAME)
    private MetricsIndex codeScopesMetricsIndex;

    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private CodeScopesMappingIndex codeScopesMappingIndex;

    @IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
    private CodeScopesMappingIndex previousCodeScopesMappingIndex;

    @Override
    public void execute() throws Exception {
        // Raw key bytes from the delta are decoded through the metrics index that produced them,
        // then converted to the UniformPath type used below.
        List<UniformPath> addedOrChangedPaths = UniformPathCompatibilityUtil.convertCollection(
                metricsIndex.rawIndexKeysToUniformPaths(metricsDelta.getAddedOrChangedKeysAsBytes()));
        List<UniformPath> deletedPaths = UniformPathCompatibilityUtil.convertCollection(
                metricsIndex.rawIndexKeysToUniformPaths(metricsDelta.getDeletedKeysAsBytes()));
        // Computed once so that writes and removals cover the same set of partitions.
        List<String> partitions = getPartitions();
        handleAddedOrChangedKeys(addedOrChangedPaths, partitions);
        handleDeletedKeys(deletedPaths, partitions);
    }

    private void handleAddedOrChangedKeys(List<UniformPath> addedOrChangedPaths, List<String> partitions)
            throws StorageException {
        // An empty delta skips the mapping lookup entirely.
        if (addedOrChangedPaths.isEmpty()) {
            return;
        }

        // Only paths that appear as keys in this map can be written, because getValuesToWrite
        // iterates its key set.
        Map<UniformPath, CodeScopeName> mappings = codeScopesMappingIndex.getMappings(addedOrChangedPaths);

        for (String partition : partitions) {
            PairList<String, Serializable> valuesToWrite = getValuesToWrite(mappings, partition);

            // Partitions where none of the paths has a value cause no write call.
            if (!valuesToWrite.isEmpty()) {
                codeScopesMetricsIndex.setMetricValues(valuesToWrite, partition);
            }
        }
    }

    /**
     * Returns a list with `<codeScopePath, metricValue>` entries for the given partition, where each path is
     * transformed into the code-scope path of its mapped code scope.
     */
    private PairList<String, Serializable> getValuesToWrite(Map<UniformPath, CodeScopeName> uniformPathsWithCodeScope,
                                                            String partition) throws StorageException {
        PairList<String, Serializable> valuesToWrite = new PairList<>();
        // The keys are copied into a list so that index i matches both the request list and the
        // returned values, which relies on getMetricValues answering in request order.
        List<UniformPath> uniformPaths = new ArrayList<>(uniformPathsWithCodeScope.keySet());
        PairList<String, String> partitionsAndPaths = new PairList<>();
        // Every pair uses the same partition. For example, keys [a, b] in partition p become
        // [(p,a), (p,b)]; if a has no value and b has 5, only the code-scope path of b is written
        // with value 5.
        uniformPaths.forEach(path -> partitionsAndPaths.add(partition, path.toStringAsMigrationFrontier()));
        List<Object> metricValues = metricsIndex.getMetricValues(partitionsAndPaths);
        for (int i = 0; i < uniformPaths.size(); i++) {
            // Paths without a value in this partition are skipped.
            if (metricValues.get(i) == null) {
                continue;
            }
            UniformPath uniformPath = uniformPaths.get(i);
            // The scope name comes from the mapping, so the same code path lands under a different
            // key if its code scope changes.
            UniformPath transformedPath = uniformPath.asCodeScopePath(uniformPathsWithCodeScope.get(uniformPath));
            valuesToWrite.add(transformedPath.toStringAsMigrationFrontier(), (Serializable) metricValues.get(i));
        }
        return valuesToWrite;
    }

    private void handleDeletedKeys(List<UniformPath> deletedPaths, List<String> partitions) throws StorageException {
        if (deletedPaths.isEmpty()) {
            return;
        }

        // Entries for deleted paths were written under the code scope they had before, so the
        // previous revision's mapping is used to rebuild those keys.
        Map<UniformPath, CodeScopeName> previousCodeScopeMappings = previousCodeScopesMappingIndex.getMappings(
                deletedPaths);

        // Each deleted path becomes the same string key form that getValuesToWrite writes, so
        // removal hits the stored entries.
        List<String> keysToDelete = previousCodeScopeMappings.entrySet().stream()
                .map(entry -> entry.getKey().asCodeScopePath(entry.getValue()))
                .map(UniformPath::toStringAsMigrationFrontier).collect(Collectors.toList());

        // One call removes these keys from every schema partition, whether or not a partition held
        // a value.
        codeScopesMetricsIndex.removeEntries(keysToDelete, partitions);
    }

    /**
     * Only IndexMetricSource entries contribute a partition, and other source types are skipped.
     * If there are none, the write loop runs zero times.
     */
    private List<String> getPartitions() throws StorageException {
        List<String> partitions = new ArrayList<>();
        List<IMetricSource> metricSources = metricSchemaIndex.getMetricSources();
        for (IMetricSource metricSource : metricSources) {
            if (metricSource instanceof IndexMetricSource indexMetricSource) {
                partitions.add(indexMetricSource.getMetricPartition());
            }
        }
        return partitions;
    }
}
