package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MethodMatchRegion;

import java.util.List;

/**
 * Strategy for method-level match regions. addAllMatchedMethods supplies global context before
 * containsRefactoringsOnly is queried.
 */
public interface IMethodRefactoringDetectorStrategy extends IRefactoringDetectorStrategy<MethodMatchRegion> {

	/** Whether two methods contain only refactoring changes */
	@Override
	boolean containsRefactoringsOnly(MethodMatchRegion methodMatchRegion);

	/**
	 * Allows the strategy to incorporate the complete list of matched methods. The information of all matches can be
	 * used for refactorings that don't appear / or are hard to detect locally.
	 */
	void addAllMatchedMethods(List<MethodMatchRegion> matchedMethods);
}
