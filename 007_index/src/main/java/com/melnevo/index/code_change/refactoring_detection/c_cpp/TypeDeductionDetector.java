/*
 * Treats swapping an explicit type for auto, or auto for an explicit type, as a refactoring. When
 * either side's current token is auto, both sides step past one token. Then only the side without
 * auto advances until the two token streams line up again, and if they do, the difference was only
 * the type.
 */
package com.melnevo.index.code_change.refactoring_detection.c_cpp;

import com.melnevo.index.code_change.refactoring_detection.ELocalRefactoringDetectionResult;
import com.melnevo.index.code_change.refactoring_detection.ILocalRefactoringDetector;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;
import com.melnevo.index.code_change.refactoring_detection.TypeAwareTokenListIterator;

import eu.galriro.check.framework.scanner.ETokenType;

public class TypeDeductionDetector implements ILocalRefactoringDetector {

    @Override
    public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {
        boolean oldWithAuto = parallelTokenListIterator.getOldTokenListIterator().getCurrentToken().getType() == ETokenType.AUTO;
        boolean newWithAuto = parallelTokenListIterator.getNewTokenListIterator().getCurrentToken().getType() == ETokenType.AUTO;

        if (oldWithAuto || newWithAuto) {

            TypeAwareTokenListIterator withoutAuto = parallelTokenListIterator.getOldTokenListIterator();
            if (oldWithAuto) {
                withoutAuto = parallelTokenListIterator.getNewTokenListIterator();
            }

            if (parallelTokenListIterator.hasMoreTokens()) {
                parallelTokenListIterator.next();
            }

            // we skip all tokens until we are at the position that corresponds to the position of the parallelTokenListIterator
            while (parallelTokenListIterator.hasMoreTokens() && !parallelTokenListIterator.tokenNameAndTypesEqual() && withoutAuto.hasCurrentToken()) {
                // For old std::string s and new auto s, the first step leaves old at :: and new at
                // s; old then advances through string to s.
                withoutAuto.incTokenPos(1);
            }

            // Running out of tokens before the streams realign yields no decision rather than a
            // refactoring.
            if (parallelTokenListIterator.hasMoreTokens() && parallelTokenListIterator.tokenNameAndTypesEqual()) {
                return ELocalRefactoringDetectionResult.REFACTORING;
            }
        }
        return ELocalRefactoringDetectionResult.NO_DECISION;
    }
}
