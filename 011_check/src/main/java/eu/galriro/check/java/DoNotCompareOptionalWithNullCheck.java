/*
 * Reports == or != comparisons between null and a variable whose declared type is Optional.
 * execute collects statements nested in methods, and processEntity scans each statement's own
 * start tokens for the two operators, testing the single tokens on either side.
 * nullComparisonCheck resolves the variable through the statement's scoped type lookup, and a hit
 * is reported over the range from the left to the right operand.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;

import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Checks for instances of Optional that are compared with <code>null</code>.
 */
@Check(id = "cqse-do-not-compare-optional-with-null", languages = { ELanguage.JAVA }, parameters = {
        ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION })
public class DoNotCompareOptionalWithNullCheck extends CheckImplementationBase {

    // Matches both equality operators; other comparisons are ignored.
    private static final ITokenMatcher COMPARE_OPERATORS = 
            ITokenMatcher.anyOfType(ETokenType.EQEQ, ETokenType.NOTEQ);

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute() throws CheckException {
        // Only statements inside methods are collected; the always-true predicate accepts every
        // method.
        List<ShallowEntity> statementsInMethod = ShallowEntityTraversalUtils.findNestedEntities(
                context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD, method -> true,
                EShallowEntityType.STATEMENT);

        for (ShallowEntity statementInMethod : statementsInMethod) {
            processEntity(statementInMethod);
        }
    }

    private void processEntity(ShallowEntity entity) throws CheckException {
        UnmodifiableList<IToken> tokens = entity.ownStartTokens();

        List<Integer> compareIndices = TokenStreamUtils.findAll(tokens, COMPARE_OPERATORS);

        for (int compareIndex : compareIndices) {
            // Operands are the single tokens next to the operator, so x == null is tested while
            // (x) == null is not, because its left token is a parenthesis.
            IToken leftOperand = tokens.get(compareIndex - 1);
            IToken rightOperand = tokens.get(compareIndex + 1);

            // Both orders are tried so that null == opt is caught as well; the message names
            // whichever operand is the Optional.
            if (nullComparisonCheck(entity, leftOperand, rightOperand)) {
                buildFinding("Instance of Optional `" + leftOperand.getText() + "` should not be compared to `null`",
                        buildLocation().betweenTokens(leftOperand, rightOperand)).createAndStore();
            } else if (nullComparisonCheck(entity, rightOperand, leftOperand)) {
                buildFinding("Instance of Optional `" + rightOperand.getText() + "` should not be compared to `null`",
                        buildLocation().betweenTokens(leftOperand, rightOperand)).createAndStore();
            }
        }
    }

    private boolean nullComparisonCheck(ShallowEntity entity, IToken firstOperand, IToken secondOperand)
            throws CheckException {

        // Resolution always uses the FILTERED view here, whatever getCodeViewOption() returns.
        ScopedTypeLookup types = context.getTypeResolution(ECodeViewOption.FILTERED).getTypeLookup(entity);

        String firstOperandName = firstOperand.getText();
        ETokenType secondOperandType = secondOperand.getType();

        // containsVariable guards the getTypeInfo call; generic arguments are dropped, so
        // Optional<String> compares as Optional.
        if (types.containsVariable(firstOperandName)
                && types.getTypeInfo(firstOperandName).getTypeNameWithoutGenericTypeParameter().equals("Optional")
                && secondOperandType == ETokenType.NULL_LITERAL) {
            return true;
        }

        return false;
    }
}
