package eu.galriro.check.simulink.stateflow;

import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.MINUS;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.allStartingIndicesOfTypeSequence;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.matlab.EMatlabActionEntityType;
import eu.galriro.check.matlab.MatlabActionAstNode;
import eu.galriro.check.matlab.MatlabActionAstUtils;
import eu.galriro.check.matlab.MatlabActionParserException;
import eu.galriro.check.matlab.MatlabActionTypeResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkCheckFileReferencesResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkDataDictionaryLoadingPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkFileReferencesPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkModelBlockIdListingPhase;
import eu.galriro.check.simulink.stateflow_data_typing.StateflowVariableTypeExtractor;
import eu.galriro.check.util.simulink.StateflowCheckUtils;
import eu.galriro.check.util.simulink.StateflowStateAction;
import eu.galriro.check.util.simulink.StateflowTransitionParts;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowDeclContainerBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * [HI-SIM HISF_0211] Unary Operator Check
 */
@Check(id = "cqse.hism.hisf_0211", languages = { ELanguage.SIMULINK }, phases = { SimulinkDataDictionaryLoadingPhase.class, SimulinkFileReferencesPhase.class, SimulinkModelBlockIdListingPhase.class })
public class SimulinkUnaryOperatorInStateflowChartCheck extends CheckImplementationBase {

    /** {@link Logger} */
    private static final Logger LOGGER = LogManager.getLogger();

    /** The message corresponding to each {@link Finding} of this check. */
    private static final String FINDING_MESSAGE = "Use of unary minus operator on unsigned data type: {0}";

    /** {@link Pattern} to match a fixed-point data type, capturing its first argument (the signedness). */
    private static final Pattern FIXED_DATA_REGEX = Pattern.compile("fixdt\\(([^,]+)(,.+)*\\)");

