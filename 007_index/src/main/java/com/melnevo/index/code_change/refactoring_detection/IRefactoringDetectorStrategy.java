package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;

/** Abstracts the detection of refactorings at different levels (regions vs. methods) */
public interface IRefactoringDetectorStrategy<T extends MatchRegion> {

	/** Whether the delta only contains refactoring changes */
	boolean containsRefactoringsOnly(T matchRegion);
}
