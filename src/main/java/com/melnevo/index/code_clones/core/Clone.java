package com.melnevo.index.code_clones.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.region.Region;

/**
 * A single clone, i.e. one occurrence of cloned code. A clone covers a sequence of {@link Unit}s of an element,
 * given by the index of its first unit and its length in units, and a text region of that element. A gapped clone
 * additionally knows the unit ranges that differ from its siblings (its gaps).
 * <p>
 * Clones are equal if they cover the same location and the same units; the clone class and the component are not
 * part of the equality.
 */
public class Clone {

	/** The clone class this clone belongs to. Set when the clone is added to a clone class. */
	private @Nullable CloneClass cloneClass;

	/** The text region covered by the clone. */
	private final TextRegionLocation location;

	/** The architecture component the clone was detected in, or null if detection was not component-aware. */
	private final @Nullable String component;

	/** The index of the first unit of the clone in its element. */
	private final int startUnitIndexInElement;

	/** The number of units covered by the clone. */
	private final int lengthInUnits;

	/** The gaps of the clone as inclusive ranges of unit indices in the element, in ascending order. */
	private final List<Region> gaps = new ArrayList<>();

	/** The units covered by the clone, or null if they were not attached. */
	private @Nullable List<Unit> units;

	/**
	 * Constructor.
	 *
	 * @param cloneClass
	 *            the clone class of the clone, or null if it is set later by {@link CloneClass#add(Clone)}
	 * @param location
	 *            the text region covered by the clone
	 * @param component
	 *            the component the clone was detected in, or null
	 * @param startUnitIndexInElement
	 *            the index of the first unit of the clone in its element
	 * @param lengthInUnits
	 *            the number of units covered by the clone
	 */
	public Clone(@Nullable CloneClass cloneClass, TextRegionLocation location, @Nullable String component,
			int startUnitIndexInElement, int lengthInUnits) {
		this.cloneClass = cloneClass;
		this.location = location;
		this.component = component;
		this.startUnitIndexInElement = startUnitIndexInElement;
		this.lengthInUnits = lengthInUnits;
	}

	/** Returns the clone class this clone belongs to, or null if it was not added to one. */
	public @Nullable CloneClass getCloneClass() {
		return cloneClass;
	}

	/** Sets the clone class of this clone (see {@link CloneClass#add(Clone)}). */
	/* package */ void setCloneClass(@Nullable CloneClass cloneClass) {
		this.cloneClass = cloneClass;
	}

	/** Returns the text region covered by the clone. */
	public TextRegionLocation getLocation() {
		return location;
	}

	/** Returns the uniform path of the element containing the clone. */
	public String getUniformPath() {
		return location.getUniformPath();
	}

	/** Returns the component the clone was detected in, or null if detection was not component-aware. */
	public @Nullable String getComponent() {
		return component;
	}

	/** Returns the index of the first unit of the clone in its element. */
	public int getStartUnitIndexInElement() {
		return startUnitIndexInElement;
	}

	/** Returns the number of units covered by the clone. */
	public int getLengthInUnits() {
		return lengthInUnits;
	}

	/**
	 * Adds a gap to the clone. Gaps must be added in ascending order.
	 *
	 * @param gap
	 *            the inclusive range of unit indices in the element that is not part of the clone
	 */
	public void addGap(Region gap) {
		gaps.add(gap);
	}

	/** Returns the gaps of the clone as inclusive ranges of unit indices in the element, in ascending order. */
	public UnmodifiableList<Region> getGaps() {
		return CollectionUtils.asUnmodifiable(gaps);
	}

	/** Returns the number of gaps of the clone. */
	public int gapCount() {
		return gaps.size();
	}

	/** Returns whether the clone has gaps. */
	public boolean containsGaps() {
		return !gaps.isEmpty();
	}

	/** Returns the units covered by the clone, or null if they were not attached (see {@link #setUnits(List)}). */
	public @Nullable List<Unit> getUnits() {
		return units;
	}

	/** Attaches the units covered by the clone. */
	public void setUnits(List<Unit> units) {
		this.units = units;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Clone other)) {
			return false;
		}
		return startUnitIndexInElement == other.startUnitIndexInElement && lengthInUnits == other.lengthInUnits
				&& location.equals(other.location);
	}

	@Override
	public int hashCode() {
		return Objects.hash(location, startUnitIndexInElement, lengthInUnits);
	}

	@Override
	public String toString() {
		String result = location.toLocationString() + " [units " + startUnitIndexInElement + "+" + lengthInUnits
				+ ", gaps " + gaps.size() + "]";
		if (component != null) {
			result += " in component '" + component + "'";
		}
		return result;
	}
}