    /** The {@link FindingProperty} of this finding */
    private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
            "Explicitly modify the unary operator on unsigned data types.");

    /** Matcher strings that denote an unsigned number format. */
    private static final Set<String> UNSIGNED_NUMBER_FORMATS = Set.of("uint8", "uint16", "uint32", "uint64");

    @Override
    public void execute() {
        // Get data structures required to perform the analysis

        SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
        SimulinkResolvedDataTypes signalTypeResolution = context.getSimulinkContext().getSimulinkOutputDataTypesForModelFile().orElse(null);
        // The resolver is called before the null checks below, so it receives the model even when
        // that is null.
        List<SimulinkDataDictionary> dataDictionaries = new SimulinkCheckFileReferencesResolver(context).getSimulinkDataDictionariesForModel(model, context.accessPhaseResult(SimulinkDataDictionaryLoadingPhase.class));

        // A model without a Stateflow machine or without resolved output data types gives nothing
        // to check, so the check produces no findings for it.
        if (model == null || signalTypeResolution == null || model.getStateflowMachine() == null) {
            return;
        }

        // Analyze all transitions and states of each chart, depending on the chart's action language
        for (StateflowChart chart : model.getStateflowMachine().getCharts(false)) {
            // C charts use token matching with a variable type lookup, while MATLAB charts are
            // parsed into an AST whose node types are inferred; each chart goes down exactly one
            // of the two paths.
            if (StateflowUtils.hasActionLanguageC(chart)) {
                for (StateflowTransition transition : StateflowUtils.getAllTransitionsAsSet(chart, false)) {
                    checkStateflowCppTransition(transition, signalTypeResolution);
                }

                for (StateflowState state : StateflowUtils.listStatesDepthFirst(chart, false)) {
                    checkStateflowCppState(state, signalTypeResolution);
                }
            } else {
                for (StateflowTransition transition : StateflowUtils.getAllTransitionsAsSet(chart, false)) {
                    checkStateflowMatlabTransition(transition, signalTypeResolution, dataDictionaries);
                }

                for (StateflowState state : StateflowUtils.listStatesDepthFirst(chart, false)) {
                    checkStateflowMatlabState(state, signalTypeResolution, dataDictionaries);
                }
            }
        }

    }

    /**
     * Checks a Stateflow transition using C as action language.
     *
     * @param transition
     *            The Stateflow transition.
     * @param signalTypeResolution
     *            The resolution of data signal types as determined by Simulink.
     */
    private void checkStateflowCppTransition(StateflowTransition transition, SimulinkResolvedDataTypes signalTypeResolution) {
        // The C and MATLAB helpers assume opposite action languages, so a call on the wrong path
        // fails this assertion rather than mis-tokenising the label.
        CCSMAssert.isTrue(StateflowUtils.hasActionLanguageC(transition.accessChart()), "function for action-language C called with MATLAB code");

        // The label is split into condition, condition action and transition action, and each part
        // is scanned on its own, so a minus never pairs with a token from another part.
        StateflowTransitionParts stateflowTransitionParts = StateflowCheckUtils.splitTransitionLabel(transition);
        StateflowVariableTypeExtractor variableTypeExtractor = new StateflowVariableTypeExtractor(signalTypeResolution);

        List<List<IToken>> targetOperations = new ArrayList<>();

        // Search in each part of the transition's label for violations
        targetOperations.addAll(findViolationsOnTokensInCppTransition(stateflowTransitionParts.condition, transition, variableTypeExtractor));
        targetOperations.addAll(findViolationsOnTokensInCppTransition(stateflowTransitionParts.conditionAction, transition, variableTypeExtractor));
        targetOperations.addAll(findViolationsOnTokensInCppTransition(stateflowTransitionParts.transitionAction, transition, variableTypeExtractor));

        // Build findings with the found transgressions
        for (List<IToken> targetOperation : targetOperations) {
            String operationText = TokenStreamTextUtils.concatTokenTexts(targetOperation);
            // One finding is stored per offending operation, all located on the transition, so two
            // violations in one label give two findings at the same location.
            buildFinding(MessageFormat.format(FINDING_MESSAGE, MarkupUtils.formatAsSourceCode(operationText)), buildLocation().forStateflowTransition(transition))
                    .addFindingProperties(RECOMMENDED_ACTION).createAndStore();
        }
    }

    /**
     * Checks a Stateflow transition using MATLAB Action Language
     *
     * @param transition
     *            The Stateflow transition.
     * @param signalTypeResolution
     *            The resolution of data signal types as determined by Simulink.
     * @param dataDictionaries
     *            a list of all the {@link SimulinkDataDictionary SimulinkDataDictionaries} of this MATLAB model/project.
     */
    private void checkStateflowMatlabTransition(StateflowTransition transition, SimulinkResolvedDataTypes signalTypeResolution,
            List<SimulinkDataDictionary> dataDictionaries) {
        CCSMAssert.isFalse(StateflowUtils.hasActionLanguageC(transition.accessChart()), "function for action-language MATLAB called with C code");

        StateflowTransitionParts stateflowTransitionParts = StateflowCheckUtils.splitTransitionLabel(transition);

        List<List<IToken>> targetOperations = new ArrayList<>();

        // Search in each part of the transition's label for violations
        targetOperations.addAll(findViolationsOnTokensInMatlabTransition(stateflowTransitionParts.condition, transition, signalTypeResolution, dataDictionaries));
        targetOperations.addAll(findViolationsOnTokensInMatlabTransition(stateflowTransitionParts.conditionAction, transition, signalTypeResolution, dataDictionaries));
        targetOperations.addAll(findViolationsOnTokensInMatlabTransition(stateflowTransitionParts.transitionAction, transition, signalTypeResolution, dataDictionaries));

        // Build findings with the found transgressions
        for (List<IToken> targetOperation : targetOperations) {
            String operationText = TokenStreamTextUtils.concatTokenTexts(targetOperation);
            buildFinding(MessageFormat.format(FINDING_MESSAGE, MarkupUtils.formatAsSourceCode(operationText)), buildLocation().forStateflowTransition(transition))
                    .addFindingProperties(RECOMMENDED_ACTION).createAndStore();
        }
    }

    /**
     * Extracts unary minus operator applied to unsigned data types in a Matlab Function or Stateflow transition.
     *
     * @param tokens
     *            a list of action language tokens
     * @param transition
     *            the transition of these tokens
     * @param signalTypeResolution
     *            the data types resolution provided by the Simulink engine
     * @param dataDictionaries
     *            a list of all the {@link SimulinkDataDictionary SimulinkDataDictionaries}
     * @return a list of token streams that start with a unary minus and their respective target has an unsigned data
     *         type
     */
    private List<List<IToken>> findViolationsOnTokensInMatlabTransition(List<IToken> tokens, StateflowTransition transition,
            SimulinkResolvedDataTypes signalTypeResolution, List<SimulinkDataDictionary> dataDictionaries) {
        try {
            // A label that fails to parse is logged at debug level and contributes no findings, so
            // one bad transition does not abort the chart.
            MatlabActionTypeResolver ast = MatlabActionTypeResolver.from(tokens, transition, signalTypeResolution, dataDictionaries);
            return findViolationsInMatlabAst(ast);
        } catch (MatlabActionParserException e) {
            LOGGER.debug("Parse error on transition " + context.buildLocation().forStateflowTransition(transition).getQualifiedName(), e);
            return Collections.emptyList();
        }
    }

    /**
     * Extracts unary minus operator applied to unsigned data types in a Matlab Function or Stateflow transition.
     *
     * @param ast
     *            an abstract syntax tree of all the actions in one Matlab Action Language flow construct
     *            (transition/function/state/etc.)
     * @return a list of token streams that start with a unary minus and their respective target has an unsigned data
     *         type
     */
    private static List<List<IToken>> findViolationsInMatlabAst(MatlabActionTypeResolver ast) {
        List<MatlabActionAstNode> unaryOps = MatlabActionAstUtils.listNodesOfEntityTypeRecursively(ast.getRootNode(), EMatlabActionEntityType.UNARY_OPERATION);
        List<MatlabActionAstNode> violatingUnaryOperators = new ArrayList<>();
        for (MatlabActionAstNode unaryOp : unaryOps) {
            // A unary operation is expected to have its operand as the first child; the type of
            // that operand decides whether the minus counts.
            String childDataType = ast.inferDataTypeOf(unaryOp.getChildren().get(0));
            // Unary operations that do not start with a minus token, such as a logical negation,
            // are skipped here.
            if (TokenStreamUtils.startsWith(unaryOp.getTokens(), MINUS) && isUnsignedDataType(childDataType)) {
                violatingUnaryOperators.add(unaryOp);
            }
        }
        return violatingUnaryOperators.stream().map(MatlabActionAstNode::getTokens).collect(Collectors.toList());
    }

    /**
     * Checks a Stateflow state using MATLAB Action Language
     *
     * @param state
     *            the Stateflow state
     * @param resolvedSignalTypes
     *            the data types resolution provided by the Simulink engine
     * @param dataDictionaries
     *            a list of all the {@link SimulinkDataDictionary SimulinkDataDictionaries}
     */
    private void checkStateflowMatlabState(StateflowState state, SimulinkResolvedDataTypes resolvedSignalTypes, List<SimulinkDataDictionary> dataDictionaries) {
        CCSMAssert.isFalse(StateflowUtils.hasActionLanguageC(StateflowUtils.getChart(state)), "function for action-language MATLAB called with C code");

        List<List<IToken>> targetOperations = new ArrayList<>();
        for (StateflowStateAction stateAction : StateflowCheckUtils.splitStateActionsFromStateLabel(state)) {
            // Each state action is parsed separately, so a parse error in one action drops only
            // that action's findings and the rest of the state is still checked.
            try {
                MatlabActionTypeResolver ast = MatlabActionTypeResolver.from(stateAction.actionCode, state, resolvedSignalTypes, dataDictionaries);
                targetOperations.addAll(findViolationsInMatlabAst(ast));
            } catch (MatlabActionParserException e) {
                LOGGER.debug("Parse error on state " + context.buildLocation().forStateflowNode(state).getQualifiedName(), e);
            }
        }

        // Build findings with the found transgressions
        for (List<IToken> targetOperation : targetOperations) {
            String operationText = TokenStreamTextUtils.concatTokenTexts(targetOperation);
            buildFinding(MessageFormat.format(FINDING_MESSAGE, MarkupUtils.formatAsSourceCode(operationText)), buildLocation().forStateflowNode(state))
                    .addFindingProperties(RECOMMENDED_ACTION).createAndStore();
        }
    }

    /**
     * Checks a Stateflow state using C as action language.
     *
     * @param state
     *            the Stateflow state
     * @param resolvedSignalTypes
     *            the data types resolution provided by the Simulink engine
     */
    private void checkStateflowCppState(StateflowState state, SimulinkResolvedDataTypes resolvedSignalTypes) {
        CCSMAssert.isTrue(StateflowUtils.hasActionLanguageC(StateflowUtils.getChart(state)), "function for action-language C called with Matlab code");

        List<List<IToken>> targetOperations = new ArrayList<>();
        for (StateflowStateAction stateAction : StateflowCheckUtils.splitStateActionsFromStateLabel(state)) {
            // A new type extractor is built for every action of the state; it holds only the
            // resolved signal types.
            targetOperations.addAll(findViolationsOnTokensInCppState(stateAction.actionCode, state, new StateflowVariableTypeExtractor(resolvedSignalTypes)));
        }

        // Build findings with the found transgressions
        for (List<IToken> targetOperation : targetOperations) {
            String operationText = TokenStreamTextUtils.concatTokenTexts(targetOperation);
            buildFinding(MessageFormat.format(FINDING_MESSAGE, MarkupUtils.formatAsSourceCode(operationText)), buildLocation().forStateflowNode(state))
                    .addFindingProperties(RECOMMENDED_ACTION).createAndStore();
        }
    }

    /**
     * Extracts unary minus operator applied to unsigned data types in a C Stateflow transition.
     *
     * @param tokens
     *            a list of action language tokens
     * @param transition
     *            the transition of these tokens
     * @param variableTypeExtractor
     *            an evaluator of MATLAB/Stateflow action language lists of tokens
     * @return a list of lists of {@link IToken IToken}s of all unary minus operations applied to unsigned data types
     */
    private static List<List<IToken>> findViolationsOnTokensInCppTransition(List<IToken> tokens, StateflowTransition transition,
            StateflowVariableTypeExtractor variableTypeExtractor) {
        List<List<IToken>> unaryMinusExpressions = new ArrayList<>();
        for (Integer minusIndex : getIndicesOfUnaryMinusReferences(tokens)) {
            // The operand is the token directly after the minus, because the indices come from a
            // MINUS followed by IDENTIFIER sequence; an index therefore always has a following
            // token.
            String dataType = variableTypeExtractor.determineType(tokens.get(minusIndex + 1).getText(), transition);
            // Types that are null, "Unknown" or "NOT_CONNECTED" could not be resolved and never
            // produce a finding.
            if (dataType != null && !dataType.equals("Unknown") && !dataType.equals("NOT_CONNECTED") && isUnsignedDataType(dataType)) {
                // The reported operation is the two-token slice of minus and identifier, so for
                // "-x" the message shows exactly "-x".
                unaryMinusExpressions.add(tokens.subList(minusIndex, minusIndex + 2));
            }
        }
        return unaryMinusExpressions;
    }

    /**
     * Extracts unary minus operator applied to unsigned data types in a C Stateflow state.
     *
     * @param tokens
     *            list of action language tokens
     * @param state
     *            the state of these tokens
     * @param variableTypeExtractor
     *            an evaluator of MATLAB/Stateflow action language lists of tokens
     * @return a list of lists of {@link IToken IToken}s of all unary minus operations applied to unsigned data types
     */
    private static List<List<IToken>> findViolationsOnTokensInCppState(List<IToken> tokens, StateflowState state, StateflowVariableTypeExtractor variableTypeExtractor) {
        List<List<IToken>> targetOperations = new ArrayList<>();
        for (Integer minusIndex : getIndicesOfUnaryMinusReferences(tokens)) {
            // The cast picks the determineType overload for declaration containers, since here the
            // scope is a state and not a transition.
            String dataType = variableTypeExtractor.determineType(tokens.get(minusIndex + 1).getText(), (StateflowDeclContainerBase) state);
            if (dataType != null && !dataType.equals("Unknown") && !dataType.equals("NOT_CONNECTED") && isUnsignedDataType(dataType)) {
                targetOperations.add(tokens.subList(minusIndex, minusIndex + 2));
            }
        }
        return targetOperations;
    }

    /**
     * Check if {@code dataType} is one of the unsigned builtin or fixed data types.
     *
     * @param dataType
     *            the data type to check for
     * @return true if the data type is unsigned
     */
    private static boolean isUnsignedDataType(String dataType) {
        // Only the exact names uint8 to uint64 match here; any other spelling falls through to the
        // fixed-point test.
        if (UNSIGNED_NUMBER_FORMATS.contains(dataType)) {
            return true;
        }

        // Check for fixed data type
        Matcher fixedDataMatcher = FIXED_DATA_REGEX.matcher(dataType);
        if (!fixedDataMatcher.matches()) {
            return false;
        }

        // The regex captures the first fixdt argument, the signedness; for "fixdt(0,16,3)" it is
        // "0", which means unsigned.
        String firstArgument = fixedDataMatcher.group(1);
        if (firstArgument.equals("0")) {
            return true;
        }

        // Quotes are removed so a quoted type name as first argument, such as 'uint8', is compared
        // by its bare name.
        firstArgument = firstArgument.replace("'", "");
        return UNSIGNED_NUMBER_FORMATS.contains(firstArgument);
    }

    /** Extract unary minus operations applied to variables in a list of action language {@link IToken Tokens}. */
    private static Set<Integer> getIndicesOfUnaryMinusReferences(List<IToken> tokens) {
        Set<Integer> unaryMinusOperationVariables = new HashSet<>();
        // Only a minus directly followed by an identifier is a candidate, so a minus before a
        // literal or a parenthesis is never reported.
        for (Integer integer : allStartingIndicesOfTypeSequence(tokens, 0, tokens.size(), MINUS, IDENTIFIER)) {
            int minusIndex = integer;

            // A minus following a right bracket, right parenthesis, identifier or literal represents a
            // subtraction, so omit this case.
            if (minusIndex != 0 && mayPrecedeMinusInSubtraction(tokens.get(minusIndex - 1))) {
                continue;
            }

            unaryMinusOperationVariables.add(minusIndex);
        }
        return unaryMinusOperationVariables;
    }

    /**
     * Check whether {@code token} may precede a minus character, denoting that the minus represents a subtraction.
     * <p>
     * This is the case for all {@link IToken Tokens} of {@link ETokenClass#LITERAL} and {@link ETokenClass#IDENTIFIER}
     * as well as {@link ETokenType#RBRACK} and {@link ETokenType#RPAREN}.
     */
    private static boolean mayPrecedeMinusInSubtraction(IToken token) {
        ETokenType type = token.getType();
        // A keyword or operator before the minus, such as "=" or "(", leaves it a unary minus.
        return type == ETokenType.RBRACK || type == ETokenType.RPAREN
                || EnumSet.of(ETokenClass.IDENTIFIER, ETokenClass.LITERAL).contains(type.getTokenClass());
    }

}
