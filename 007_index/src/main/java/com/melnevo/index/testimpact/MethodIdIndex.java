package com.melnevo.index.testimpact;

import com.google.common.collect.Iterables;
import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.StringKeyCollectingCallback;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * {@link Index} mapping locations of methods (i.e. uniform path, offset and region length) to {@link MethodId}s (i.e.
 * uniform path and an integer ID).
 * <p>
 * The index values contain the mapping from locations to regions for a given uniform path.
 */
@Index(name = MethodIdIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
        EStorageOption.BRANCHED}, valueClasses = {MethodLocationOffsetMapping.class})
public class MethodIdIndex extends IndexBase implements IProjectIndex {

    /** The name of this index. */
    public static final String INDEX_NAME = "methods-to-ids";

    /** Creates {@link MethodIdIndex} for given store. */
    public MethodIdIndex(IStore store) {
        // Single-location lookups and batch lookups share one store read path, so they return the
        // same results.
        super(store);
    }

    /** @return The {@link MethodId} for the given {@link MethodLocation} or {@code null} if there is none. */
    public @Nullable MethodId getMethodId(MethodLocation method) throws StorageException {
        List<MethodId> mapped = getMethodIds(Collections.singletonList(method));
        // getOnlyElement requires exactly one element in the list; a missing ID is a null element,
        // which is allowed.
        return Iterables.getOnlyElement(mapped);
    }

    // The result lines up with the input: one entry per location, null where the file or region
    // has no ID.
    public List<@Nullable MethodId> getMethodIds(List<MethodLocation> locations) throws StorageException {
        // Note there is a one-to-many relation between MethodLocationOffsetMapping and method ids
        List<MethodLocationOffsetMapping> mappings =
                getAllMappingsForAll(locations.stream().map(MethodLocation::getUniformPath).toList());

        // Each method will have a corresponding MethodLocationOffsetMapping, even if it is `null`
        CCSMAssert.isTrue(locations.size() == mappings.size(),
                "Expecting to have one mapping for each method, even if null");

        // Results are added by index, which keeps the positions aligned with the input locations.
        List<MethodId> result = new ArrayList<>();
        for (int i = 0; i < locations.size(); i++) {
            MethodLocation method = locations.get(i);
            MethodLocationOffsetMapping mapping = mappings.get(i);

            if (mapping == null) {
                // A file with no stored mapping yields null for that position instead of
                // shortening the result.
                result.add(null);
                continue;
            }

            // The id of the method's region within its file
            Integer id = mapping.getId(method.getRegion());
            if (id == null) {
                result.add(null);
                continue;
            }

            // IDs come from the pool, so equal paths and IDs share one instance.
            result.add(MethodIdPool.getOrCreate(method.getUniformPath(), id));
        }

        CCSMAssert.isTrue(locations.size() == result.size(), "Expecting one element for each input element in the " +
                "result.");
        return result;
    }

    /**
     * @param uniformPaths List of Uniform Paths, from which method IDs will be resolved to integers.
     * @return {@link MethodIdMap} for the provided uniform paths.
     * @throws StorageException when anything goes wrong with reading from the storage.
     */
    public MethodIdMap getAllMappingsFor(List<String> uniformPaths) throws StorageException {
        // Note there is a one-to-many relation between MethodLocationOffsetMapping and method ids
        List<MethodLocationOffsetMapping> methodLocationOffsetMappings =
                StorageUtils.deserializeValues(store.getWithStrings(uniformPaths));
        // Paths and mappings are zipped by position, which relies on the store returning values in
        // the order of the keys.
        return new MethodIdMap(CollectionUtils.zipAsMap(uniformPaths, methodLocationOffsetMappings));
    }

    /**
     * @param uniformPath Uniform Path, from which method IDs will be resolved to integers.
     * @return {@link MethodLocationOffsetMapping} for the provided uniform path.
     * @throws StorageException when anything goes wrong with reading from the storage.
     */
    public MethodLocationOffsetMapping getAllMappingsFor(String uniformPath) throws StorageException {
        return StorageUtils.deserialize(store.getWithString(uniformPath));
    }

    /** @return Mappings for the provided uniform paths, in corresponding order, {@code null} where there is none. */
    private List<MethodLocationOffsetMapping> getAllMappingsForAll(List<String> uniformPaths) throws StorageException {
        // Unlike deserializeValues, this keeps one element per path, with null for missing paths,
        // so positions stay aligned.
        return CollectionUtils.mapWithException(store.getWithStrings(uniformPaths),
                bytes -> StorageUtils.deserialize(bytes));
    }

    private MethodIdMap getAllMappingsForMethodIds(Collection<MethodId> methodIds) throws StorageException {
        // Distinct paths avoid reading a file's mapping twice when it holds several requested
        // methods.
        List<String> uniformPaths = CollectionUtils.mapDistinct(methodIds, MethodId::getUniformPath);
        return getAllMappingsFor(uniformPaths);
    }

    /** @return Locations of method encoded by {@link MethodId}, in corresponding order of provided methodKeys. */
    public List<MethodLocation> getMethodLocations(Collection<MethodId> methodKeys) throws StorageException {
        // We must first get all mappings from methodKeys and then get their corresponding locations
        MethodIdMap methodIdsMapping = getAllMappingsForMethodIds(methodKeys);
        // The output order follows methodKeys; unknown IDs yield null locations.
        return CollectionUtils.map(methodKeys, methodIdsMapping::getMethodLocation);
    }

    /**
     * Stores updated mappings of {@link MethodId}s. Mappings that have been updated are written, while missing or
     * empty mappings are removed from the store.
     */
    public void storeUpdatedMappings(MethodIdMap methodIdMap) throws StorageException {
        PairList<String, byte[]> valuesToUpdate = new PairList<>();
        List<String> keysToRemove = new ArrayList<>();

        for (Map.Entry<String, MethodLocationOffsetMapping> entry : methodIdMap.entrySet()) {
            String uniformPath = entry.getKey();
            MethodLocationOffsetMapping methodLocationOffsetMapping = entry.getValue();

            // Null or empty mappings are removed from the store, so an empty mapping is never
            // persisted.
            if (methodLocationOffsetMapping == null || methodLocationOffsetMapping.isEmpty()) {
                keysToRemove.add(uniformPath);
                continue;
            }

            // Mappings that have not been updated are skipped to avoid rewriting unchanged values.
            if (methodLocationOffsetMapping.hasBeenUpdated()) {
                valuesToUpdate.add(uniformPath, StorageUtils.serialize(methodLocationOffsetMapping));
            }
        }

        // Store updated mappings
        store.putWithStrings(valuesToUpdate);
        // Removal happens after the put, but no key is in both lists, so the order does not
        // matter.
        store.removeWithStrings(keysToRemove);
    }

    /**
     * Returns all map entries of this index's store. This is very unspecific, so it is only intended for testing.
     *
     * @throws StorageException If reading fails.
     */
    @VisibleForTesting
    public MethodIdMap getMappingsForAllPaths() throws StorageException {
        List<String> uniformPaths = new ArrayList<>();
        // An empty prefix scans every key in the store.
        store.scanKeys("", new StringKeyCollectingCallback(uniformPaths));
        List<MethodLocationOffsetMapping> methodLocationOffsetMappings =
                StorageUtils.deserializeValues(store.getWithStrings(uniformPaths));

        return new MethodIdMap(CollectionUtils.zipAsMap(uniformPaths, methodLocationOffsetMappings));
    }

}
