/*
 * Picks the refactoring detector strategy for a source language, handing the caller's rename
 * detector to each language-specific strategy and falling back to a comment-only strategy for all
 * other languages.
 */
package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;
import com.melnevo.index.code_change.refactoring_detection.abap.AbapMethodRefactoringDetectorStrategy;
import com.melnevo.index.code_change.refactoring_detection.c_cpp.CppAndCMethodRefactoringDetectorStrategy;
import com.melnevo.index.code_change.refactoring_detection.cs.CsMethodRefactoringDetectorStrategy;
import com.melnevo.index.code_change.refactoring_detection.java.JavaMethodRefactoringDetectorStrategy;
import com.melnevo.index.code_change.refactoring_detection.other.CommentFilteringOnlyRefectoringDetector;

import eu.galriro.check.framework.scanner.ELanguage;

public class RefactoringDetectorStrategyFactory {

    /**
     * @param language
     *            determines the programming language for which the strategy shall be created
     * @param renameDetector
     *            the {@link RenameDetector} this strategy may use for identifying renamings
     * @return returns a strategy for the specified {@link ELanguage} and {@code renameDetector}.
     */
    public static IRefactoringDetectorStrategy<? extends MatchRegion> createRefactoringDetectorStrategy(
            ELanguage language, RenameDetector renameDetector) {

        // Declared with a raw type so each concrete strategy can be assigned here, whatever match
        // region type it is parameterised with; the wildcard return type hides this from callers.
        IRefactoringDetectorStrategy strategy;

        // Switching on a null language throws a NullPointerException, so callers must pass a
        // value.
        switch (language) {
        case ABAP:
            strategy = new AbapMethodRefactoringDetectorStrategy(renameDetector);
            break;
        case CS:
            strategy = new CsMethodRefactoringDetectorStrategy(renameDetector);
            break;
        case JAVA:
            strategy = new JavaMethodRefactoringDetectorStrategy(renameDetector);
            break;
        case CPP:
            // C++ and C share one strategy class, which is told which language to handle through
            // the enum argument.
            strategy = new CppAndCMethodRefactoringDetectorStrategy(ELanguage.CPP, renameDetector);
            break;
        case C:
            strategy = new CppAndCMethodRefactoringDetectorStrategy(ELanguage.C, renameDetector);
            break;

        // Strategies for unlisted languages get no rename detector.
        default:
            strategy = new CommentFilteringOnlyRefectoringDetector();
            break;
        }
        return strategy;
    }

}
