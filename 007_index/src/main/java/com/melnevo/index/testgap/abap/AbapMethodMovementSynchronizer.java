package com.melnevo.index.testgap.abap;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.usage.MethodUsageCountIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * This component simply overwrites usage count keys, so that a usage count is
 * kept if its origin method was moved.
 */
public class AbapMethodMovementSynchronizer extends ChangeProcessorAnalysisStep {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodUsageCountIndex usageCountIndex;

	@DeltaSource(MethodInfoIndex.class)
	private KeyDelta keyDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private MethodInfoIndex previousMethodInfoIndex;

	@Override
	public void execute() throws StorageException {
		// An empty delta means no method moved, so the usage counts are left as they are.
		if (keyDelta.isEmpty()) {
			return;
		}
		List<String> changedUniformPaths = new ArrayList<>(
				MethodInfoIndex.getUniformPathsFromDelta(keyDelta.getAllKeysAsStrings()));
		List<AssociatedMethodInfo> methodInfosForChangedUniformPaths = previousMethodInfoIndex
				.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(changedUniformPaths);

		// all previous method locations of changed paths are dropped unless a new
		// location is found for them below
		Map<String, String> oldToNewMethodLocations = new HashMap<>();
		// A null target marks an old location whose usage count is dropped unless a new location
		// is set below.
		methodInfosForChangedUniformPaths.forEach(info -> oldToNewMethodLocations.put(info.getKey(), null));

		List<AssociatedMethodInfo> addedOrChangedMethodInfos = methodInfoIndex
				.getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(
						MethodInfoIndex.getUniformPathsFromDelta(keyDelta.getAddedOrChangedKeysAsStrings()));
		for (AssociatedMethodInfo associatedMethodInfo : addedOrChangedMethodInfos) {
			String currentMethodLocation = associatedMethodInfo.getKey();
			// Only infos last updated in this commit carry a predecessor key that belongs to this
			// change; others kept their location.
			if (getSchedulingCommit().equals(associatedMethodInfo.getLastInfoUpdateCommit())) {
				// if this method was in this commit, we can find the previous location of the
				// method from the method info
				String previousMethodLocation = associatedMethodInfo.getPredecessorCommitsWithKeys().getSecond(0);
				oldToNewMethodLocations.put(previousMethodLocation, currentMethodLocation);
			} else {
				// An unchanged method keeps its key, so it is taken out of the map and its count
				// is kept.
				oldToNewMethodLocations.remove(currentMethodLocation);
			}
		}

		usageCountIndex.applyMethodLocationChanges(oldToNewMethodLocations);
	}

}
