package com.melnevo.index.gitbridge.abap;

import eu.galriro.check.framework.abap.UniqueAbapElementName;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects commit records that constitute a single commit.
 */
public class CommitCluster implements Comparable<CommitCluster> {

	private final List<UniqueAbapElementName> elements = new ArrayList<>();

	private final CommitInfo commitInfo;

	private Instant commitTime;

	/** Creates an empty cluster for the given commit info. */
	public CommitCluster(CommitInfo commitInfo) {
		this.commitInfo = commitInfo;
	}

	/**
	 * Add an update record to this cluster. The commit time becomes the latest update time seen.
	 *
	 * @param element
	 *            Resource that was changed
	 * @param updateTime
	 *            time of the update
	 */
	void addElement(UniqueAbapElementName element, Instant updateTime) {
		// The cluster time is the latest update among its elements, regardless of the order they
		// are added.
		if (commitTime == null || updateTime.isAfter(commitTime)) {
			commitTime = updateTime;
		}

		elements.add(element);
	}

	/** Returns the time of this commit. */
	public Instant getCommitTime() {
		return commitTime;
	}

	/** Returns the commit info. */
	public CommitInfo getCommitInfo() {
		return commitInfo;
	}

	/** get all elements that were changed in this cluster. */
	List<UniqueAbapElementName> getElements() {
		return elements;
	}

	@Override
	public int compareTo(CommitCluster other) {
		// Requires at least one added element; an empty cluster has a null time and throws here.
		int result = commitTime.compareTo(other.commitTime);
		if (result != 0) {
			return result;
		}
		// Equal times are ordered by identity hash so distinct clusters are not treated as equal
		// in sorted sets; the order between them is arbitrary.
		return Long.compare(System.identityHashCode(this), System.identityHashCode(other));
	}

	@Override
	public String toString() {
		return commitInfo + "@" + commitTime + ": " + elements;
	}

}
