/*
 * Sets up refactoring detection for C#: the C-like base is configured for C# with the given rename
 * detector, and a var-keyword detector is added.
 */
package com.melnevo.index.code_change.refactoring_detection.cs;

import com.melnevo.index.code_change.refactoring_detection.CLikeMethodRefactoringDetectorStrategyBase;
import com.melnevo.index.code_change.refactoring_detection.RenameDetector;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Refactoring detector strategy for C#.
 */
public class CsMethodRefactoringDetectorStrategy extends CLikeMethodRefactoringDetectorStrategyBase {

	public CsMethodRefactoringDetectorStrategy(RenameDetector renameDetector) {
		super(ELanguage.CS, renameDetector);
		// That detector reports a refactoring whenever either side's current token is var.
		detectors.add(new CsVarKeywordDetector());
	}
}
