package com.melnevo.index.code_change.refactoring_detection;

import eu.galriro.check.framework.scanner.ETokenType;

/**
 * Detects changes in integer or floating point literal casings. All other changes are ignored.
 */
public class NumberLiteralCasingChangeDetector implements ILocalRefactoringDetector {

	@Override
	public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {
		// Only applies when both current tokens are the same literal kind. Comparing an integer
		// with a floating point literal is left to other detectors.
		if (!(parallelTokenListIterator.bothMatchTypeSequence(0, ETokenType.INTEGER_LITERAL) ||
				parallelTokenListIterator.bothMatchTypeSequence(0, ETokenType.FLOATING_POINT_LITERAL))) {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}

		// For example, 10L and 10l compare equal, while 10L and 11L are a real change.
		if (parallelTokenListIterator.getOldTokenText().equalsIgnoreCase(parallelTokenListIterator.getNewTokenText())) {
			// case change within the number
			parallelTokenListIterator.next();
			return ELocalRefactoringDetectionResult.REFACTORING;
		}
		return ELocalRefactoringDetectionResult.REAL_CHANGE;
	}
}
