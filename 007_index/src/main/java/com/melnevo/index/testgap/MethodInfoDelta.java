package com.melnevo.index.testgap;

import com.melnevo.core.analysis.KeyDelta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Provides the changes between two commits in regard to the method locations inside a file.
 */
public class MethodInfoDelta {

	private final KeyDelta delta;
	private final MethodInfoIndex newMethodInfoIndex;
	private final MethodInfoIndex oldMethodInfoIndex;

	private final List<MethodLocation> deletedLocations = new ArrayList<>();
	private final List<ChangedMethod> addedOrChangedMethods = new ArrayList<>();

	/**
	 * Constructor
	 */
	public MethodInfoDelta(KeyDelta methodInfoDelta, MethodInfoIndex newMethodInfoIndex,
						   MethodInfoIndex oldMethodInfoIndex) throws StorageException {
		this.delta = methodInfoDelta;
		this.newMethodInfoIndex = newMethodInfoIndex;
		this.oldMethodInfoIndex = oldMethodInfoIndex;

		calculateLocationChanges();
	}

	/**
	 * Added or changed methods are read from the new index together with their cross annotation
	 * info, since that info supplies the predecessors and the change flags.
	 */
	private void calculateLocationChanges() throws StorageException {
		List<AssociatedMethodInfo> infosFromChangedFiles = newMethodInfoIndex
				.getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(
						MethodInfoIndex.getUniformPathsFromDelta(delta.getAddedOrChangedKeysAsStrings()));
		for (AssociatedMethodInfo changedInfo : infosFromChangedFiles) {
			List<MethodLocation> predecessors = convertPredecessorKeysToLocations(changedInfo);

			ChangedMethod changedMethod = new ChangedMethod(changedInfo.getLocation(), predecessors, changedInfo.hadARealChangeSinceItsPredecessor(), changedInfo.isMergeConflictResolution());
			addedOrChangedMethods.add(changedMethod);
		}

		calculateDeletedLocations(infosFromChangedFiles);
	}

	private static List<MethodLocation> convertPredecessorKeysToLocations(AssociatedMethodInfo changedInfo) {
		List<MethodLocation> predecessors = new ArrayList<>();
		// One list entry is added per predecessor commit. A dummy commit becomes a null entry,
		// which ChangedMethod treats as "added on that side". The list keeps the iteration order
		// of the map returned by getPredecessorCommitsWithKeys.
		changedInfo.getPredecessorCommitsWithKeys().forEach((commit, predecessorKey) -> {
			if (MethodInfo.isDummyCommit(commit)) {
				predecessors.add(null);
			} else {
				predecessors.add(MethodLocation.fromIndexKey(predecessorKey));
			}
		});
		return predecessors;
	}

	private void calculateDeletedLocations(List<AssociatedMethodInfo> infosFromChangedFiles) throws StorageException {
		List<AssociatedMethodInfo> deletedInfos = oldMethodInfoIndex.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(
				MethodInfoIndex.getUniformPathsFromDelta(delta.getDeletedKeysAsStrings()));
		// Every method of a file whose key was deleted counts as a deleted location, using the old
		// index because the new one no longer holds it.
		deletedLocations.addAll(CollectionUtils.map(deletedInfos, AssociatedMethodInfo::getLocation));

		List<AssociatedMethodInfo> changedInfosInOldIndex = oldMethodInfoIndex.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(
				MethodInfoIndex.getUniformPathsFromDelta(delta.getAddedOrChangedKeysAsStrings()));
		// A method still inside a changed file counts as deleted when its location was present in
		// the old index but is absent from the new one. For example, if old has {a, b} and new has
		// {b, c}, then a is added to the deleted locations.
		Set<MethodLocation> changedLocationsInOldIndex = changedInfosInOldIndex.stream().filter(Objects::nonNull)
				.map(AssociatedMethodInfo::getLocation).collect(Collectors.toSet());
		Set<MethodLocation> changedLocationsInNewIndex = infosFromChangedFiles.stream()
				.map(AssociatedMethodInfo::getLocation).collect(Collectors.toSet());
		// The same location can be added twice only if a path shows up under both the deleted and
		// the changed keys, because deletedLocations is a list.
		deletedLocations.addAll(CollectionUtils.subtract(changedLocationsInOldIndex, changedLocationsInNewIndex));
	}

