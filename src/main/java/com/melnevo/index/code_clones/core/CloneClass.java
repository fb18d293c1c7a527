package com.melnevo.index.code_clones.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A clone class is a set of {@link Clone}s that have the same content after normalization, i.e. are clones of each
 * other. All clones of a class have the same normalized length (in units); gapped clones may differ in their gaps.
 * <p>
 * Clone classes are equal if they have the same normalized length and the same clones in the same order.
 */
public class CloneClass {

	/** The length of the clones in units after normalization. */
	private final int normalizedLength;

	/** The clones of this class. */
	private final List<Clone> clones = new ArrayList<>();

	/**
	 * Constructor.
	 *
	 * @param normalizedLength
	 *            the length of the clones in units after normalization
	 */
	public CloneClass(int normalizedLength) {
		this.normalizedLength = normalizedLength;
	}

	/** Returns the length of the clones in units after normalization. */
	public int getNormalizedLength() {
		return normalizedLength;
	}

	/** Adds a clone to this class and sets this class as the clone's class. */
	public void add(Clone clone) {
		clones.add(clone);
		clone.setCloneClass(this);
	}

	/**
	 * Removes a clone from this class. If it was part of this class, it no longer refers to this class.
	 *
	 * @return whether the clone was part of this class
	 */
	public boolean remove(Clone clone) {
		boolean removed = clones.remove(clone);
		if (removed && clone.getCloneClass() == this) {
			clone.setCloneClass(null);
		}
		return removed;
	}

	/** Returns the clones of this class. */
	public UnmodifiableList<Clone> getClones() {
		return CollectionUtils.asUnmodifiable(clones);
	}

	/** Returns the number of clones in this class. */
	public int size() {
		return clones.size();
	}

	/**
	 * Returns whether this is a valid intra-component clone class, i.e. all its clones were detected in the same
	 * (known) component.
	 */
	public boolean isValidIntraComponentClass() {
		Set<String> components = clones.stream().map(Clone::getComponent).collect(Collectors.toSet());
		return components.size() == 1 && !components.contains(null);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CloneClass other)) {
			return false;
		}
		return normalizedLength == other.normalizedLength && clones.equals(other.clones);
	}

	@Override
	public int hashCode() {
		return Objects.hash(normalizedLength, clones);
	}

	@Override
	public String toString() {
		return "CloneClass[normalizedLength=" + normalizedLength + ", clones=" + clones + "]";
	}
}
