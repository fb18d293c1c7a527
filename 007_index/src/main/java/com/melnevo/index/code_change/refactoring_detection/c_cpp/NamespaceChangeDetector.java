package com.melnevo.index.code_change.refactoring_detection.c_cpp;

import com.melnevo.index.code_change.refactoring_detection.ELocalRefactoringDetectionResult;
import com.melnevo.index.code_change.refactoring_detection.ILocalRefactoringDetector;
import com.melnevo.index.code_change.refactoring_detection.MethodCallPatternMapping;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;
import com.melnevo.index.code_change.refactoring_detection.TypeAwareTokenListIterator;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;

import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;

/**
 * Detects changes from a method invocation to a functionally equivalent method invocation with a different namespace.
 * E.g. method invocations inside of an anonymous namespace change to its fully qualified form.
 * <pre>
 *     namespace {
 *         A();
 *     }
 * </pre>
 * to
 * <pre>
 *    (anonymous namespace)::A()
 * </pre>
 */
public class NamespaceChangeDetector implements ILocalRefactoringDetector {

    /**
     * Group 1 is the possibly scope-qualified name in front of the call parenthesis.
     */
    private static final TokenTypePattern METHOD_CALL_PATTERN = new TokenTypePattern(
            "(<IDENTIFIER>(<SCOPE><IDENTIFIER>)*)<LPAREN>");

    private MethodCallPatternMapping methodIdMappings;

    public NamespaceChangeDetector(MethodCallPatternMapping methodIdMapping) {
        methodIdMappings = methodIdMapping;
    }

    @Override
    public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {

        // Also covers the case where the iterator already sits one token past the start of the
        // call name.
        boolean matchesAtPreviousPosition = parallelTokenListIterator.bothMatchTypeSequence(-1, ETokenType.IDENTIFIER) &&
                parallelTokenListIterator.bothMatchTypePattern(-1,METHOD_CALL_PATTERN);

        if (parallelTokenListIterator.bothMatchTypeSequence(0, ETokenType.IDENTIFIER) &&
                parallelTokenListIterator.bothMatchTypePattern(0, METHOD_CALL_PATTERN) || matchesAtPreviousPosition) {

            // Both calls only count as equivalent if the known method mapping links them
            String oldMethodCall = getMethodCall(parallelTokenListIterator.getOldTokenListIterator(), matchesAtPreviousPosition);
            String newMethodCall = getMethodCall(parallelTokenListIterator.getNewTokenListIterator(), matchesAtPreviousPosition);

            if (oldMethodCall == null || newMethodCall == null) {
                return ELocalRefactoringDetectionResult.NO_DECISION;
            }

            // The calls may differ only when their names and parameter counts are linked by a
            // known method mapping. Otherwise the difference is a real change.
            if(!methodIdMappings.containsMethodCallMapping(oldMethodCall, newMethodCall)) {
                return ELocalRefactoringDetectionResult.REAL_CHANGE;
            }

            // Iterate until the method calls diverge
            while (parallelTokenListIterator.hasMoreTokens() && parallelTokenListIterator.tokenNameAndTypesEqual()) {
                // Reaching the '(' while the tokens are still equal means only the call's name
                // prefix differed.
                if(parallelTokenListIterator.bothMatchTypeSequence(0, ETokenType.LPAREN)) {
                    return ELocalRefactoringDetectionResult.REFACTORING;
                }
                parallelTokenListIterator.next();
            }
        }
        return ELocalRefactoringDetectionResult.NO_DECISION;
    }

    /**
     * Returns an identifier of the following form:
     *
     * name[#name]*#nbrOfParam
     */
    private static String getMethodCall(TypeAwareTokenListIterator tokenListIterator, boolean includePreviousToken) {
        StringBuilder builder = new StringBuilder();
        if (includePreviousToken) {
            // When the call starts one token back, that token's text starts the identifier.
            builder.append(tokenListIterator.getToken(tokenListIterator.getTokenPos() - 1).getText());
        } else {
            builder.append(tokenListIterator.getCurrentToken().getText());
        }
        IToken token = tokenListIterator.getCurrentToken();
        // Advances the iterator to the '(' so the parameter count can start there. Every
        // identifier on the way is joined with '#', e.g. "ns::A(x, y)" gives "ns#A#2".
        while (token.getType() != ETokenType.LPAREN && tokenListIterator.hasCurrentToken()) {
            tokenListIterator.incTokenPos(1);
            token = tokenListIterator.getCurrentToken();
            if (token.getType() == ETokenType.IDENTIFIER) {
                builder.append('#');
                builder.append(token.getText());
            }
        }
        builder.append('#');
        int parameterCount = getParameterCount(tokenListIterator);
        if (parameterCount == -1) {
            // if we could not identify parameters it indicates a compile error
            return null;
        }
        builder.append(parameterCount);
        return builder.toString();
    }

    /**
     * Counts the number of parameters of a method call.
     * It assumes that the current token in the {@code tokenListIterator} corresponds to a '('
     */
    private static int getParameterCount(TypeAwareTokenListIterator tokenListIterator) {
        // No token follows the opening parenthesis
        if (tokenListIterator.getTokenPos() >= tokenListIterator.size() - 1) {
            return -1;
        }
        // We are at f ( )
        if (tokenListIterator.getToken(tokenListIterator.getTokenPos() + 1).getType() == ETokenType.RPAREN) {
            return 0;
        }

        // The position is restored afterwards, so callers stay at the '('.
        int parameterStart = tokenListIterator.getTokenPos();
        int parameters = 1;
        int nestingCounter = 0;
        while (tokenListIterator.hasCurrentToken()) {
            IToken token = tokenListIterator.getCurrentToken();

            // The opening '(' itself raises nesting to 1, so only commas at depth 1 separate
            // arguments. For example, "f(a, g(b, c))" counts 2.
            if (EnumSet.of(ETokenType.LPAREN, ETokenType.LBRACE, ETokenType.LBRACK).contains(token.getType())) {
                nestingCounter++;
            } else if (EnumSet.of(ETokenType.RPAREN, ETokenType.RBRACE, ETokenType.RBRACK).contains(token.getType())) {
                nestingCounter--;
            }

            // We have done an entire cycle ( a ( a ) )
            if (nestingCounter == 0 && token.getType() == ETokenType.RPAREN) {
                break;
            }

            // Nested brackets lift depth above 1, so their commas are skipped.
            if (nestingCounter == 1 && token.getType() == ETokenType.COMMA) {
                parameters++;
            }

            tokenListIterator.incTokenPos(1);
        }
        tokenListIterator.setTokenPos(parameterStart);
        return parameters;
    }
}
