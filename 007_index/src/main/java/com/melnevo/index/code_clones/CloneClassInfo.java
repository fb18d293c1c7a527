package com.melnevo.index.code_clones;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains a list of all clones that can have the same content, after unification and normalization.
 */
@IndexValueClass
public class CloneClassInfo implements Serializable {

	/**
	 * Instances are persisted through Java serialization in the clone class index, so field
	 * changes affect stored data compatibility.
	 */
	private static final long serialVersionUID = 1;

	private final List<CloneInfo> clones;

	/**
	 * Creates an instance with an empty clone list.
	 */
	public CloneClassInfo() {
		clones = new ArrayList<>();
	}

	/** Returns the list of clones. */
	public UnmodifiableList<CloneInfo> getClones() {
		// Callers get a read-only view; mutation goes through addClone and sortClones only.
		return CollectionUtils.asUnmodifiable(clones);
	}

	/**
	 * Adds a {@link CloneInfo} to the class list of clones.
	 */
	public void addClone(CloneInfo clone) {
		clones.add(clone);
	}

	/** Sorts the list of clones in this {@link CloneClassInfo} according to their natural ordering. */
	public void sortClones() {
		// Requires CloneInfo to be Comparable; sorting gives a stable clone order independent of
		// insertion order.
		Collections.sort(clones);
	}

}
