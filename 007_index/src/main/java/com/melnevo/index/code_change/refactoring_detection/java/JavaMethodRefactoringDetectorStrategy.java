/*
 * Sets up refactoring detection for Java: the C-like base is configured for Java with the given
 * rename detector, a detector for the diamond operator replacing type arguments is added, and
 * final tokens are declared ignored.
 */
package com.melnevo.index.code_change.refactoring_detection.java;

import com.melnevo.index.code_change.refactoring_detection.CLikeMethodRefactoringDetectorStrategyBase;
import com.melnevo.index.code_change.refactoring_detection.RenameDetector;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;

import java.util.EnumSet;

/**
 * Refactorings in Java.
 */
public class JavaMethodRefactoringDetectorStrategy extends CLikeMethodRefactoringDetectorStrategyBase {

	public JavaMethodRefactoringDetectorStrategy(RenameDetector renameDetector) {
		super(ELanguage.JAVA, renameDetector);
		detectors.add(new ReplaceWithDiamondDetector());
	}

	@Override
	protected EnumSet<ETokenType> getIgnoredTokenTypes() {
		// EnumSet.of builds a new set on each call.
		return EnumSet.of(ETokenType.FINAL);
	}
}
