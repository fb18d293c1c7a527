/*
 * Narrows the refactoring-only check to plain match regions rather than methods.
 */
package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;

public interface IRegionRefactoringDetectorStrategy extends IRefactoringDetectorStrategy<MatchRegion> {
	@Override
	boolean containsRefactoringsOnly(MatchRegion childMatchRegion);
}
