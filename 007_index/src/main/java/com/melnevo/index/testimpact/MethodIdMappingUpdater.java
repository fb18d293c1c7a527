package com.melnevo.index.testimpact;

import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Creates or updates the {@link MethodId} mapping for a given commit such that
 * each method region keeps its ID across commits.
 * 
 * This is done by using the predecessor annotations of the method infos.
 */
public class MethodIdMappingUpdater {

	/**
	 * Initializes the {@link MethodIdMapper}, so it can be easily translated to new
	 * IDs from the parent's IDs.
	 */
	public static void initMethodIdMapper(MethodIdMapper methodIdMapper, CommitDescriptor commit,
			KeyDelta childMethodInfoIndexDelta, MethodInfoIndex childMethodInfoIndex,
			List<MethodInfoIndex> parentMethodInfoIndices) throws StorageException {
		// Every child method must carry one predecessor key per parent, checked below.
		int numParents = parentMethodInfoIndices.size();
		// Both changed and deleted paths are preloaded, since deletions in those files must also
		// be resolved.
		List<String> affectedUniformPathsFromMethodInfoDelta =
				MethodInfoIndex.getUniformPathsFromDelta(childMethodInfoIndexDelta.getAllKeysAsStrings());

		// Must run in parent order because preload checks the index of each call.
		for (int i = 0; i < numParents; i++) {
			methodIdMapper.preload(i, affectedUniformPathsFromMethodInfoDelta);
		}

		// Register real and mapped changes
		List<String> changedUniformPaths =
				MethodInfoIndex.getUniformPathsFromDelta(childMethodInfoIndexDelta.getAddedOrChangedKeysAsStrings());
		List<AssociatedMethodInfo> changedMethodInfos = childMethodInfoIndex
				.getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(changedUniformPaths);
		// Changes must all be registered before deletions, as deletions are derived from locations
		// without a known mapping.
		for (AssociatedMethodInfo info : changedMethodInfos) {
			// The current child method location
			MethodLocation childMethodLocationKey = registerMethodsWithPredecessors(methodIdMapper, numParents, info);

			// Only methods whose content was last changed in this very commit count as real
			// changes.
			if (info.getLastChangedTimestamp() == commit.getTimestamp()) {
				// Only mark as real change if the method contents changed, not only its
				// predecessors metadata!
				methodIdMapper.registerRealChange(childMethodLocationKey);
			}
		}

		registerDeletionsForNoLongerExistingMethodLocations(affectedUniformPathsFromMethodInfoDelta, methodIdMapper,
				parentMethodInfoIndices);
	}

	/**
	 * Registers a change for the predecessor of the given method in every parent
	 * and returns the child's method location.
	 */
	private static MethodLocation registerMethodsWithPredecessors(MethodIdMapper methodIdMapper, int numParents,
			AssociatedMethodInfo info) {
		// Use predecessor!
		List<String> parentMethodLocationKeys = info.extractPredecessorKeys();
		// A mismatch would shift predecessor keys onto the wrong parent indices.
		Preconditions.checkState(numParents == parentMethodLocationKeys.size(),
				"Method must have a predecessor entry for every parent commit!");

		MethodLocation childMethodLocationKey = info.getLocation();
		for (int i = 0; i < numParents; ++i) {
			String parentMethodKey = parentMethodLocationKeys.get(i);

			// Note: Removal is handled later, after the changes were registered!
			if (parentMethodKey != null) {
				methodIdMapper.registerChange(i, MethodLocation.fromIndexKey(parentMethodKey), childMethodLocationKey);
			}
		}
		return childMethodLocationKey;
	}

	/**
	 * Registers all deletions for each parent separately, so a parent deletion does
	 * not break indices in all other parents!
	 */
	private static void registerDeletionsForNoLongerExistingMethodLocations(
			List<String> allUniformPathsFromMethodInfoDelta, MethodIdMapper methodIdMapper,
			List<MethodInfoIndex> parentMethodInfoIndices) throws StorageException {
		// Each parent uses its own method infos and mapping, so a deletion in one parent leaves
		// the others untouched.
		for (int i = 0; i < parentMethodInfoIndices.size(); i++) {
			List<AssociatedMethodInfo> parentMethodInfos = parentMethodInfoIndices.get(i)
					.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(
							allUniformPathsFromMethodInfoDelta);
			for (AssociatedMethodInfo info : parentMethodInfos) {
				// Use the parents key...
				MethodLocation methodLocationKey = info.getLocation();

				// Any parent method not reached by a registered change has no successor in the
				// child and is treated as deleted.
				if (!methodIdMapper.hasKnownMapping(i, methodLocationKey)) {
					// ... but it was not yet modified as of a child commit.
					methodIdMapper.registerDeletedMethod(i, methodLocationKey);
				}
			}
		}
	}
}
