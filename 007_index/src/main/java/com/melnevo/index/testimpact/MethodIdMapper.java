package com.melnevo.index.testimpact;

import com.google.common.base.Preconditions;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Maps the method IDs of the parent snapshots to the method IDs of the child
 * snapshot.
 * 
 * Usage:
 * <ol>
 * <li>Call {@link #preload(int, List)} for every parent, in order of the parent
 * index,</li>
 * <li>Register changed and deleted methods via
 * {@link #registerChange(int, MethodLocation, MethodLocation)} and
 * {@link #registerDeletedMethod(int, MethodLocation)},</li>
 * <li>Call {@link #translateToNewMethodId(int, MethodId)} to obtain the child
 * method ID for a parent method ID,</li>
 * <li>Finally, call {@link #persist()} to store the now updated mapping.</li>
 * </ol>
 */
public class MethodIdMapper {

	/**
	 * Only used to report paths that lack method IDs in a later parent.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Access to the ground truth method IDs mapping. */
	private final MethodIdIndex methodIdIndex;
	/** Access to all the parent's method IDs mapping. */
	private final List<MethodIdIndex> parentMethodIdIndices;
	/** Access to the (non-method-level) method infos of the child. */
	private final MethodInfoIndex methodInfoIndex;

	// All lists below are indexed by the parent index.
	/**
	 * Caching of already translated method IDs, parent -&gt; child.
	 */
	private final List<Map<MethodId, MethodId>> mapChangedMethodIds = new ArrayList<>();
	/**
	 * Caching of parent method IDs that are unchanged in the child.
	 */
	private final List<Set<MethodId>> mapUnchangedMethodIds = new ArrayList<>();
	/**
	 * A register of all method IDs that existed before, but no longer exist.
	 */
	private final List<Set<MethodId>> deletedMethodIds = new ArrayList<>();
	/** Uniform paths that have already been loaded from storage. */
	private final List<Set<String>> preloadedUniformPaths = new ArrayList<>();
	/** The method ID mappings of the loaded uniform paths. */
	private final List<MethodIdMap> uniformPathToMethodIdMapping = new ArrayList<>();
	/** The method ID mapping of the child, based on the first parent's mapping. */
	private MethodIdMap mergedUniformPathToMethodIdMapping;

	/** Method regions existing in the child per uniform path. */
	private final SetMap<String, OffsetBasedRegion> existingMethodsInFiles = new SetMap<>();
	/** Method IDs of methods whose body changed in the child. */
	private final Set<MethodId> realChanges = new HashSet<>();

	/**
	 * @param methodIdIndex
	 *            The child method ID index that the updated mapping is persisted
	 *            to.
	 * @param parentMethodIdIndices
	 *            The method ID indices of the parents.
	 * @param methodInfoIndex
	 *            The (non-method-level) method infos of the child.
	 */
	public MethodIdMapper(MethodIdIndex methodIdIndex, List<MethodIdIndex> parentMethodIdIndices,
			MethodInfoIndex methodInfoIndex) {
		this.methodIdIndex = methodIdIndex;
		this.parentMethodIdIndices = parentMethodIdIndices;
		this.methodInfoIndex = methodInfoIndex;
		// One slot per parent so every per-parent list can be indexed by parentIndex directly.
		for (int parentIndex = 0; parentIndex < parentMethodIdIndices.size(); parentIndex++) {
			this.preloadedUniformPaths.add(new HashSet<>());
			this.mapChangedMethodIds.add(new HashMap<>());
			this.mapUnchangedMethodIds.add(new HashSet<>());
			this.deletedMethodIds.add(new HashSet<>());
		}
	}

	/**
	 * Loads the method ID mappings of the given parent for the given uniform paths.
	 * Must be called once per parent, in order of the parent index. For the first
	 * parent, the existing methods of the child are loaded as well.
	 */
	public void preload(int parentIndex, List<String> uniformPaths) throws StorageException {
		// Marks paths as loaded even if storage has no mapping, so ensureLoaded never queries them
		// again.
		preloadedUniformPaths.get(parentIndex).addAll(uniformPaths);

		MethodIdMap methodIdMap = parentMethodIdIndices.get(parentIndex).getAllMappingsFor(uniformPaths);
		// Enforces calling preload in parent order, since the list index must equal parentIndex.
		Preconditions.checkState(uniformPathToMethodIdMapping.size() == parentIndex);
		uniformPathToMethodIdMapping.add(methodIdMap);

		// Only the first parent seeds the merged child mapping and the set of existing child
		// regions.
		if (parentIndex == 0) {
			// The first parent must hold all ground truth data!
			mergedUniformPathToMethodIdMapping = new MethodIdMap(uniformPathToMethodIdMapping.getFirst());

			List<AssociatedMethodInfo> changedMethodInfos = methodInfoIndex
					.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(uniformPaths);
			for (AssociatedMethodInfo info : changedMethodInfos) {
				existingMethodsInFiles.add(info.getUniformPath(), info.getAssociatedRegion());
			}
		}
	}

	/**
	 * Translates the given method ID from a parent build to the current snapshot's
	 * method ID, or an empty {@link Optional} if the method does not exist in the
	 * current snapshot.
	 */
	public Optional<MethodId> translateToNewMethodId(int parentIndex, MethodId parentMethodId) throws StorageException {
		// Deleted IDs are checked first, so a deletion overrides any earlier cached translation.
		if (deletedMethodIds.get(parentIndex).contains(parentMethodId)) {
			return Optional.empty();
		}

		if (mapUnchangedMethodIds.get(parentIndex).contains(parentMethodId)) {
			return Optional.of(parentMethodId);
		}
		if (mapChangedMethodIds.get(parentIndex).containsKey(parentMethodId)) {
			return Optional.of(mapChangedMethodIds.get(parentIndex).get(parentMethodId));
		}

		// Paths outside the preloaded delta are loaded lazily on first access.
		ensureLoaded(parentIndex, parentMethodId.getUniformPath());

		MethodLocation location = uniformPathToMethodIdMapping.get(parentIndex).getMethodLocation(parentMethodId);
		// A parent method whose exact region is absent from the child counts as deleted and is
		// cached as such.
		if (location == null || !doesMethodLocationExist(location)) {
			deletedMethodIds.get(parentIndex).add(parentMethodId);
			return Optional.empty();
		}

		// A location found in the merged mapping reuses its ID; otherwise a new ID is allocated
		// for the child.
		MethodId newMethodId = mergedUniformPathToMethodIdMapping.getOrInsertMethodLocation(location);
		if (newMethodId.equals(parentMethodId)) {
			mapUnchangedMethodIds.get(parentIndex).add(newMethodId);
		} else {
			mapChangedMethodIds.get(parentIndex).put(parentMethodId, newMethodId);
		}
		return Optional.of(newMethodId);
	}

	/**
	 * Checks whether the given method location still exists in the child snapshot,
	 * meaning it has not been deleted.
	 */
	private boolean doesMethodLocationExist(MethodLocation location) throws StorageException {
		// Child regions are collected while loading parent 0, so that parent's data must be loaded
		// for the path first.
		ensureLoaded(0, location.getUniformPath());

		Set<OffsetBasedRegion> regionsInFile = existingMethodsInFiles.getCollection(location.getUniformPath());
		return regionsInFile != null && regionsInFile.contains(location.getRegion());
	}

	private void ensureLoaded(int parentIndex, String uniformPath) throws StorageException {
		// Each path is fetched from storage at most once per parent.
		if (preloadedUniformPaths.get(parentIndex).contains(uniformPath)) {
			return;
		}

		preloadedUniformPaths.get(parentIndex).add(uniformPath);
		if (parentIndex == 0) {
			// The first parent must hold all ground truth data!
			List<AssociatedMethodInfo> changedMethodInfos = methodInfoIndex
					.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(Collections.singletonList(uniformPath));
			for (AssociatedMethodInfo info : changedMethodInfos) {
				existingMethodsInFiles.add(info.getUniformPath(), info.getAssociatedRegion());
			}
		}
		MethodLocationOffsetMapping methodLocationOffsetMapping = parentMethodIdIndices.get(parentIndex)
				.getAllMappingsFor(uniformPath);
		// Missing data is only an error for later parents; for the first parent a path may simply
		// have no IDs yet.
		if (methodLocationOffsetMapping == null && parentIndex > 0) {
			LOGGER.error("No method IDs found for " + uniformPath + " during merge!");
		}
		// The merged mapping only takes the first parent's data; later parents only fill their own
		// lookup maps.
		if (parentIndex == 0 && methodLocationOffsetMapping != null) {
			// Copy, so changes to the merged mapping don't modify the parent's mapping
			mergedUniformPathToMethodIdMapping.insert(uniformPath,
					new MethodLocationOffsetMapping(methodLocationOffsetMapping));
		}
		// Stores null too, so later lookups for this path return null instead of reloading.
		uniformPathToMethodIdMapping.get(parentIndex).insert(uniformPath, methodLocationOffsetMapping);
	}

	/**
	 * Register a child method location that no longer exists, as compared to the
	 * given parent's method location.
	 */
	public void registerDeletedMethod(int parentIndex, MethodLocation parentMethodLocation) {
		// Looks up the ID in the parent's own mapping, not in the merged one.
		MethodId parentMethodId = uniformPathToMethodIdMapping.get(parentIndex).getMethodId(parentMethodLocation);
		if (parentMethodId == null) {
			// Method did not exist in the method ID index, the parent probably did not
			// include execution data yet.
			return;
		}
		// The merged mapping derives from parent 0, so only that parent's deletions can be applied
		// to it directly.
		if (parentIndex == 0) {
			// In the first index case, we update the index immediately, next diffs
			// are updated on first access
			mergedUniformPathToMethodIdMapping.removeMethodId(parentMethodId);
		}
		// Recorded for every parent, so translateToNewMethodId returns empty for this ID.
		deletedMethodIds.get(parentIndex).add(parentMethodId);
	}

	/**
	 * Register a child method location that has been changed, as compared to the
	 * given parent's method location.
	 */
	public void registerChange(int parentIndex, MethodLocation parentMethodLocation, MethodLocation methodLocation) {
		// Unknown parent locations are ignored, leaving no mapping entry for them.
		MethodId parentMethodId = uniformPathToMethodIdMapping.get(parentIndex).getMethodId(parentMethodLocation);
		if (parentMethodId == null) {
			// Method did not exist in the method ID index, the parent probably did not
			// include execution data yet.
			return;
		}
		// Same file means the ID can be kept; a different file needs a new ID under the new path.
		if (methodLocation.getUniformPath().equals(parentMethodLocation.getUniformPath())) {
			// The file stayed the same, but the method changed.
			if (parentIndex == 0) {
				// In the first index case, we update the index immediately, next diffs
				// are updated on first access
				mergedUniformPathToMethodIdMapping.changeRegion(parentMethodId, parentMethodLocation, methodLocation);
				// For parent 0 the ID is kept and only its region moves, so it translates to
				// itself.
				mapUnchangedMethodIds.get(parentIndex).add(parentMethodId);
			} else {
				// Later parents look up or create the child region in the merged mapping, which
				// may already carry parent 0's ID.
				MethodId newMethodId = mergedUniformPathToMethodIdMapping.getOrInsertMethodLocation(methodLocation);
				if (!parentMethodId.equals(newMethodId)) {
					mapChangedMethodIds.get(parentIndex).put(parentMethodId, newMethodId);
				} else {
					mapUnchangedMethodIds.get(parentIndex).add(parentMethodId);
				}
			}
		} else {
			// The method moved to another file.
			if (parentIndex == 0) {
				// In the first index case, we update the index immediately, next diffs
				// are updated on first access
				mergedUniformPathToMethodIdMapping.removeMethodId(parentMethodId);
			}
			// Before this, parent 0's old ID has been removed so its region in the old file is
			// freed.
			MethodId newMethodId = mergedUniformPathToMethodIdMapping.getOrInsertMethodLocation(methodLocation);
			mapChangedMethodIds.get(parentIndex).put(parentMethodId, newMethodId);
		}
	}

	/**
	 * Per parent, all parent method IDs that were removed. This can be only be
	 * fully trusted after calling {@link #translateToNewMethodId(int, MethodId)} on
	 * every method ID of the parent.
	 */
	public Set<MethodId> getDeletedMethodIds(int parentIndex) {
		// Returns the live set, which keeps growing as translations find further deletions.
		return deletedMethodIds.get(parentIndex);
	}

	/**
	 * Per parent, all method IDs that must either be updated or were deleted. This
	 * can be only be fully trusted after calling
	 * {@link #translateToNewMethodId(int, MethodId)} on every method ID of the
	 * parent.
	 */
	public List<MethodId> getUpdatedAndDeletedParentMethodIds(int parentIndex) {
		// Combines deletions and changed-ID keys; unchanged IDs are left out.
		ArrayList<MethodId> methodIds = new ArrayList<>(deletedMethodIds.get(parentIndex));
		methodIds.addAll(mapChangedMethodIds.get(parentIndex).keySet());
		return methodIds;
	}

	/** Stores the updated (ground truth) method ID mapping. */
	public void persist() throws StorageException {
		// Writes the merged mapping, which holds parent 0's data plus all registered changes.
		methodIdIndex.storeUpdatedMappings(mergedUniformPathToMethodIdMapping);
	}

	/**
	 * Registers the method at the given child location as having a changed method
	 * body, if it has a method ID.
	 */
	public void registerRealChange(MethodLocation methodLocation) {
		// Only existing IDs in the merged mapping count; regions without an ID are ignored.
		MethodId methodId = mergedUniformPathToMethodIdMapping.getMethodId(methodLocation);
		if (methodId != null) {
			this.realChanges.add(methodId);
		}
	}

	/**
	 * Whether the given parent method location has a known mapping to the current
	 * snapshot. Either the method location is unchanged, or there is an already
	 * calculated mapping for it.
	 */
	public boolean hasKnownMapping(int parentIndex, MethodLocation parentMethodLocation) {
		MethodId parentMethodId = uniformPathToMethodIdMapping.get(parentIndex).getMethodId(parentMethodLocation);
		if (parentMethodId == null) {
			// Method did not exist in the method ID index, the parent probably did not
			// include execution data yet.
			return false;
		}
		// Deleted IDs count as unknown here, so a caller may register them again.
		return mapUnchangedMethodIds.get(parentIndex).contains(parentMethodId)
				|| mapChangedMethodIds.get(parentIndex).containsKey(parentMethodId);
	}

	/**
	 * Returns the method IDs in the child commit that had their method body changed
	 * compared to the ancestor commit.
	 */
	public Set<MethodId> getMethodIdsInChildRevisionWithChangedMethodBody() {
		return realChanges;
	}
}
