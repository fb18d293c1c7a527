/*
 * Adapts the shared method refactoring detection to ABAP. It tells the base class which token
 * types may be renamed or ignored, and it recognizes ABAP call forms such as =>, ->, interface ~
 * calls, SUBMIT, MODULE, PERFORM and CALL FUNCTION with a literal name. Call names are compared
 * with case and enclosing quotes removed, and field symbols are looked up under their bracketed
 * name. Statements are compared only after a single-parameter call with a named parameter has been
 * rewritten to the unnamed form.
 */
package com.melnevo.index.code_change.refactoring_detection.abap;

import com.melnevo.index.code_change.refactoring_detection.ELocalRefactoringDetectionResult;
import com.melnevo.index.code_change.refactoring_detection.MethodRefactoringDetectorStrategyBase;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;
import com.melnevo.index.code_change.refactoring_detection.RenameDetector;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.sourcecode.pattern.EnumPatternMatcher;
import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;
import org.solmerio.lib.commons.algo.Diff;

public class AbapMethodRefactoringDetectorStrategy extends MethodRefactoringDetectorStrategyBase {
    /**
     * Group 2 captures the text between single quotes and group 3 the text between backticks, so
     * replacing with "$2$3" keeps only the one that matched; 'z_func' and `z_func` both become
     * z_func.
     */
    private static final String REGEX_ENCLOSING_QUOTE = "('([^']*)'|`([^`]*)`)";
    /**
     * Group 1 covers the parameter name and the equals sign. The value must be exactly one token,
     * so m( p = a + b ) does not match.
     */
    private static final TokenTypePattern SINGLE_PARAMETER_METHOD_CALL_PATTERN = new TokenTypePattern(
            "(?:<ARROW>|<EQGT>)<IDENTIFIER><LPAREN>(<IDENTIFIER><EQ>).<RPAREN>");

    public AbapMethodRefactoringDetectorStrategy(RenameDetector renameDetector) {
        super(ELanguage.ABAP, renameDetector);
    }

    @Override
    protected EnumSet<ETokenType> getRenameableTokenTypes() {
        return EnumSet.of(ETokenType.IDENTIFIER, ETokenType.CHARACTER_LITERAL,
                ETokenType.STRING_LITERAL);
    }

    @Override
    protected boolean isMethodInvocation(ParallelTokenListIterator tokenListIterator) {
        // A call counts only if the old and new tokens both fit the same shape around the current
        // token. For example, offset -2 with ARROW, LPAREN, STRING_LITERAL covers a dynamic call
        // ->( `NAME` ) whose current token is the literal, and offset -3 covers obj->intf~meth
        // where the current token is meth.
        return tokenListIterator.bothMatchTypeSequence(-1, ETokenType.EQGT, ETokenType.IDENTIFIER) ||
                tokenListIterator.bothMatchTypeSequence(-2, ETokenType.EQGT, ETokenType.LPAREN, ETokenType.CHARACTER_LITERAL) ||
                tokenListIterator.bothMatchTypeSequence(-2, ETokenType.EQGT, ETokenType.LPAREN, ETokenType.STRING_LITERAL) ||
                tokenListIterator.bothMatchTypeSequence(-1, ETokenType.ARROW, ETokenType.IDENTIFIER) ||
                tokenListIterator.bothMatchTypeSequence(-2, ETokenType.ARROW, ETokenType.LPAREN, ETokenType.CHARACTER_LITERAL) ||
                tokenListIterator.bothMatchTypeSequence(-2, ETokenType.ARROW, ETokenType.LPAREN, ETokenType.STRING_LITERAL) ||
                tokenListIterator.bothMatchTypeSequence(-1, ETokenType.SUBMIT, ETokenType.IDENTIFIER) ||
                tokenListIterator.bothMatchTypeSequence(-1, ETokenType.MODULE, ETokenType.IDENTIFIER) ||
                tokenListIterator.bothMatchTypeSequence(-3, ETokenType.ARROW, ETokenType.IDENTIFIER, ETokenType.TILDE, ETokenType.IDENTIFIER) ||
                tokenListIterator.bothMatchTypeSequence(-1, ETokenType.PERFORM, ETokenType.IDENTIFIER) ||
                tokenListIterator.bothMatchTypeSequence(-2, ETokenType.CALL, ETokenType.FUNCTION, ETokenType.STRING_LITERAL) ||
                tokenListIterator.bothMatchTypeSequence(-2, ETokenType.CALL, ETokenType.FUNCTION, ETokenType.CHARACTER_LITERAL);
    }

