package eu.galriro.check.abap;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Base class for checks that inspect the conditions of ABAP control flow statements.
 * 
 * <h2>Challenges</h2> ABAP control structures, that accept an arbitrary expression as condition are not limited to IF
 * statements. The expression can be the result of any function call, for example in a while loop. Therefore, other
 * control flow statements (ELSEIF, CASE, COND, CHECK, WHILE, DO) are also checked.
 * The AbapConditionalStatementCheckBase is designed to reduce redundancy between the check implementations.
 */
public abstract class AbapConditionalStatementsCheckBase extends CheckImplementationBase {
    /**
     * Statement subtypes whose conditions are inspected
     */
    private static final Set<String> CONDITION_STATEMENT_SUBTYPE_NAMES = Set.of(
            "if", "elseif", "case", "cond", "check", "while", "do");

    /**
     * Statement subtypes that have a direct boolean condition
     */
    public static final Set<String> DIRECT_CONDITION_STATEMENTS_SUBTYPE_NAMES = Set.of(
            "if", "elseif", "while", "check");
    
    /**
     * Collects every IF, ELSEIF, CASE, COND, CHECK, WHILE and DO statement and dispatches it by
     * subtype; a subtype in neither set is never selected, so adding one to the outer set alone
     * has no effect.
     */
    @Override
    public void execute() throws CheckException {
        List<ShallowEntity> entities = ShallowEntityTraversalUtils
                .selectEntities(context.getAbstractSyntaxTree(getCodeViewOption()),
                        entity -> entity.getType() == EShallowEntityType.STATEMENT
                                && CONDITION_STATEMENT_SUBTYPE_NAMES.contains(entity.getSubtype()));

        for (ShallowEntity entity : entities) {
            // The direct-condition set is tested first, so a subtype placed in it and also matched
            // below is handled only as a direct condition.
            if (DIRECT_CONDITION_STATEMENTS_SUBTYPE_NAMES.contains(entity.getSubtype())) {
                checkDirectConditionStatement(entity);
            } else if (entity.getSubtype().equals("case")) {
                checkCaseWhenStatements(entity);
            } else if (entity.getSubtype().equals("cond")) {
                checkCondWhenStatements(entity);
            } else if (entity.getSubtype().equals("do")) {
                checkDoStatement(entity);
            }
        }
    }

    /**
     * Returns true when the given condition tokens should be reported; callers pass an empty list
     * never, since every caller returns early on empty input.
     */
    abstract boolean checkCondition(List<IToken> conditionTokens);
    /**
     * Reports a finding whose location covers the given tokens; for COND this is the WHEN
     * expression, otherwise the whole statement start.
     */
    abstract void buildFinding(List<IToken> tokens);
    /**
     * Checks a control flow statement with the condition directly after the keyword.
     * For example: 
     * <code>IF check_method( ).</code> or <code>IF a EQ abap_true.</code>. 
     */
    protected void checkDirectConditionStatement(ShallowEntity conditionEntity) {
        // Index 1 skips the leading keyword, so for "IF a EQ abap_true." the condition is "a EQ
        // abap_true" without the dot.
        List<IToken> conditionTokens = TokenStreamUtils.tokensFromTo(conditionEntity.ownStartTokens(),1, ETokenType.DOT);
        if (conditionTokens.isEmpty()) {
            return;
        }
        if (checkCondition(conditionTokens)) {
            buildFinding(conditionEntity.ownStartTokens());
        }
    }

    /**
     * Checks the repetition count tokens of a DO loop. 
     *  For example: <code>DO lv_methodreturn TIMES.</code>
     */
    protected void checkDoStatement(ShallowEntity doEntity) {
        List<IToken> tokens = doEntity.ownStartTokens();
        // DO without TIMES, an endless loop, yields no tokens here and is skipped.
        List<IToken> conditionStatementTokens = TokenStreamUtils.tokensFromTo(tokens, 1, ETokenType.TIMES);
        if (conditionStatementTokens.isEmpty()) {
            return;
        }
        if (checkCondition(conditionStatementTokens)) {
            buildFinding(doEntity.ownStartTokens());
        }
    }

    /**
     * Checks if a CASE with WHEN statements is used with the result of another check.
     * For example: <code>CASE lv_x.
     * WHEN method1( ).
     * WHEN lv_test EQ abap_true. ENDCASE.</code> 
     */
    protected void checkCaseWhenStatements(ShallowEntity caseEntity) {
        // The CASE operand itself is checked as well as each WHEN branch, so one CASE can produce
        // several findings.
        List<IToken> caseOperandTokens = TokenStreamUtils.tokensFromTo(caseEntity.ownStartTokens(), 1, ETokenType.DOT);
        if (caseOperandTokens.isEmpty()) {
            return;
        }
        
        if (checkCondition(caseOperandTokens)) {
            buildFinding(caseEntity.ownStartTokens());
        }
        // the children of the case entity can be meta entities of subtype 'when'
        for (ShallowEntity child : caseEntity.getChildren()) {
            // Only META children of subtype "when" carry conditions; WHEN OTHERS has no tokens
            // after the keyword besides OTHERS and is checked like any other branch.
            if (child.getType() == EShallowEntityType.META && child.getSubtype().equals("when")) {
                checkDirectConditionStatement(child);
            }
        }
    }

    /**
     * Checks if a COND with WHEN statements is used with the result of another check.
     * For example, 
     * <code>cond #(
     *  when method( ) >1 then '1'
     *  when lv_conditions then '2'
     *  else ''
     * )</code>
     */
    protected void checkCondWhenStatements(ShallowEntity conditionEntity) {
        // COND entities do not have an entity tree of children,
        // so we need to extract the 'WHEN' statements tokens from the start tokens of the COND statements
        List<List<IToken>> whenStatements = getWhenStatementsExpressions(conditionEntity.ownStartTokens());
        if (whenStatements.isEmpty()) {
            return;
        }

        // the condition can be each 'WHEN' statement
        for (List<IToken> whenStatement : whenStatements) {
            // Each WHEN is reported separately, so a COND with two offending branches gives two
            // findings.
            if (checkCondition(whenStatement)) {
                buildFinding(whenStatement);
            }
        }
    }

    /**
     * Extract the condition tokens from COND statements
     * 
     * <h2>Example</h2>
     * <code>
     * cond #(
     *  when method( ) >1 then '1'   --> [WHEN method( ) >1]
     *  when   lv_x  = 'a' then '2'  --> [WHEN lv_x = 'a']
     *  else '')</code>
     */
    private static List<List<IToken>> getWhenStatementsExpressions(UnmodifiableList<IToken> tokens) {
        // WHEN tokens of nested COND or SWITCH expressions inside the start tokens are also
        // collected here.
        List<Integer> whenTokenIndices = TokenStreamUtils.findAll(tokens, ETokenType.WHEN);
        if (whenTokenIndices.isEmpty()) {
            return Collections.emptyList();
        }
        List<List<IToken>> whenStatements = new ArrayList<>();
        for (Integer index : whenTokenIndices) {
            int whenTokenIndex = index;
            // The range starts at the WHEN token itself, so each list begins with WHEN, as in
            // [WHEN lv_x = 'a'].
            whenStatements.add(TokenStreamUtils.tokensFromTo(tokens, whenTokenIndex, ETokenType.THEN));
        }
        return whenStatements;
    }
}
