package com.melnevo.index.code_clones.constraint;

import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;

import java.util.List;

/**
 * Requires that a clone class holds at least two clones that are not mostly the same code: clones in different files,
 * or clones in the same file whose starts lie at least the minimal clone length (in units) apart, so that each covers
 * at least that many units the other does not. Classes made only of strongly overlapping clones stem from repetitive
 * code and are left out.
 */
public class MinimalOverlappingConstraint implements ICloneClassConstraint {

	/** The minimal clone length in units. */
	private final int minCloneLength;

	/** Constructor. */
	public MinimalOverlappingConstraint(int minCloneLength) {
		this.minCloneLength = minCloneLength;
	}

	@Override
	public boolean satisfied(CloneClass cloneClass) {
		List<Clone> clones = cloneClass.getClones();
		for (int i = 0; i < clones.size(); i++) {
			for (int j = i + 1; j < clones.size(); j++) {
				if (!overlapTooMuch(clones.get(i), clones.get(j))) {
					return true;
				}
			}
		}
		return false;
	}

	/** Returns whether both clones lie in the same file with starts less than the minimal clone length apart. */
	private boolean overlapTooMuch(Clone first, Clone second) {
		if (!first.getUniformPath().equals(second.getUniformPath())) {
			return false;
		}
		return Math.abs(first.getStartUnitIndexInElement() - second.getStartUnitIndexInElement()) < minCloneLength;
	}
}
