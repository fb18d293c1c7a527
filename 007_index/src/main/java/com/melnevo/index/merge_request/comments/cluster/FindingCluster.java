/*
 * Holds a set of tracked findings together with the cluster type that decides how they are turned
 * into a comment. Findings are kept in a hash set, so duplicates passed to a constructor collapse
 * into one entry. Equality and hash code depend on both the type and the set contents.
 */
package com.melnevo.index.merge_request.comments.cluster;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A cluster of {@link TrackedFinding}s
 */
public class FindingCluster {

	private final EFindingClusterType findingClusterType;

	/**
	 * Filled only in a constructor. The getter exposes a read-only view, so the set cannot change
	 * while the cluster is used as a hash key.
	 */
	private final Set<TrackedFinding> findings = new HashSet<>();

	/**
	 * This constructor leaves the set empty and skips the non-empty check that the collection
	 * constructor applies.
	 */
	public FindingCluster(EFindingClusterType findingClusterType) {
		this.findingClusterType = findingClusterType;
	}

	public FindingCluster(EFindingClusterType findingClusterType, TrackedFinding... trackedFindings) {
		this(findingClusterType, Arrays.asList(trackedFindings));
	}

	public FindingCluster(EFindingClusterType findingClusterType, Collection<TrackedFinding> trackedFindings) {
		this(findingClusterType);
		// An empty collection raises IllegalArgumentException; for example, the varargs
		// constructor fails here when called with no findings.
		Preconditions.checkArgument(trackedFindings.size() > 0,
				"FindingsCluster must contain at least one TrackedFinding");

		// Passing the same finding twice gives a set of size one.
		findings.addAll(trackedFindings);
	}

	/**
	 * Returns all contained findings.
	 * <p>
	 * Should not be modified after construction.
	 */
	public Set<TrackedFinding> getFindings() {
		return CollectionUtils.asUnmodifiable(findings);
	}

	public EFindingClusterType getFindingClusterType() {
		return findingClusterType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		FindingCluster that = (FindingCluster) o;
		// Clusters with the same type and the same findings are equal, whatever order the findings
		// were given in.
		return findingClusterType == that.findingClusterType &&
				Objects.equals(findings, that.findings);
	}

	@Override
	public int hashCode() {
		return Objects.hash(findingClusterType, findings);
	}

	@Override
	public String toString() {
		return "FindingCluster{" +
				"findingClusterType=" + findingClusterType +
				", findingIds=" + findings +
				'}';
	}
}
