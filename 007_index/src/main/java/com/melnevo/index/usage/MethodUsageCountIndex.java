package com.melnevo.index.usage;

import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index that stores usage counts for individual method locations, keyed by the
 * index key of the method location.
 */
@Index(name = MethodUsageCountIndex.INDEX_NAME, options = {EStorageOption.BRANCHED })
public class MethodUsageCountIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "method-usage-count";

	/**
	 * Backing ValueIndex which stores the actual data.
	 */
	private final ValueIndex<Long> delegate;

	public MethodUsageCountIndex(IStore store) {
		this.delegate = ValueIndex.forLong(store);
	}

	/** Merges the method usage deltas into the index, adding the deltas to any existing usage count */
	public synchronized void addUsageCountDeltas(PairList<MethodLocation, Long> methodLocationsAndDeltas)
			throws StorageException {
		// A delta is added to an existing count, or becomes the count if none exists; for example
		// a stored 5 and a delta of -2 give 3.
		delegate.setOrMergeValues(
				methodLocationsAndDeltas.mapFirst(MethodLocation::toIndexKey),
				Long::sum
		);
	}

	/**
	 * Renames method locations within the index.
	 */
	public void applyMethodLocationChanges(Map<String, String> newNames) throws StorageException {
		// Null keys are dropped so only real old locations are looked up; the result keeps the
		// position of each key so it lines up with the values fetched next.
		List<String> oldMethodLocations = CollectionUtils.filter(newNames.keySet(), Objects::nonNull);
		// The values come back in the same order as the keys, with null for locations that have no
		// count.
		List<Long> existingMethodUsageCounts = delegate.getValues(oldMethodLocations);

		List<String> methodLocationsToRemove = new ArrayList<>();
		PairList<String, Long> newMethodLocationsAndMethodUsages = new PairList<>();
		for (int i = 0; i < oldMethodLocations.size(); i++) {
			Long methodUsageCount = existingMethodUsageCounts.get(i);
			if (methodUsageCount == null) {
				// There is no usage count for this old method location, so
				// there is nothing to move or delete.
				continue;
			}

			String oldMethodLocation = oldMethodLocations.get(i);
			// Removed even if the new name is null, so mapping to null deletes the count.
			methodLocationsToRemove.add(oldMethodLocation);
			String newMethodLocation = newNames.get(oldMethodLocation);
			if (newMethodLocation != null) {
				newMethodLocationsAndMethodUsages.add(newMethodLocation, methodUsageCount);
			}
		}

		// Remove the renamed old usages and add the new ones
		delegate.removeValues(methodLocationsToRemove);
		// Removal runs before setting, so a location that is both an old and a new name keeps its
		// moved count; the new value overwrites any count already at the target instead of adding
		// to it.
		delegate.setValues(newMethodLocationsAndMethodUsages);
	}

	/**
	 * Returns any method usage counts that match or start with the method
	 * location.
	 */
	public PairList<String, Long> getMethodUsageCounts(String methodLocation) throws StorageException {
		// Prefix match, so a location also returns counts stored under longer keys that start with
		// it.
		return delegate.getEntriesStartingWith(methodLocation);
	}
}
