/*
 * Finds for statements whose step modifies a variable that an enclosing for header defines but
 * that the inner condition never mentions, and records one finding per such variable at the inner
 * loop's start line. It works only on header tokens. The two semicolons split a header into init,
 * condition and step. Init yields names followed by an assignment operator (= or Go's :=).
 * Condition yields every identifier. Step yields the targets of assignment operators and ++/--.
 */
package eu.galriro.check.cross_language;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Avoid jumbled loop modifications: Detects for statements whose step modifies a variable that is defined by an
 * enclosing for statement and does not occur in the condition of the inner for statement.
 */
@Check(id = "cqse-avoid-jumbled-for-loop-modifications", languages = {
    ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.CS, ELanguage.JAVA, ELanguage.JAVASCRIPT, ELanguage.PHP, ELanguage.SWIFT,
    ELanguage.GROOVY, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.GO }, parameters = {
        ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AvoidJumbledLoopModificationsCheck extends CheckImplementationBase {

    // MessageFormat puts the offending variable name in place of {0}.
    private static final String FINDINGS_MESSAGE = "Avoid jumbled loop modifications (jumbled variable: {0})";
    // Compound operators are included so that a step like `i += 2` counts as modifying i, not only
    // `i = i + 2`.
    private static final ITokenMatcher ASSIGNMENT_OPERATORS = ITokenMatcher.anyOfType(ETokenType.EQ, ETokenType.PLUSEQ, ETokenType.MINUSEQ,
            ETokenType.MULTEQ, ETokenType.DIVEQ, ETokenType.MODEQ, ETokenType.ANDEQ, ETokenType.OREQ,
            ETokenType.XOREQ, ETokenType.LSHIFTEQ, ETokenType.RSHIFTEQ, ETokenType.URSHIFTEQ);

    @Override
    public void execute() throws CheckException {

        List<ShallowEntity> statementsInForLoop = ShallowEntityTraversalUtils.findNestedEntities(
                context.getAbstractSyntaxTree(getCodeViewOption()),
                EnumSet.of(EShallowEntityType.STATEMENT),
                statement -> "for".equals(statement.getSubtype()),
                EnumSet.of(EShallowEntityType.STATEMENT));

        for (ShallowEntity statementInForLoop : statementsInForLoop) {
            // Repeats the subtype test, so only for statements from the search result reach
            // processEntity.
            if ("for".equals(statementInForLoop.getSubtype())) {
                processEntity(statementInForLoop);
            }
        }
    }

    private void processEntity(ShallowEntity entity) {

        List<IToken> tokens = entity.ownStartTokens();

        // Requires exactly two semicolons, the classic init; condition; step header. Headers such
        // as `for (x : xs)` have none and are skipped.
        if (TokenStreamUtils.count(tokens, ETokenType.SEMICOLON) != 2) {
            return;
        }

        Set<String> parentLoopVariables = getParentLoopVariables(entity);

        Set<String> conditionVariables = extractAllVariablesFromCondition(tokens);

        Set<String> stepVariables = extractStepVariables(tokens);

        // Narrows the enclosing loops' variables to those the step also modifies. Example: outer
        // `for (i = 0; i < n; i++)`, inner `for (j = 0; j < m; i++)` gives parents {i} and step
        // {i}. The condition gives {j, m}, so i is reported.
        parentLoopVariables.retainAll(stepVariables);
        for (String variable: parentLoopVariables) {
            if (!conditionVariables.contains(variable)) {
                buildFinding(MessageFormat.format(FINDINGS_MESSAGE, variable),
                        buildLocation().forLine(entity.getStartLine())).createAndStore();
            }
        }
    }

    private Set<String> getParentLoopVariables(ShallowEntity entity) {
        ShallowEntity parentEntity = entity.getParent();
        Set<String> variables = new HashSet<>();

        // Climbs while ancestors are statements, so for loops separated by other statements still
        // contribute. The walk stops at the first non-statement ancestor or at the root.
        while (parentEntity != null && parentEntity.getType() == EShallowEntityType.STATEMENT) {
            List<IToken> parentTokens = parentEntity.ownStartTokens();

            // Enclosing loops follow the same two-semicolon rule, so their init section can be
            // located.
            if ((parentEntity.getSubtype().equals("for")) && (TokenStreamUtils.count(parentTokens, ETokenType.SEMICOLON) == 2)) {
                variables.addAll(extractDefinedVariables(parentTokens));
            }

            parentEntity = parentEntity.getParent();
        }

        return variables;
    }

    private Set<String> extractDefinedVariables(List<IToken> tokens) {
        // Only the init part, before the first semicolon, is scanned for an identifier directly
        // followed by the assignment operator. `int i = 0, k = 1` therefore yields both i and k.
        int endInitializations = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.SEMICOLON);

        List<Integer> assignments =
                TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, 0, endInitializations,
                        ETokenType.IDENTIFIER, getLoopVariableAssignmentOperator());


        return getTextsOfIdentifiers(tokens, assignments);
    }

    // Every identifier between the first and second semicolon counts, constants and called names
    // included. A variable appearing anywhere in the condition is therefore not reported.
    private static Set<String> extractAllVariablesFromCondition(List<IToken> tokens) {
        int startIndexCondition = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.SEMICOLON);
        int endIndexCondition = TokenStreamUtils.firstTokenMatching(tokens,  startIndexCondition + 1, ETokenType.SEMICOLON);
        List<Integer> variableIndices = TokenStreamUtils.findAll(tokens,  startIndexCondition, endIndexCondition, ETokenType.IDENTIFIER);
        return getTextsOfIdentifiers(tokens, variableIndices);
    }

    private ETokenType getLoopVariableAssignmentOperator() {
        if (context.getLanguage() == ELanguage.GO) {
            return ETokenType.COLON_EQ;
        }
        return ETokenType.EQ;
    }

    private static Set<String> extractStepVariables(List<IToken> tokens) {
        // The step runs from the last semicolon to the end of the header tokens.
        int startStepAssignment = TokenStreamUtils.lastTokenMatching(tokens, ETokenType.SEMICOLON);
        List<Integer> assignments = new ArrayList<>();

        assignments.addAll(getVariableIndicesFromAssignments(tokens, startStepAssignment));
        assignments.addAll(getVariableIndicesFromPostAndPrefixOperators(tokens, startStepAssignment));

        return getTextsOfIdentifiers(tokens, assignments);
    }

    private static List<Integer> getVariableIndicesFromAssignments(List<IToken> tokens, int startIndex) {

        return TokenStreamUtils.findAll(tokens, startIndex, tokens.size() - 1, ASSIGNMENT_OPERATORS)
                .stream()
                .map(i -> i - 1) // The variable being assigned is to the left of the assignment operator, so subtract one
                .toList();
    }

    private static List<Integer> getVariableIndicesFromPostAndPrefixOperators(List<IToken> tokens, int startIndex) {
        List<Integer> inAndDecrementIndices = TokenStreamUtils.findAll(tokens, startIndex, tokens.size() - 1,
                ITokenMatcher.anyOfType(ETokenType.PLUSPLUS, ETokenType.MINUSMINUS));

        return inAndDecrementIndices.stream()
                .map(index -> getIdentifierForUnaryOperatorIndex(index, tokens))
                .toList();
    }

    /**
     * Returns the index of the variable modified by the increment/decrement operator at the given index.
     */
    private static int getIdentifierForUnaryOperatorIndex(int operatorIndex, List<IToken> tokens) {
        // If the operator is postfix, i.e. after the variable, the variable is to its left
        if (operatorIndex - 1 >= 0 && tokens.get(operatorIndex - 1).getType().isIdentifier()) {
            // Postfix form `i ++`: the left neighbour is an identifier, so it is taken. In prefix
            // form `; ++ i` the left neighbour is a semicolon or comma, so the right neighbour is
            // used instead.
            return operatorIndex - 1;
        }
        // Else return the operator's right
        return operatorIndex + 1;
    }

    // Collects token texts into a set, so a variable modified or mentioned several times is
    // counted once.
    private static Set<String> getTextsOfIdentifiers(List<IToken> tokens, List<Integer> indices) {
        Set<String> variables = new HashSet<>();
        for(int index : indices) {
            variables.add(tokens.get(index).getText());
        }

        return variables;
    }
}
