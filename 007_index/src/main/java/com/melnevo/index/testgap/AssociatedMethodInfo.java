package com.melnevo.index.testgap;

import com.melnevo.wia.MelnevoIssueId;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stores information on what a certain method does and to which file and file position the method is associated.
 */
@IndexValueClass
public class AssociatedMethodInfo extends MethodInfo implements Comparable<AssociatedMethodInfo> {

	/**
	 * Bump on any change to the serialized form, since instances are stored as index values.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Shared with clones made by cloneWithCrossAnnotationKeys, so a clone always keeps the
	 * location of its source.
	 */
	private final MethodLocation methodLocation;

	/** The id of the issue that was the cause for the last change to this method (if known). */
	private @Nullable MelnevoIssueId lastChangedInIssueId;

	/**
	 * Creates a new instance.
	 */
	public AssociatedMethodInfo(String uniformPath, OffsetBasedRegion region, MethodInfo info) {
		// Copies every field of info except the location, so the wrapped MethodInfo is not kept
		// and later changes to it are not reflected here.
		super(info.getMethodName(), info.getCreationTimestamp(), info.getLastChangedTimestamp(), info.getHash(),
				info.getLastInfoUpdateCommit(), info.getPredecessorCommitsWithKeys(), info.getCrossAnnotationKeys(),
				info.isTrivial(), info.getSemanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp());
		this.methodLocation = new MethodLocation(uniformPath, region);
	}

	/**
	 * Clone Constructor with updated cross annotations
	 */
	private AssociatedMethodInfo(AssociatedMethodInfo copy, Set<ExecutedMethodIndex.ExecutedMethodAccessKey> newKeys) {
		// Identical to the public constructor's field copy except that newKeys replaces the cross
		// annotation keys.
		super(copy.getMethodName(), copy.getCreationTimestamp(), copy.getLastChangedTimestamp(), copy.getHash(),
				copy.getLastInfoUpdateCommit(), copy.getPredecessorCommitsWithKeys(), newKeys, copy.isTrivial(),
				copy.getSemanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp());
		this.methodLocation = copy.methodLocation;
	}

	/**
	 * Clone constructor, only changing the last change timestamp and the issue of the last change.
	 */
	private AssociatedMethodInfo(AssociatedMethodInfo copy, long lastChangeTimestamp,
			@Nullable MelnevoIssueId lastChangedInIssueId) {
		super(copy.getMethodName(), copy.getCreationTimestamp(), lastChangeTimestamp, copy.getHash(),
				copy.getLastInfoUpdateCommit(), copy.getPredecessorCommitsWithKeys(), copy.getCrossAnnotationKeys(),
				copy.isTrivial(), copy.getSemanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp());
		this.methodLocation = copy.methodLocation;
		this.lastChangedInIssueId = lastChangedInIssueId;
	}

	@Override
	public String toString() {
		return String.format("Path: %s, region: %s, method name: %s", methodLocation.getUniformPath(),
				methodLocation.getRegion(), this.getMethodName());
	}

	/** Returns the uniform path this method is associated with. */
	public String getUniformPath() {
		return methodLocation.getUniformPath();
	}

	/** Returns the region this method is associated with. */
	public OffsetBasedRegion getAssociatedRegion() {
		return methodLocation.getRegion();
	}

	/**
	 * Returns the location of this method. This refers to the location the method is recorded under, not necessarily
	 * the location the method is actually located at.
	 */
	public MethodLocation getLocation() {
		return methodLocation;
	}

	@Override
	public int compareTo(AssociatedMethodInfo other) {
		// A null other sorts before every instance, so sorted collections put nulls first.
		if (other == null) {
			return 1;
		}
		// Ordering is by location only, so two infos at the same path and region compare as equal
		// even if name or hash differ.
		return methodLocation.compareTo(other.methodLocation);
	}

	/**
	 * Constructs a key from the file path, region and creation timestamp of this method. The key can be converted to a
	 * {@link MethodLocation} via {@link MethodLocation#fromIndexKey(String)}.
	 *
	 * @see #getLocation()
	 */
	public String getKey() {
		return this.methodLocation.toIndexKey();
	}

	/** Clones this node and specifies new AssociatedMethodAccessKeys which should be stored for the coverage */
	public AssociatedMethodInfo cloneWithCrossAnnotationKeys(Set<ExecutedMethodIndex.ExecutedMethodAccessKey> newKeys) {
		return new AssociatedMethodInfo(this, newKeys);
	}


	/** Returns the id of the issue that was the cause for the last change to this method (if known). */
	public @Nullable MelnevoIssueId getLastChangedInIssueId() {
		return lastChangedInIssueId;
	}

	/**
	 * Returns a new instance with the given change timestamp and issue. The creation timestamp and the last info
	 * update commit are kept.
	 */
	public AssociatedMethodInfo withLastChangedAt(long lastChangeTimestamp, MelnevoIssueId lastChangedInIssueId) {
		return new AssociatedMethodInfo(this, lastChangeTimestamp, lastChangedInIssueId);
	}
}
