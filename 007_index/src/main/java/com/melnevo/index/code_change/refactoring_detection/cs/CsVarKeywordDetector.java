package com.melnevo.index.code_change.refactoring_detection.cs;

import com.melnevo.index.code_change.refactoring_detection.ELocalRefactoringDetectionResult;
import com.melnevo.index.code_change.refactoring_detection.ILocalRefactoringDetector;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;

import eu.galriro.check.framework.scanner.ETokenType;

/**
 * Detection of use of the var keyword. It can be assumed that any difference involving the use of the var keyword were
 * refactorings.
 */
public class CsVarKeywordDetector implements ILocalRefactoringDetector {

	@Override
	public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {
		// Only the current token of each side is inspected, and neither iterator is advanced here.
		ETokenType newTokenType = parallelTokenListIterator.getNewTokenListIterator().getCurrentToken().getType();
		ETokenType oldTokenType = parallelTokenListIterator.getOldTokenListIterator().getCurrentToken().getType();
		// A var on either side is enough, so both adding and removing var count as refactorings.
		if (newTokenType != ETokenType.VAR && oldTokenType != ETokenType.VAR) {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}
		return ELocalRefactoringDetectionResult.REFACTORING;
	}
}
