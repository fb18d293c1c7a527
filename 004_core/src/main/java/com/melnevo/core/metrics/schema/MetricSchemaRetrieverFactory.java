package com.melnevo.core.metrics.schema;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Provides the metric schema for a given entity type or index name. */
public class MetricSchemaRetrieverFactory {

    /**
     * This map is filled completely in the constructor and never changed afterwards. Entity types
     * missing from it make createForType fail its assertion.
     */
    private final Map<UniformPath.EType, IMetricSchemaRetriever> schemaRetriever;
    /**
     * Lazily filled cache of retrievers per index name. HashMap is not synchronized, so concurrent
     * calls may create duplicate retrievers.
     */
    private final Map<String, IMetricSchemaRetriever> indexSchemaRetriever;
    private final ProjectStorageSystem projectStorageSystem;

    /**
     * Creates the schema retrievers for a project. First the factory can be generically used to retrieve the schema
     * retriever implementing the correct retrieval logic for a given project by its entity type. Then, using the
     * retriever, the observations or schema can be retrieved.
     */
    public MetricSchemaRetrieverFactory(@NonNull ProjectStorageSystem projectStorageSystem) {

        // The storage system is checked up front because every index-based retriever created here
        // and later keeps a reference to it.
        CCSMAssert.isNotNull(projectStorageSystem);
        this.projectStorageSystem = projectStorageSystem;
        indexSchemaRetriever = new HashMap<>();
        schemaRetriever = new HashMap<>();

        // MetricSchemaIndex.INDEX_NAME equals EMetricSchemaType.CODE's index name, so code and
        // architecture paths read the same schema.
        schemaRetriever.put(UniformPath.EType.CODE,
                new IMetricSchemaRetriever.IndexBasedMetricSchemaRetriever(MetricSchemaIndex.INDEX_NAME,
                        projectStorageSystem));
        // Architecture paths share the schema of the code observations
        schemaRetriever.put(UniformPath.EType.ARCHITECTURE,
                new IMetricSchemaRetriever.IndexBasedMetricSchemaRetriever(MetricSchemaIndex.INDEX_NAME,
                        projectStorageSystem));

        // Test execution and test implementation paths both map to the test-execution schema
        // index.
        schemaRetriever.put(UniformPath.EType.TEST_EXECUTION,
                new IMetricSchemaRetriever.IndexBasedMetricSchemaRetriever(
                        MetricSchemaIndex.EMetricSchemaType.TEST_EXECUTION.getIndexName(), projectStorageSystem));
        // Spec items use the work-item schema index.
        schemaRetriever.put(UniformPath.EType.SPEC_ITEM,
                new IMetricSchemaRetriever.IndexBasedMetricSchemaRetriever(
                        MetricSchemaIndex.EMetricSchemaType.WORK_ITEM.getIndexName(), projectStorageSystem));

        // Execution units have no stored schema; they get a retriever that yields an empty schema.
        schemaRetriever.put(UniformPath.EType.EXECUTION_UNIT, new IMetricSchemaRetriever.EmptySchemaRetriever());
        // Non-code paths are backed by the process metric schema.
        schemaRetriever.put(UniformPath.EType.NON_CODE,
                new IMetricSchemaRetriever.IndexBasedMetricSchemaRetriever(
                        MetricSchemaIndex.EMetricSchemaType.PROCESS.getIndexName(), projectStorageSystem));
        schemaRetriever.put(UniformPath.EType.TEST_IMPLEMENTATION,
                new IMetricSchemaRetriever.IndexBasedMetricSchemaRetriever(
                        MetricSchemaIndex.EMetricSchemaType.TEST_EXECUTION.getIndexName(), projectStorageSystem));
    }

    /** Returns the {@link IMetricSchemaRetriever} for an entityType. */
    public IMetricSchemaRetriever createForType(UniformPath.EType entityType) {
        // The map holds only the types registered in the constructor; any other type gives null
        // and fails the assertion below.
        IMetricSchemaRetriever result = schemaRetriever.get(entityType);
        CCSMAssert.isNotNull(result, String.format("No valid metric retriever for entity type %s", entityType));
        return result;
    }

    /** Retrieves the schema retriever for a given index name. */
    public IMetricSchemaRetriever createForType(String indexName) {
        // Each index name gets one retriever, which is reused on later calls with the same name.
        IMetricSchemaRetriever result = indexSchemaRetriever.get(indexName);
        if (result == null) {
            result = new IMetricSchemaRetriever.IndexBasedMetricSchemaRetriever(indexName, projectStorageSystem);
            indexSchemaRetriever.put(indexName, result);
        }
        return result;
    }
}
