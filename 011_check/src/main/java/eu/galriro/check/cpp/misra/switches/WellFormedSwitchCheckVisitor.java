package eu.galriro.check.cpp.misra.switches;

import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.SubTypeNames;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.SwitchStatementUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Checks switch statements to be well-formed. The visitor starts the traversal at a switch statement and runs through
 * its entities as a state machine over {@link ESwitchNodeTypes}, until an error has occurred (i.e. the current node
 * type is {@link ESwitchNodeTypes#ERROR}). Nested switch statements are not traversed.
 * <p>
 * A final <code>default</code> clause without exit statement ends in FINAL_DEFAULT_SWITCH_CLAUSE, which is turned into
 * FINAL_DEFAULT_CLAUSE_EXIT_STATEMENT in the end visit of the switch statement if its last statement was a
 * <code>return</code>.
 */
public class WellFormedSwitchCheckVisitor implements IShallowEntityVisitor {

    /** Assert keyword used as an alternative for break statement in case blocks */
    private static final String ASSERT = "assert";

    /**
     * Represents the possible node types for the switch case algorithm.
     */
    enum ESwitchNodeTypes {

        /**
         * Indicates the switch statement has been entered.
         */
        SWITCH_STATEMENT,

        /**
         * Represents the entity is the first <code>case</code> clause after a `switch` statement (where we haven't
         * encountered an exit statement in any OTHER `case` clause).
         */

        FIRST_CASE_LABEL_CLAUSE_LIST,

        /**
         * Indicates that at least one <code>case</code> body clause has been detected.
         */
        SWITCH_CLAUSE,

        /**
         * Indicates that at least one exit statement has been detected.
         */
        EXIT_STATEMENT,

        /**
         * Indicates that <code>case</code> detection has been made (but not any other statement has been recognized).
         */
        CASE_LABEL_CLAUSE_LIST,

        /**
         * Indicates that a <code>default</code> has been recognized.
         */
        FINAL_DEFAULT_CLAUSE_LIST,

        /**
         * Indicates that a <code>default</code> clause body consisting of at least one statement has been detected.
         */
        FINAL_DEFAULT_SWITCH_CLAUSE,

        /**
         * Represents the state that the `default` statement has an exit statement.
         */
        FINAL_DEFAULT_CLAUSE_EXIT_STATEMENT,

        /** Indicates some unrecoverable error */
        ERROR
    };

    /** Default finding message in error stating `switch` statements are incomplete */
    private String findingMessage = "`switch` statement is incomplete. Maybe an exit statement such as `break` is missing?";

    /**
     * Message for ending in a non-exit state without an error; empty until a default clause body
     * is seen, and then preferred by getFindingMessage.
     */
    private String invalidExitMessage = "";

    /** The currently traversed entity */
    private ShallowEntity currentEntity;

    /** The current state of the switch state machine. */
    private ESwitchNodeTypes currentNodeType;

    /** Records if last statement within a case block was a jump return statement e.g. indicating it is an exit statement */
    private boolean lastStatementHitInCaseOrDefaultBlockIsReturn = false;

    /**
     * Records whether the last statement or empty statement was a fall-through attribute, which
     * lets a case clause without exit be followed by another label.
     */
    private boolean lastStatementHitIsFallthroughAttribute = false;

    /** Keeps track of last case visited */
    private ShallowEntity lastCaseEntity;

    /** List of valid exit states */
    private final EnumSet<ESwitchNodeTypes> validExitStates = EnumSet.of(
        ESwitchNodeTypes.FINAL_DEFAULT_CLAUSE_LIST,
        ESwitchNodeTypes.FINAL_DEFAULT_CLAUSE_EXIT_STATEMENT,
        ESwitchNodeTypes.EXIT_STATEMENT);

    /** The {@link ICheckContext} related to current check and processed file */
    private final ICheckContext context;

    /**
     * Creates a new {@link WellFormedSwitchCheckVisitor}.
     */
    WellFormedSwitchCheckVisitor(ICheckContext context, boolean ignoreMissingBreakStatementInDefaultCase) {

        this.context = context;

        if (ignoreMissingBreakStatementInDefaultCase) {
            // The EnumSet is per instance, so adding here affects only this visitor: a default
            // clause with statements but no exit then counts as a valid end of the switch.
            this.validExitStates.add(ESwitchNodeTypes.FINAL_DEFAULT_SWITCH_CLAUSE);
        }
    }


    @Override
    public boolean visit(ShallowEntity entity) {

        // This handles the general case where once an error arises (node state ERROR) the algorithm will stop.
        // It also prevents the traversal from scanning through subentities of elements which should not be
        // traversed. Default loop subtype names excluded.
        if (hasError()
                || SubTypeNames.LOOP_SUB_TYPE_NAMES.contains(entity.getSubtype())
                || entity.getSubtype().equals("pragma directive")) {

            // Moves over to next entity.
            return false;
        }

        // Updates the current entity.
        this.currentEntity = entity;

        if (SwitchStatementUtils.isSwitch(entity)) {

            // An already set node type means that this is a nested switch statement, which is ignored.
            if (currentNodeType != null) {
                // Returning false skips the nested switch's children, and the outer state is left
                // untouched because currentNodeType is not reassigned.
                return false;
            }
            currentNodeType = ESwitchNodeTypes.SWITCH_STATEMENT;

        } else if (SwitchStatementUtils.isCase(entity)) {

            handleCase(entity);

        } else if (SwitchStatementUtils.isDefault(entity)) {

            handleDefault(entity);

        } else if (isExitStatement(entity) || hasDefaultCaseExitStatement(entity)) {

            handleExitStatement();

        } else if (entity.getSubtype().equals("empty statement")) {

            handleEmptyStatement(entity);

        } else if (!SwitchStatementUtils.isAnonymousBlock(entity)) {

            handleStatements(entity);
        }

        return entity.hasChildren();
    }

    @Override
    public void endVisit(ShallowEntity entity) {

        if (SwitchStatementUtils.isSwitch(entity)
                && currentNodeType == ESwitchNodeTypes.FINAL_DEFAULT_SWITCH_CLAUSE
                && lastStatementHitInCaseOrDefaultBlockIsReturn) {

            // A default clause whose last statement was a return is treated as having an exit,
            // which only becomes known once the whole switch has been visited.
            currentNodeType = ESwitchNodeTypes.FINAL_DEFAULT_CLAUSE_EXIT_STATEMENT;
        }
    }

    /**
     * Represents whether the entity is an exit statement or not. The entity is a (case or default) exit statement if
     * the language considers it one, it is not within a lambda and its parent is the switch or an anonymous block.
     */
    private boolean isExitStatement(ShallowEntity entity) {

        boolean isCaseOrDefaultExitStatement = LanguageFeatureParser.CPP
                .isCaseOrDefaultExitStatement(entity,
                        SwitchClauseIsTerminatedByBreakStatementCheck.determineAdditionalExitNames(context), false);

        boolean isInSwitchOrAnonymousBlock = SwitchStatementUtils.isSwitch(entity.getParent())
                || SwitchStatementUtils.isAnonymousBlock(entity.getParent());

        return isCaseOrDefaultExitStatement && !isInLambda(entity) && isInSwitchOrAnonymousBlock;
    }

    /**
     * For the last default case only. Check the last entity has a valid `assert` instruction as a replacement for the
     * `break` statement if the node is in default list state.
     */
    private boolean hasDefaultCaseExitStatement(ShallowEntity entity) {

        // The assert alternative is accepted only as the first statement of the default clause,
        // before any other statement moves the state on.
        if (currentNodeType == ESwitchNodeTypes.FINAL_DEFAULT_CLAUSE_LIST
                && entity.getType() == EShallowEntityType.STATEMENT) {

            return hasAssertMethod(entity);
        }

        return false;
    }

    /**
     * Given a {@link ShallowEntity} for a default clause, finds out if there is a valid assert method in the default
     * <code>case</code>. This function assumes that the first assert token in the list of entity's tokens represents a
     * method call.
     * <p>
     * So, the term `valid` here covers the default cases using an assert method (as an alternative for break) in the
     * format assert(...), i.e. the first assert token is directly followed by "(".
     */
    private static boolean hasAssertMethod(ShallowEntity entity) {

        List<IToken> tokens = entity.includedTokens();

        Optional<IToken> assertToken = tokens.stream()
                .filter(token -> token.getText().equals(ASSERT))
                .findFirst();

        if (assertToken.isEmpty()) {
            return false;
        }

        int assertTokenIndex = tokens.indexOf(assertToken.get());

        // An assert token that is the last included token makes this index out of range; otherwise
        // only a directly following "(" counts, so "assert x" does not qualify as an exit.
        return tokens.get(assertTokenIndex + 1).getType() == ETokenType.LPAREN;
    }

    /**
     * This method updates the state machine of the algorithm. The machine is updated according to the handling of
     * `case` cases, complex `switch` statements or first `case` clause.
     */
    private void handleCase(ShallowEntity entity) {

        String findingMessage = "Expecting an exit statement before `case` clause";

        switch (currentNodeType) {

            case SWITCH_STATEMENT:
                currentNodeType = ESwitchNodeTypes.FIRST_CASE_LABEL_CLAUSE_LIST;
                break;
            // Consecutive labels such as case 1: case 2: share one body and need no exit between
            // them.
            case FIRST_CASE_LABEL_CLAUSE_LIST, CASE_LABEL_CLAUSE_LIST:
                break;
            case SWITCH_CLAUSE:
                // A clause body may end in return or an explicit fall-through attribute instead of
                // a break; otherwise reaching the next label is an error.
                if (lastStatementHitInCaseOrDefaultBlockIsReturn || lastStatementHitIsFallthroughAttribute) {
                    currentNodeType = ESwitchNodeTypes.CASE_LABEL_CLAUSE_LIST;
                    break;
                }
                error(findingMessage);
                break;
            case EXIT_STATEMENT:
                currentNodeType = ESwitchNodeTypes.CASE_LABEL_CLAUSE_LIST;
                break;
            default:
                error(findingMessage);
        }

        // Both flags are reset per label so the return or fall-through status of one clause never
        // carries into the next.
        lastCaseEntity = entity;
        this.lastStatementHitInCaseOrDefaultBlockIsReturn = false;
        this.lastStatementHitIsFallthroughAttribute = false;
    }

    /**
     * This method updates the state machine of the algorithm. The machine is updated according to the handling of
     * `default` cases, complex `switch` statements or first `case` visit.
     */
    private void handleDefault(ShallowEntity entity) {

        String findingMessage = "Expecting an exit statement before `default` clause";

        switch (currentNodeType) {

            case SWITCH_STATEMENT:
                currentNodeType = ESwitchNodeTypes.FIRST_CASE_LABEL_CLAUSE_LIST;
                break;
            case SWITCH_CLAUSE:
                // Same rule as for case labels; this moves to CASE_LABEL_CLAUSE_LIST rather than a
                // default state, so a default that is not last is handled like a case.
                if (lastStatementHitInCaseOrDefaultBlockIsReturn || lastStatementHitIsFallthroughAttribute) {
                    currentNodeType = ESwitchNodeTypes.CASE_LABEL_CLAUSE_LIST;
                    break;
                }
                error(findingMessage);
                break;
            case EXIT_STATEMENT:
            case CASE_LABEL_CLAUSE_LIST:
                // Only after an exit or an empty label list does default count as the final
                // clause; a later case label from this state is an error.
                currentNodeType = ESwitchNodeTypes.FINAL_DEFAULT_CLAUSE_LIST;
                break;
            default:
                error(findingMessage);
        }

        lastCaseEntity = entity;
        this.lastStatementHitInCaseOrDefaultBlockIsReturn = false;
        this.lastStatementHitIsFallthroughAttribute= false;
    }

    /**
     * This method updates the state machine of the algorithm.
     */
    private void handleExitStatement() {

        switch (currentNodeType) {
            case FIRST_CASE_LABEL_CLAUSE_LIST, SWITCH_CLAUSE, CASE_LABEL_CLAUSE_LIST:
                currentNodeType = ESwitchNodeTypes.EXIT_STATEMENT;
                break;
            // A second exit after the default exit falls into the default branch and reports an
            // unnecessary exit.
            case FINAL_DEFAULT_CLAUSE_LIST, FINAL_DEFAULT_SWITCH_CLAUSE:
                currentNodeType = ESwitchNodeTypes.FINAL_DEFAULT_CLAUSE_EXIT_STATEMENT;
                break;
            default:
                error("Unnecessary `exit` statement");
        }
    }

    private void handleEmptyStatement(ShallowEntity entity) {
        // Empty statements are examined because a fall-through attribute such as [[fallthrough]];
        // can parse as one.
        this.lastStatementHitIsFallthroughAttribute = SwitchStatementUtils.isFallThroughAttribute(context,
                lastCaseEntity, entity);
        switch (currentNodeType) {
            case FIRST_CASE_LABEL_CLAUSE_LIST, CASE_LABEL_CLAUSE_LIST:
                currentNodeType = ESwitchNodeTypes.SWITCH_CLAUSE;
                break;
            case FINAL_DEFAULT_CLAUSE_LIST:
                currentNodeType = ESwitchNodeTypes.FINAL_DEFAULT_SWITCH_CLAUSE;
                setInvalidExitMessage("Expecting an exit statement at end of `default` clause");
                break;
            // Empty statements in other states neither change state nor raise an error.
            default:
        }
    }

    /**
     * This method updates the state machine of the algorithm.
     */
    private void handleStatements(ShallowEntity entity) {

        String shallowEntityName = entity.getName();
        // Only a statement named "return" counts; any later statement in the same clause resets
        // the flag to false.
        lastStatementHitInCaseOrDefaultBlockIsReturn = shallowEntityName != null && shallowEntityName.equals("return");
        this.lastStatementHitIsFallthroughAttribute = SwitchStatementUtils.isFallThroughAttribute(context,
                lastCaseEntity, entity);
        switch (currentNodeType) {
            case FIRST_CASE_LABEL_CLAUSE_LIST, CASE_LABEL_CLAUSE_LIST:
                currentNodeType = ESwitchNodeTypes.SWITCH_CLAUSE;
                break;
            case SWITCH_CLAUSE, FINAL_DEFAULT_SWITCH_CLAUSE:
                break;
            case FINAL_DEFAULT_CLAUSE_LIST:
                currentNodeType = ESwitchNodeTypes.FINAL_DEFAULT_SWITCH_CLAUSE;
                setInvalidExitMessage("Expecting an exit statement at end of `default` clause");
                break;
            default:
                // A statement after an exit statement, or directly in the switch before any label,
                // lands here.
                error("Expecting an exit statement at end of `case` or `default` clause");
        }
    }

    private void error(String message) {

        CCSMAssert.isNotEmpty(message, "The error message must be defined");
        this.findingMessage = message;
        this.currentNodeType = ESwitchNodeTypes.ERROR;
    }

    private void setInvalidExitMessage(String message) {
        CCSMAssert.isNotEmpty(message, "The error message must be defined");
        this.invalidExitMessage = message;
    }

    /**
     * Boolean indicating whether 'break' statement is in lambda expression or not.
     */
    private static boolean isInLambda(ShallowEntity entity) {

        ShallowEntity parent = entity.getParent();

        // Guards the subtype comparisons below against entities without a parent, type or subtype.
        if (parent == null || parent.getType() == null || parent.getSubtype() == null) {
            return false;
        }

        return parent.getType() == EShallowEntityType.METHOD
                && (parent.getSubtype().equals("lambda expression") || parent.getSubtype().equals("block expression"));
    }

    /**
     * Returns true when the node state is one of the valid exit states.
     */
    boolean isInExitState() {
        return this.validExitStates.contains(this.currentNodeType);
    }

    /**
     * Returns true when the node state is {@link ESwitchNodeTypes#ERROR}.
     */
    private boolean hasError() {
        return this.currentNodeType == ESwitchNodeTypes.ERROR;
    }

    String getFindingMessage() {

        // The default-clause message is only reported when no hard error occurred and the
        // traversal ended outside a valid exit state; an ERROR always reports findingMessage.
        if (!hasError() && !isInExitState() && !invalidExitMessage.isEmpty()) {
            return this.invalidExitMessage;
        }

        return this.findingMessage;
    }

    ShallowEntity getCurrentEntity() {
        return this.currentEntity;
    }
}