	/** @return All methods deleted in this delta. */
	public List<MethodLocation> getDeletedLocations() {
		return deletedLocations;
	}

	/** @return All methods added or changed in this delta. */
	public List<ChangedMethod> getAddedOrChangedMethods() {
		return addedOrChangedMethods;
	}

	/** Describes in which way a method has changed. */
	public static class ChangedMethod {

		/** The new location of the method. */
		private final MethodLocation newMethod;

		/**
		 * The location of the changed method in the previous commit(s). If there is only one predecessor and it is "null",
		 * the method is a newly added method. If there are multiple predecessors, this is a merge commit.
		 */
		private final List<MethodLocation> predecessors;

		/**
		 * Whether there was an actual change in the method, or only other changes (like
		 * in comments, whitespace, ..).
		 */
		private final boolean isRealChange;

		/** See {@link AssociatedMethodInfo#isMergeConflictResolution()}. */
		private final boolean isMergeConflictResolution;

		/** Constructor. */
		public ChangedMethod(MethodLocation newMethod, List<MethodLocation> predecessors, boolean isRealChange, boolean isMergeConflictResolution) {
			this.newMethod = newMethod;
			this.predecessors = predecessors;
			this.isRealChange = isRealChange;
			this.isMergeConflictResolution = isMergeConflictResolution;
		}
		/** See {@link #ChangedMethod(MethodLocation, List, boolean, boolean)}. */
		public ChangedMethod(MethodLocation newMethod, List<MethodLocation> predecessors, boolean isRealChange) {
			this(newMethod, predecessors, isRealChange, false);
		}

		/** @return A changed method that represents a newly added method. */
		public static ChangedMethod newAddition(MethodLocation location) {
			// A singleton null predecessor marks a brand-new method, and additions always count as
			// real changes.
			return new ChangedMethod(location, Collections.singletonList(null), true);
		}

		/** @return The new {@link MethodLocation} after the {@link ChangedMethod} was changed. */
		public MethodLocation getNewMethod() {
			return newMethod;
		}

		/** @return A List of the predecessors of the changed method. Contains null if the method is newly added. */
		public List<MethodLocation> getPredecessors() {
			return predecessors;
		}

		/** Returns [true] if the method changed out of a merge commit. */
		public boolean isFromMergeCommit() {
			// An empty list and a single null entry both report false here, so only lists with two
			// or more predecessors indicate a merge.
			return predecessors.size() > 1;
		}

		/** Returns true if there was a real change to the method. */
		public boolean isRealChange() {
			return isRealChange;
		}

		/** See {@link AssociatedMethodInfo#isMergeConflictResolution()}. */
		public boolean isMergeConflictResolution() {
			return isMergeConflictResolution;
		}

		/** Returns whether the method was added on the first parent in a merge. */
		public boolean isFirstParentAddition() {
			// An empty predecessor list is also treated as an addition, and only the first entry
			// is checked, so a method that existed on a later parent still counts.
			return predecessors.isEmpty() || predecessors.get(0) == null;
		}

		@Override
		public String toString() {
			// isMergeConflictResolution is left out of the text, even though equals and hashCode
			// both use it.
			return "ChangedMethod [newMethod=" + newMethod + ", predecessors=" + predecessors + ", isRealChange="
					+ isRealChange + "]";
		}

		@Override
		public final boolean equals(Object other) {
			if (!(other instanceof ChangedMethod)) {
				return false;
			}

			ChangedMethod castOther = (ChangedMethod) other;
			return Objects.equals(newMethod, castOther.newMethod)
					&& Objects.equals(predecessors, castOther.predecessors)
					&& Objects.equals(isRealChange, castOther.isRealChange)
					&& Objects.equals(isMergeConflictResolution, castOther.isMergeConflictResolution);
		}

		@Override
		public final int hashCode() {
			return Objects.hash(newMethod, predecessors, isRealChange, isMergeConflictResolution);
		}
	}
}
