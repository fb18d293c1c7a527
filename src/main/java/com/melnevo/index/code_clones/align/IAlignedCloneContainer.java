package com.melnevo.index.code_clones.align;

import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;

import java.util.Collection;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * Collects the clone classes created by the {@link CloneAstAligner}. Aligning different clone classes may yield the
 * same clone; the container maps each aligned clone to its clone class, so that such classes are joined.
 */
public interface IAlignedCloneContainer {

	/** Returns the aligned clone class holding a clone equal to the given one, or null if there is none. */
	CloneClass getCloneClass(Clone clone);

	/** Registers the given clone as a member of the given aligned clone class. */
	void putCloneClass(Clone clone, CloneClass cloneClass);

	/** Returns all aligned clone classes. */
	Collection<CloneClass> getAllCloneClasses();

	/**
	 * Creates an aligned clone for the given region of the element of the given (unaligned) clone, with the
	 * properties the container needs (e.g. the component of the origin clone).
	 */
	Clone createCompatibleNewClone(Clone originClone, TextRegionLocation location, int startUnitIndexInElement,
			int lengthInUnits);
}
