package com.melnevo.index.testimpact;

import com.google.common.base.Preconditions;
import com.melnevo.index.testgap.MethodLocation;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Wraps the map containing mappings between {@link MethodId}s and {@link MethodLocation}s of methods. */
public class MethodIdMap {

    /**
     * Keyed by uniform path; a value may be null when the store had no entry for that path.
     */
    private final Map<String, MethodLocationOffsetMapping> methodLocationOffsetMappings;

    /** Creates mapping between {@link MethodId}s and {@link MethodLocation}s of methods. */
    public MethodIdMap(Map<String, MethodLocationOffsetMapping> methodLocationOffsetMappings) {
        this.methodLocationOffsetMappings = methodLocationOffsetMappings;
    }

    /**
     * Makes a deep-copy of a {@link MethodIdMap} mapping between uniform paths and {@link MethodLocationOffsetMapping}.
     */
    public MethodIdMap(MethodIdMap methodIdMap) {
        // Null values are dropped, so the copy holds fewer keys than the source when some paths
        // had no mapping; toMap also rejects null values.
        this.methodLocationOffsetMappings = methodIdMap.methodLocationOffsetMappings.entrySet()
                .stream()
                .filter(entry -> entry.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> new MethodLocationOffsetMapping(entry.getValue())));
    }

    /** @return {@link MethodLocation} of the method encoded by given {@link MethodId}. */
    public MethodLocation getMethodLocation(MethodId methodId) {
        MethodLocationOffsetMapping methodLocationOffsetMapping =
                methodLocationOffsetMappings.get(methodId.getUniformPath());
        if (methodLocationOffsetMapping == null) {
            // Returns null, never throws, for paths or IDs that are not known.
            return null;
        }
        OffsetBasedRegion region = methodLocationOffsetMapping.getLocation(methodId.getId());
        if (region == null) {
            return null;
        }
        return new MethodLocation(methodId.getUniformPath(), region);
    }

    /**
     * Enables iterating over mapping between uniform paths and {@link MethodLocationOffsetMapping} (maps
     * {@link MethodLocation}s to ids of methods inside given file).
     */
    public Iterable<? extends Map.Entry<String, MethodLocationOffsetMapping>> entrySet() {
        return methodLocationOffsetMappings.entrySet();
    }

    /** @return Uniform paths of source files. */
    public Set<String> getUniformPaths() {
        // This is the live key set of the map, so later inserts show up in it.
        return methodLocationOffsetMappings.keySet();
    }

    /** @return Id of the method that corresponds to a given region. */
    public MethodId getMethodId(MethodLocation method) {
        MethodLocationOffsetMapping methodLocationOffsetMapping =
                methodLocationOffsetMappings.get(method.getUniformPath());
        if (methodLocationOffsetMapping == null) {
            return null;
        }
        Integer id = methodLocationOffsetMapping.getId(method.getRegion());
        if (id == null) {
            return null;
        }
        return MethodIdPool.getOrCreate(method.getUniformPath(), id);
    }

    /** Inserts a method, and creates an id for it if it does not yet exist. Returns corresponding {@link MethodId}. */
    public MethodId getOrInsertMethodLocation(MethodLocation methodLocation) {
        // A path without a mapping gets a new empty mapping, so inserting always succeeds and
        // returns an ID.
        int id = methodLocationOffsetMappings
                .computeIfAbsent(methodLocation.getUniformPath(), key -> new MethodLocationOffsetMapping())
                .getOrInsertRegion(methodLocation.getRegion());
        return MethodIdPool.getOrCreate(methodLocation.getUniformPath(), id);
    }

    /**
     * Replaces the location of a method with the same id if it has changed.
     *
     * @param parentMethodId       Key of the method of the parent revision & parent location.
     * @param parentMethodLocation Used to get uniform path.
     * @param childMethodLocation  The new location (from child revision).
     **/
    public void changeRegion(MethodId parentMethodId, MethodLocation parentMethodLocation,
                             MethodLocation childMethodLocation) {
        // The method must stay in the same file; only its region can move.
        Preconditions.checkArgument(parentMethodLocation.getUniformPath()
                .equals(childMethodLocation.getUniformPath()));

        if (parentMethodLocation.getRegion().equals(childMethodLocation.getRegion())) {
            // Nothing to do if the region didn't change
            return;
        }

        // Throws NullPointerException if the parent's path has no mapping in this map.
        methodLocationOffsetMappings.get(parentMethodLocation.getUniformPath())
                .changeRegion(parentMethodId.getId(), childMethodLocation.getRegion());
    }

    /**
     * @param methodId {@link MethodId} of a method that shouldn't be included in the result mapping anymore.
     */
    public void removeMethodId(MethodId methodId) {
        // The mapping for the path must exist; removing the ID leaves the mapping possibly empty,
        // and storeUpdatedMappings then deletes it.
        methodLocationOffsetMappings.get(methodId.getUniformPath())
                .removeId(methodId.getId());
    }

    /**
     * Maps given uniform path to given mapping between {@link MethodId}s and {@link MethodLocation}s of methods.
     *
     * @param uniformPath                 uniform path of the file that contains all of the methods in the mapping
     * @param methodLocationOffsetMapping Mapping between method regions and their ids.
     */
    public void insert(String uniformPath, MethodLocationOffsetMapping methodLocationOffsetMapping) {
        methodLocationOffsetMappings.put(uniformPath, methodLocationOffsetMapping);
    }

    /**
     * Stores the entire instance of another {@link MethodIdMap} into this instance. The passed instance is
     * <b>not</b> cloned. This is thus only useful if the passed instance is not used any more after the method
     * call.
     *
     * @param allMappingsFor All entries of the passed instance will be added to this one.
     */
    public void insertAll(MethodIdMap allMappingsFor) {
        // Entries for the same path are replaced by those of the passed map, and the mapping
        // objects are shared, not copied.
        methodLocationOffsetMappings.putAll(allMappingsFor.methodLocationOffsetMappings);
    }
}
