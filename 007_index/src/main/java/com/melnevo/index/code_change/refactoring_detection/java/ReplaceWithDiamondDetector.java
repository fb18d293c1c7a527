package com.melnevo.index.code_change.refactoring_detection.java;

import com.melnevo.index.code_change.refactoring_detection.ELocalRefactoringDetectionResult;
import com.melnevo.index.code_change.refactoring_detection.ILocalRefactoringDetector;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;

import eu.galriro.check.framework.scanner.ETokenType;

import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;

/**
 * Detection of Java's "<>" replacing type parameters.
 */
public class ReplaceWithDiamondDetector implements ILocalRefactoringDetector {

	/**
	 * The previous token on both sides must be "<". After that, a qualified type list closed by
	 * ">" on one side and a bare ">" on the other marks a change to the diamond form in either
	 * direction.
	 */
	@Override
	public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {
		// check that we are "in a generic class type definition"
		if (parallelTokenListIterator.bothMatchTypeSequence(-1, ETokenType.LT)) {
			// check if there is a match on the forward and backward side
			if (parallelTokenListIterator.skipIfMatchesInAnyDirection(
					new TokenTypePattern("<IDENTIFIER>(<DOT><IDENTIFIER>)*<GT>"), new TokenTypePattern("<GT>"))) {
				// The matched tokens have already been skipped, so the caller continues after the
				// type arguments.
				return ELocalRefactoringDetectionResult.REFACTORING;
			}
		}
		return ELocalRefactoringDetectionResult.NO_DECISION;
	}
}
