package com.melnevo.index.code_change.refactoring_detection.c_cpp;

import com.melnevo.index.code_change.refactoring_detection.ELocalRefactoringDetectionResult;
import com.melnevo.index.code_change.refactoring_detection.ILocalRefactoringDetector;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;

import eu.galriro.check.framework.scanner.ETokenType;

import java.util.EnumSet;

/**
 * Detects changes from a statement with direct-initialization syntax to statements that use Unified Initialization
 * <pre>
 *     A a(b);
 *     f(b);
 * </pre>
 * to
 * <pre>
 *     A a {b};
 *     f(b);
 * </pre>
 */
public class UnifiedInitializationExchangeDetector implements ILocalRefactoringDetector {

    @Override
    public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {

        // Our iterator is at (
        if (parallelTokenListIterator.skipFirstIfTypeAnyOf(EnumSet.of(ETokenType.EQ, ETokenType.LBRACE, ETokenType.LPAREN))) {
            // To find matching parenthesis we move our reference to index the opening parenthesis
            parallelTokenListIterator.getOldTokenListIterator().setTokenPos(parallelTokenListIterator.getOldTokenListIterator().getTokenPos() - 1);
            parallelTokenListIterator.getNewTokenListIterator().setTokenPos(parallelTokenListIterator.getNewTokenListIterator().getTokenPos() - 1);

            return ELocalRefactoringDetectionResult.REFACTORING;
        }

        // If the token right now is RBRACE or RPAREN
        // we assume everything up to the closing parenthesis has been handled by this scanner
        if (parallelTokenListIterator.skipFirstIfTypeAnyOf(EnumSet.of(ETokenType.RBRACE, ETokenType.RPAREN))) {
            return ELocalRefactoringDetectionResult.REFACTORING;
        }

        return ELocalRefactoringDetectionResult.NO_DECISION;
    }

}
