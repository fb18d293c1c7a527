package com.melnevo.index.gitbridge.abap;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.abap.UniqueAbapElementName;

/** Associates a set of elements with the corresponding commit info. */
public class CommitCluster implements Comparable<CommitCluster>{

	private final List<UniqueAbapElementName> elements = new ArrayList<>();
	private final CommitInfo commitInfo;
	private Instant commitTime;

	public CommitCluster(CommitInfo commitInfo) {
		this.commitInfo = commitInfo;
	}

	/** Adds an element to the collection. */
	void addElement(UniqueAbapElementName element, Instant updateTime) {
		// The cluster time is the latest update time of its elements; the first element sets it.
		if (commitTime == null || updateTime.isAfter(commitTime)) {
			commitTime = updateTime;
		}
		elements.add(element);
	}

	/** Returns the commit time */
	public Instant getCommitTime() {
		return commitTime;
	}
	
	public CommitInfo getCommitInfo() {
		return commitInfo;
	}

	/** Returns the elements contained in this cluster. */
	List<UniqueAbapElementName> getElements() {
		return elements;
	}

	@Override
	public int compareTo(CommitCluster other) {
		// The elements are deliberately not compared: the elements of a cluster may
		// still change, so the result of this method must not depend on them, or
		// else the sorting will be inconsistent.

		int result = commitTime.compareTo(other.commitTime);
		if (result != 0) {
			return result;
		}

		// sorting by identity hash code to get a stable order for equal commit times
		return Long.compare(System.identityHashCode(this), System.identityHashCode(other));
	}

	@Override
	public String toString() {
		return commitInfo + "@" + commitTime + ": " + elements;
	}
}
