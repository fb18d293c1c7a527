/*
 * Stores a MethodLocationOffsetMapping per uniform path and translates between method locations
 * and MethodId values. Forward lookups read the mapping of each location's file, resolve the
 * region to an integer, and obtain the MethodId from MethodIdPool. Reverse lookups read each
 * involved file once and ask the resulting MethodIdMap for the location. storeUpdatedMappings
 * writes a MethodIdMap back, deleting empty or null mappings and writing only the mappings marked
 * as updated.
 */
package com.melnevo.index.testimpact;

import com.google.common.collect.Iterables;
import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.UniformPathToValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Stores, per uniform path, the mapping from method locations to their
 * {@link MethodId}s.
 */
@Index(name = MethodIdIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = { MethodLocationOffsetMapping.class })
public class MethodIdIndex implements IProjectIndex {

	/** The name of the method IDs index. */
	public static final String INDEX_NAME = "methods-to-ids";

	/**
	 * Delegate for the class.
	 */
	private final UniformPathToValueIndex<MethodLocationOffsetMapping> delegate;

	/**
	 * Constructor.
	 */
	public MethodIdIndex(IStore store) {
		// The values are keyed by uniform path through this delegate, and every read and write
		// below goes through it.
		delegate = UniformPathToValueIndex.of(store);
	}

	/**
	 * Returns the {@link MethodId} for the given method location, or null if not
	 * present.
	 */
	public @Nullable MethodId getMethodId(MethodLocation method) throws StorageException {
		// The list always has exactly one entry for one input, so this returns that entry, which
		// may be null.
		List<MethodId> mapped = getMethodIds(Collections.singletonList(method));
		return Iterables.getOnlyElement(mapped);
	}

	/**
	 * Returns the {@link MethodId}s for the given method locations, with null for
	 * each location that is not present.
	 */
	public List<@Nullable MethodId> getMethodIds(List<MethodLocation> locations) throws StorageException {
		// The paths are read one per location without deduplication, so two methods in one file
		// read that file's mapping twice.
		List<MethodLocationOffsetMapping> mappings = getAllMappingsForAll(
				locations.stream().map(MethodLocation::getUniformPath).toList());

		// Relies on the delegate returning one value per requested path, with null for a path that
		// has no stored mapping.
		CCSMAssert.isTrue(locations.size() == mappings.size(),
				"Expecting to have one mapping for each method, even if null");

		List<MethodId> result = new ArrayList<>();
		for (int i = 0; i < locations.size(); i++) {
			MethodLocation method = locations.get(i);
			MethodLocationOffsetMapping mapping = mappings.get(i);
			// A null result means the file has no mapping at all, while the inner null case below
			// means the file is known but this region is not.
			if (mapping == null) {
				result.add(null);
			} else {
				Integer id = mapping.getId(method.getRegion());
				if (id == null) {
					result.add(null);
				} else {
					// The pool turns the path and its integer ID into the MethodId value used by
					// callers.
					result.add(MethodIdPool.getOrCreate(method.getUniformPath(), id));
				}
			}
		}

		CCSMAssert.isTrue(locations.size() == result.size(),
				"Expecting one element for each input element in the result.");

		return result;
	}

	// Pairs each requested path with the value at the same position, so paths without a stored
	// value map to whatever the delegate returned for them.
	public MethodIdMap getAllMappingsFor(List<UniformPath> uniformPaths) throws StorageException {
		List<MethodLocationOffsetMapping> methodLocationOffsetMappings = delegate.getValues(uniformPaths);
		return new MethodIdMap(CollectionUtils.zipAsMap(uniformPaths, methodLocationOffsetMappings));
	}

	// Returns null when nothing is stored for the path.
	public MethodLocationOffsetMapping getAllMappingsFor(UniformPath uniformPath) throws StorageException {
		return delegate.getValue(uniformPath).orElse(null);
	}

	private List<MethodLocationOffsetMapping> getAllMappingsForAll(List<UniformPath> uniformPaths)
			throws StorageException {
		return delegate.getValues(uniformPaths);
	}

	private MethodIdMap getAllMappingsForMethodIds(Collection<MethodId> methodIds)
			throws StorageException {
		// Each file is read once, even when many of the given IDs belong to it.
		List<UniformPath> uniformPaths = CollectionUtils.mapDistinct(methodIds, MethodId::getUniformPath);
		return getAllMappingsFor(uniformPaths);
	}

	/**
	 * Maps the given IDs back to their {@link MethodLocation}.
	 */
	public List<MethodLocation> getMethodLocations(Collection<MethodId> methodKeys) throws StorageException {
		MethodIdMap methodIdsMapping = getAllMappingsForMethodIds(methodKeys);
		// The result is in the same order as the given IDs.
		return CollectionUtils.map(methodKeys, methodIdsMapping::getMethodLocation);
	}

	// Splits the map into writes and deletions. For example, if A is updated, B is empty and C is
	// unchanged, then A is written, B is removed and C is left as stored.
	public void storeUpdatedMappings(MethodIdMap methodIdMap) throws StorageException {
		PairList<UniformPath, MethodLocationOffsetMapping> valuesToUpdate = new PairList<>();
		List<UniformPath> keysToRemove = new ArrayList<>();

		for (Map.Entry<UniformPath, MethodLocationOffsetMapping> entry : methodIdMap.entrySet()) {
			UniformPath uniformPath = entry.getKey();
			MethodLocationOffsetMapping methodLocationOffsetMapping = entry.getValue();
			if (methodLocationOffsetMapping == null || methodLocationOffsetMapping.isEmpty()) {
				keysToRemove.add(uniformPath);
			} else if (methodLocationOffsetMapping.hasBeenUpdated()) {
				valuesToUpdate.add(uniformPath, methodLocationOffsetMapping);
			}
		}

		// Writes are applied before removals, and the two key sets cannot overlap because each
		// path falls into at most one branch above.
		delegate.setValues(valuesToUpdate);
		delegate.removeValues(keysToRemove);
	}

	// Loads every stored path at once, so the cost grows with the whole index.
	public MethodIdMap getMappingsForAllPaths() throws StorageException {
		return new MethodIdMap(delegate.getAllEntries());
	}
}
