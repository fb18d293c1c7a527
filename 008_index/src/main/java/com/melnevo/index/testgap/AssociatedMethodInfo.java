package com.melnevo.index.testgap;

import com.melnevo.wia.MelnevoIssueId;

import java.util.Set;

import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.test.NoIndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.Nullable;

/**
 * A wrapper around a {@link MethodInfo} which associates it with
 * {@link MethodLocation} info.
 * <p>
 * Instances are ordered by their {@link MethodLocation}.
 */
@NoIndexValueClass
public class AssociatedMethodInfo extends MethodInfo implements Comparable<AssociatedMethodInfo> {

	/** Generated serial version id. */
	private static final long serialVersionUID = 1L;

	/** The overall location of this method. */
	private final MethodLocation methodLocation;

	/** The id of the issue that was the cause for the last change to this method (if known). */
	private @Nullable MelnevoIssueId lastChangedInIssueId;

	/** Constructs a new associated method info. */
	public AssociatedMethodInfo(String uniformPath, OffsetBasedRegion associatedRegion, MethodInfo methodInfo) {
		// Copies every field of the given info except the issue id, which starts as null. The
		// string path is converted to a UniformPath before it is stored in the location.
		super(methodInfo.getMethodName(), methodInfo.getCreationTimestamp(),
				methodInfo.getLastChangedTimestamp(), methodInfo.getHash(), methodInfo.getLastInfoUpdateCommit(),
				methodInfo.getPredecessorCommitsWithKeys(), methodInfo.getCrossAnnotationKeys(),
				methodInfo.isTrivial(), methodInfo.getSemanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp(),
				methodInfo.getLineBasedRegion());
		methodLocation = new MethodLocation(UniformPathCompatibilityUtil.convert(uniformPath),
				associatedRegion);
	}

	/** Constructs a new associated method info. */
	public AssociatedMethodInfo(UniformPath uniformPath, OffsetBasedRegion associatedRegion, MethodInfo methodInfo) {
		super(methodInfo.getMethodName(), methodInfo.getCreationTimestamp(),
				methodInfo.getLastChangedTimestamp(), methodInfo.getHash(), methodInfo.getLastInfoUpdateCommit(),
				methodInfo.getPredecessorCommitsWithKeys(), methodInfo.getCrossAnnotationKeys(),
				methodInfo.isTrivial(), methodInfo.getSemanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp(),
				methodInfo.getLineBasedRegion());
		// Ordering, equality of location and the index key all come from this location, not from
		// the inherited fields.
		this.methodLocation = new MethodLocation(uniformPath, associatedRegion);
	}

	/**
	 * Clone constructor, only replacing the cross annotation keys.
	 */
	private AssociatedMethodInfo(AssociatedMethodInfo clone,
								 Set<ExecutedMethodIndex.ExecutedMethodAccessKey> newCrossAnnotationKeys) {
		// The new key set is kept as given, so later changes to that set show through this
		// instance. The issue id is not carried over and stays null.
		super(clone.getMethodName(), clone.getCreationTimestamp(),
				clone.getLastChangedTimestamp(), clone.getHash(), clone.getLastInfoUpdateCommit(),
				clone.getPredecessorCommitsWithKeys(), newCrossAnnotationKeys, clone.isTrivial(),
				clone.getSemanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp(),
				clone.getLineBasedRegion());
		methodLocation = clone.methodLocation;
	}

	/**
	 * Clone constructor, only changing the last change timestamp and the issue of the last change.
	 */
	private AssociatedMethodInfo(AssociatedMethodInfo clone, long lastChangeTimestamp, MelnevoIssueId lastChangedInIssueId) {
		// The cross annotation keys are taken from the clone, but the clone's issue id is replaced
		// by the given one, which may be null.
		super(clone.getMethodName(), clone.getCreationTimestamp(),
				lastChangeTimestamp, clone.getHash(), clone.getLastInfoUpdateCommit(),
				clone.getPredecessorCommitsWithKeys(), clone.getCrossAnnotationKeys(), clone.isTrivial(),
				clone.getSemanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp(),
				clone.getLineBasedRegion());
		methodLocation = clone.methodLocation;
		this.lastChangedInIssueId = lastChangedInIssueId;
	}

	@Override
	public String toString() {
		return "Path: %s, region: %s, method name: %s".formatted(methodLocation.getUniformPath(), methodLocation.getRegion(), this.getMethodName());
	}

	/** Returns the uniform path of the file this method was found in. */
	public UniformPath getUniformPath() {
		return methodLocation.getUniformPath();
	}

	/** Returns the region of this method. */
	public OffsetBasedRegion getAssociatedRegion() {
		return methodLocation.getRegion();
	}

	/** Returns the method's location. */
	public MethodLocation getLocation() {
		return methodLocation;
	}

	@Override
	public int compareTo(AssociatedMethodInfo other) {
		// A null argument sorts before every instance. Equal locations compare as 0 even if the
		// method infos differ, so a sorted set keeps only one of them.
		if (other == null) {
			return 1;
		}
		return methodLocation.compareTo(other.methodLocation);
	}

	/** Returns the index key of this method's location. */
	public String getKey() {
		// The returned key can be parsed back with MethodLocation.fromIndexKey, as
		// calculatePredecessors in MethodInfo does.
		return methodLocation.toIndexKey();
	}

	/** Returns the id of the issue that was the cause for the last change to this method (if known). */
	public @Nullable MelnevoIssueId getLastChangedInIssueId() {
		return lastChangedInIssueId;
	}

	/**
	 * Returns a new instance and leaves this one unchanged. The location is shared with the copy
	 * and the issue id is dropped.
	 */
	public AssociatedMethodInfo cloneWithCrossAnnotationKeys(
			Set<ExecutedMethodIndex.ExecutedMethodAccessKey> newCrossAnnotationKeys) {
		return new AssociatedMethodInfo(this, newCrossAnnotationKeys);
	}

	/**
	 * Returns a new instance with the given change timestamp and issue. The creation timestamp and
	 * the last info update commit are kept, so isAddedMethod gives the same answer as before.
	 */
	public AssociatedMethodInfo withLastChangedAt(long lastChangeTimestamp,
			MelnevoIssueId lastChangedInIssueId) {
		return new AssociatedMethodInfo(this, lastChangeTimestamp, lastChangedInIssueId);
	}
}
