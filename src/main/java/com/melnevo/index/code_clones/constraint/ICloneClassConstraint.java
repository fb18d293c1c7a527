package com.melnevo.index.code_clones.constraint;

import com.melnevo.index.code_clones.core.CloneClass;

/** A condition a detected clone class must satisfy to be reported. */
public interface ICloneClassConstraint {

	/** Returns whether the clone class satisfies the constraint. */
	boolean satisfied(CloneClass cloneClass);
}