    @Override
    protected ELocalRefactoringDetectionResult detectMethodRename(ParallelTokenListIterator tokenListIterator) {
        if (isMethodInvocation(tokenListIterator)) {
            // ABAP names are case-insensitive, so CALL FUNCTION 'Z_A' and CALL FUNCTION `z_a` both
            // reduce to z_a before the base-class rename check runs.
            String oldMethodName = tokenListIterator.getOldTokenText().toLowerCase()
                    .replaceAll(REGEX_ENCLOSING_QUOTE, "$2$3");
            String newMethodName = tokenListIterator.getNewTokenText().toLowerCase()
                    .replaceAll(REGEX_ENCLOSING_QUOTE, "$2$3");

            return detectMethodRename(oldMethodName, newMethodName);
        }
        return ELocalRefactoringDetectionResult.NO_DECISION;
    }

    @Override
    protected ELocalRefactoringDetectionResult detectVariableRename(ParallelTokenListIterator tokenListIterator) {
        // For a field symbol such as <fs>, the angle brackets are put back around the identifier
        // text to build the lookup key; every other case goes to the base-class logic.
        if (tokenListIterator.bothMatchTypeSequence(-1, ETokenType.LT, ETokenType.IDENTIFIER, ETokenType.GT)) {
            TypedVariable oldVariable = tokenListIterator.getOldTypeInfo("<" + tokenListIterator.getOldTokenText() + ">");
            TypedVariable newVariable = tokenListIterator.getNewTypeInfo("<" + tokenListIterator.getNewTokenText() + ">");

            return detectVariableRename(tokenListIterator, oldVariable, newVariable);
        }
        return super.detectVariableRename(tokenListIterator);
    }

    @Override
    protected boolean childrenDeltaContainsRefactoringsOnly(
            Diff.Delta<ShallowEntity> delta) {
        // Always false for ABAP, so a delta among child entities is never accepted as consisting
        // of refactorings alone.
        return false;
    }

    @Override
    protected EnumSet<ETokenType> getIgnoredTokenTypes() {
        return EnumSet.of(ETokenType.CHANGING, ETokenType.IMPORTING, ETokenType.EXPORTING, ETokenType.RECEIVING);
    }

    @Override
    protected boolean areStatementsEqual(ShallowEntity oldEntity, List<IToken> oldTokens, ShallowEntity newEntity,
                                         List<IToken> newTokens) {
        // Both sides are normalized first so that m( p = v ) and m( v ) reach the base comparison
        // as the same token sequence.
        List<IToken> normalizedOldTokens = normalizeSingleParameterMethodCalls(oldTokens);
        List<IToken> normalizedNewTokens = normalizeSingleParameterMethodCalls(newTokens);

        return super.areStatementsEqual(oldEntity, normalizedOldTokens, newEntity, normalizedNewTokens);
    }

    /**
     * Replaces Abap method calls invoked with a single parameter in a the form of {@code methodName( PARAM_NAME = PARAM_VALUE )}
     * with its equivalent form {@code methodName( PARAM_VALUE )} method calls.
     */
    private static List<IToken> normalizeSingleParameterMethodCalls(List<IToken> oldTokens) {
        EnumPatternMatcher matcher = SINGLE_PARAMETER_METHOD_CALL_PATTERN.matcher(oldTokens);
        // Without a match the given list is returned as is.
        if (!matcher.find()) {
            return oldTokens;
        }
        // The change is made on a copy, so the caller's list is not altered.
        List<IToken> result = new ArrayList<>(oldTokens);
        // Only the first match is removed, turning ->m( p = v ) into ->m( v ).
        result.subList(matcher.start(1), matcher.end(1)).clear();
        return result;
    }
}
