package com.melnevo.index.code_change.refactoring_detection;

/**
 * Detects refactorings on a token level.
 */
public interface ILocalRefactoringDetector {

    /**
     * Processes the next tokens. Returns <code>REFACTORING</code> or
     * <code>REAL_CHANGE</code>, if the current token can or cannot belong to a refactoring.
     * Returns <code>NO_DECISION</code> otherwise.
     */
    ELocalRefactoringDetectionResult process(ParallelTokenListIterator iterator);

}
