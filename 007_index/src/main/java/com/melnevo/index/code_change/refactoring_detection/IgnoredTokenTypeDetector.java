/*
 * Skips the configured token types on both the old and the new side of a parallel token iterator,
 * and reports any skip as a refactoring step.
 */
package com.melnevo.index.code_change.refactoring_detection;

import eu.galriro.check.framework.scanner.ETokenType;

import java.util.EnumSet;

/** Ignores the given token types. */
public class IgnoredTokenTypeDetector implements ILocalRefactoringDetector {

    private final EnumSet<ETokenType> ignoredTokenTypes;

    public IgnoredTokenTypeDetector(EnumSet<ETokenType> ignoredTokenTypes) {
        this.ignoredTokenTypes = ignoredTokenTypes;
    }

    @Override
    public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {
        // Both sides are skipped before the check, so a skip on one side still lets the other side
        // advance past its ignored tokens.
        boolean hasSkippedOldTokens = parallelTokenListIterator.getOldTokenListIterator()
                .skipTokens(ignoredTokenTypes);
        boolean hasSkippedNewTokens = parallelTokenListIterator.getNewTokenListIterator()
                .skipTokens(ignoredTokenTypes);
        if (hasSkippedOldTokens || hasSkippedNewTokens) {
            return ELocalRefactoringDetectionResult.REFACTORING;
        }
        return ELocalRefactoringDetectionResult.NO_DECISION;
    }

}
