package com.melnevo.index.code_change.refactoring_detection.java;

import com.melnevo.index.code_change.refactoring_detection.ELocalRefactoringDetectionResult;
import com.melnevo.index.code_change.refactoring_detection.ILocalRefactoringDetector;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.typetracker.TypedVariable;

/**
 * Java permits the `this` prefix for accessing fields, but also some other reference types. We can by majority say that
 * a `this` inserted was a refactoring and not a real change.
 */
public class ThisKeywordInsertionDetector implements ILocalRefactoringDetector {

	@Override
	public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {
		// A "this." present on only one side is skipped first, so the current tokens are the
		// accessed names that follow it.
		if (!parallelTokenListIterator.skipIfMatchesInAnyDirection(ETokenType.THIS, getThisAppendix())) {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}

		String oldVariableName = parallelTokenListIterator.getOldTokenText();
		String newVariableName = parallelTokenListIterator.getNewTokenText();
		// A type info hit means the name resolves to a local variable or parameter. Adding "this."
		// would then change which variable is referenced, so it is not a refactoring.
		TypedVariable oldVariable = parallelTokenListIterator.getOldTypeInfo(oldVariableName);
		TypedVariable newVariable = parallelTokenListIterator.getNewTypeInfo(newVariableName);

		// The names must also be equal; "this.a" replacing "b" is a real change.
		if (oldVariable == null && newVariable == null && oldVariableName.equals(newVariableName)) {
			return ELocalRefactoringDetectionResult.REFACTORING;
		}

		return ELocalRefactoringDetectionResult.REAL_CHANGE;
	}

	/**
	 * Subclasses may override this to use a different separator after this.
	 */
	protected ETokenType getThisAppendix() {
		return ETokenType.DOT;
	}

}
