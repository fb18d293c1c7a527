package com.melnevo.core.metrics.schema;

import com.melnevo.core.metrics.source.IMetricSource;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Index holding the {@link MetricDirectorySchema} and the metric sources.
 *
 * @see MetricDirectorySchema
 */
@Index(name = "(dynamic)", options = {EStorageOption.COMPRESSED,
        EStorageOption.HISTORIZED}, valueClasses = {MetricDirectorySchema.class, IMetricSource.class})
public class MetricSchemaIndex extends ProjectIndexWithDynamicNameBase {

    /** The name of this index. */
    public static final String INDEX_NAME = "metric-schema";

    /** Key for schema. */
    private static final String SCHEMA_KEY = "schema";

    /** Keys for sources. */
    private static final String SOURCES_KEY = "sources";

    /** Enumeration of all metric partition schema types */
    public enum EMetricSchemaType {

        /**
         * CODE reuses INDEX_NAME, so code metric partitions share the "metric-schema" index with
         * this class's default name; the other types each use their own index.
         */
        CODE(INDEX_NAME),
        PROCESS("process-metric-schema"),
        TEST_EXECUTION("test-execution-metric-schema"),
        WORK_ITEM("work-item-metrics-schema");

        /**
         * Name of the index holding the schema of this partition type.
         * MetricSchemaRetrieverFactory passes it on to the index-based retrievers.
         */
        private final String indexName;

        /**
         * @param indexName The name of the index that the respective metric partitions are being stored in
         */
        EMetricSchemaType(String indexName) {
            this.indexName = indexName;
        }

        public String getIndexName() {
            return indexName;
        }
    }

    /** Constructor. */
    public MetricSchemaIndex(IStore store) {
        super(store);
    }

    /**
     * Retrieve only the public schema, i.e. without parts normally suppressed from
     * clients. Usually, this method should be used.
     *
     * @return The public schema or <code>null</code> if not found.
     */
    public @Nullable MetricDirectorySchema getPublicSchema() throws StorageException {
        // The full schema is read first and then reduced. A missing schema therefore yields null
        // rather than an empty public schema.
        MetricDirectorySchema schema = getFullSchema();
        if (schema == null) {
            return null;
        }
        // The reduction runs on every call, so callers get the public view without the stored full
        // schema being exposed.
        return schema.extractPublicSchema();
    }

    /**
     * Retrieve the full metric schema, if available.
     *
     * @return The full schema or <code>null</code> if not found.
     */
    public @Nullable MetricDirectorySchema getFullSchema() throws StorageException {
        // The schema sits under the single fixed key "schema". It shares the store with the
        // sources list under "sources".
        byte[] schemaData = store.getWithString(SCHEMA_KEY);
        // A missing key is handed straight to deserialize. The null result promised in the
        // contract depends on how deserialize handles absent data.
        return (MetricDirectorySchema) StorageUtils.deserialize(schemaData);
    }

    /**
     * Retrieve only the public schema, i.e. without parts normally suppressed from
     * clients, or the full schema as specified by the flag. Usually, the public
     * schema should be used, i.e. <code>publicOnly</code> set to true.
     *
     * @param publicOnly <code>true</code> to retrieve the public schema,
     *                   <code>false</code> to retrieve the full schema.
     * @return The requested schema or <code>null</code> if not found.
     */
    public @Nullable MetricDirectorySchema findSchema(boolean publicOnly) throws StorageException {
        // The flag only chooses between the two getters. Both return null when no schema is
        // stored.
        if (publicOnly) {
            return getPublicSchema();
        }
        return getFullSchema();
    }

    /**
     * Retrieve only the public schema, i.e. without parts normally suppressed from
     * clients, or the full schema as specified by the flag. Usually, the public
     * schema should be used, i.e. <code>publicOnly</code> set to true.
     *
     * @param publicOnly <code>true</code> to retrieve the public schema,
     *                   <code>false</code> to retrieve the full schema.
     * @return The requested schema.
     */
    public MetricDirectorySchema getSchema(boolean publicOnly) throws StorageException {
        // Same lookup as findSchema. Callers of this method rely on a schema having been stored
        // before.
        MetricDirectorySchema result = findSchema(publicOnly);
        CCSMAssert.isNotNull(String.format("The schema returned for index '%s' is not expected to be null.", getName()));

        return result;
    }

    /** Set the schema of this index. */
    public void setSchema(MetricDirectorySchema schema) throws StorageException {
        // This overwrites the previous schema under the same key. Schema and sources are written
        // separately, so a caller must write both to keep them paired by position.
        store.putWithString(SCHEMA_KEY, StorageUtils.serialize(schema));
    }

    /** Return the metric sources. */
    public List<IMetricSource> getMetricSources() throws StorageException {
        // The sources list is stored in parallel to the schema entries. The source at index i
        // belongs to schema entry i, as MetricSchemaIndexUtils relies on.
        byte[] sourcesData = store.getWithString(SOURCES_KEY);
        return (List<IMetricSource>) StorageUtils.deserialize(sourcesData);
    }

    /** Set the metric sources. */
    public void setMetricSources(List<IMetricSource> metricSources) throws StorageException {
        // The list is copied into an ArrayList before serialization. The stored value is then
        // always this serializable list type, whatever list the caller passed in.
        store.putWithString(SOURCES_KEY, StorageUtils.serialize(new ArrayList<>(metricSources)));
    }
}
