package com.melnevo.index.code_clones.core;

/**
 * A synthetic {@link Unit} that takes the place of a region of units removed by the normalization (e.g. repetitive
 * code). It keeps the position of the first removed unit, but never takes part in a clone, so no clone spans the
 * removed region.
 */
public class SentinelUnit extends Unit {

	/** Prefix of the content of sentinel units, which does not occur in normalized code. */
	private static final String SENTINEL_CONTENT_PREFIX = "#sentinel#";

	/** Constructor. Creates a sentinel at the position of the given unit. */
	public SentinelUnit(Unit unit) {
		super(unit.getFilteredStartOffset(), unit.getFilteredEndOffset(),
				SENTINEL_CONTENT_PREFIX + unit.getIndexInElement(), unit.getUnnormalizedContent(),
				unit.getElementUniformPath(), unit.getIndexInElement());
	}

	@Override
	public boolean isSynthetic() {
		return true;
	}
}
