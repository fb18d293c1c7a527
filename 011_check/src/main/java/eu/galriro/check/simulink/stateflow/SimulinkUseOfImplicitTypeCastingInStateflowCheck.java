/*
 * Reports Stateflow operations whose operands resolve to more than one known data type in the
 * current Simulink model. execute walks every chart and sends MATLAB function states, other states
 * and the parts of each transition label to three check methods. Each check method builds a
 * MatlabActionTypeResolver for its code and passes it to operationsWithMultipleDataTypesToText.
 * That helper returns the operation text paired with its conflicting types, and each pair becomes
 * one finding at the state or transition. Code that fails to parse is logged at debug level and
 * skipped, so the remaining code is still checked.
 */
package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.matlab.EMatlabActionEntityType;
import eu.galriro.check.matlab.MatlabActionAstNode;
import eu.galriro.check.matlab.MatlabActionAstUtils;
import eu.galriro.check.matlab.MatlabActionParserException;
import eu.galriro.check.matlab.MatlabActionTypeResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkCheckFileReferencesResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkDataDictionaryLoadingPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkFileReferencesPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkModelBlockIdListingPhase;
import eu.galriro.check.util.simulink.StateflowCheckUtils;
import eu.galriro.check.util.simulink.StateflowStateAction;
import eu.galriro.check.util.simulink.StateflowTransitionParts;

import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * <p>
 * Implementation of the MAAB check jc_0802: "Use of Implicit Type Casting". Reports Stateflow
 * operations that are performed on operands of different data types.
 * </p>
 */
@Check(id = "cqse.maab.jc_0802", languages = ELanguage.SIMULINK, phases = {
		SimulinkDataDictionaryLoadingPhase.class, SimulinkFileReferencesPhase.class,
		SimulinkModelBlockIdListingPhase.class })
public class SimulinkUseOfImplicitTypeCastingInStateflowCheck extends CheckImplementationBase {

    /** The finding message */
    private static final String FINDING_MESSAGE = "Operation is performed on multiple data types: {0} ({1})";

    /** The finding property for MODIFY */
    private static final FindingPropertyList RECOMMENDED_ACTION_MODIFY = FindingPropertyList.singleton(
            "Recommended Action", "Perform an explicit type cast, so the operation is performed on "
                    + "variables of the same data type.");

    /** The MATLAB operations performed on typed data */
    private static final EMatlabActionEntityType[] MATLAB_OPERATIONS = { EMatlabActionEntityType.COMPARISON,
            EMatlabActionEntityType.ASSIGNMENT, EMatlabActionEntityType.ADDITION, EMatlabActionEntityType.SUBTRACTION,
            EMatlabActionEntityType.MULTIPLICATION, EMatlabActionEntityType.DIVISION, EMatlabActionEntityType.MODULO,
            EMatlabActionEntityType.MODULO, EMatlabActionEntityType.MATRIX_MULTIPLICATION };

    /** The logger */
    private static final Logger LOGGER = LogManager.getLogger();

    /** {@inheritDoc} */
    @Override
    public void execute() throws CheckException {
        // The model and its resolved output types come from Optionals on the context, and null
        // stands for an absent value.
        SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
        SimulinkResolvedDataTypes resolvedDataTypes = context.getSimulinkContext()
                .getSimulinkOutputDataTypesForModelFile()
                .orElse(null);

        // Without a model, resolved data types or a Stateflow machine there is nothing to
        // type-check, so the check ends without findings.
        if (model == null || resolvedDataTypes == null || model.getStateflowMachine() == null) {
            return;
        }

        // The data dictionaries are resolved once per model and shared by every state and
        // transition check, so types defined globally can be resolved.
        List<SimulinkDataDictionary> dataDictionaries = new SimulinkCheckFileReferencesResolver(context)
                .getSimulinkDataDictionariesForModel(model,
                        context.accessPhaseResult(SimulinkDataDictionaryLoadingPhase.class));

        for (StateflowChart chart : model.getStateflowMachine().getCharts()) {

            for (StateflowState state : StateflowUtils.listStatesDepthFirst(chart, false)) {
                // MATLAB function states are checked in every chart, whatever its action language.
                // Other states and all transitions are checked only when the chart does not use C
                // action language.
                if (state.isMatlabFunction()) {
                    checkMatlabFunction(state, resolvedDataTypes, dataDictionaries);
                } else if (!StateflowUtils.hasActionLanguageC(chart)) {
                    checkStateflowState(state, resolvedDataTypes, dataDictionaries);
                }
            }
            // For a chart with C action language, the transition loop below is skipped entirely.
            if (StateflowUtils.hasActionLanguageC(chart)) {
                continue;
            }
            for (StateflowTransition transition : StateflowUtils.getAllTransitions(chart, false)) {
                // The label is split into condition, condition action, transition action and event
                // or message token lists. Each list is resolved and checked on its own, so one
                // label can produce findings from several parts. A parse failure in one part does
                // not stop the others.
                StateflowTransitionParts transitionLabelParts = StateflowCheckUtils.splitTransitionLabel(transition);

                checkTransitionAction(transition, transitionLabelParts.condition, resolvedDataTypes, dataDictionaries);
                checkTransitionAction(transition, transitionLabelParts.conditionAction, resolvedDataTypes,
                        dataDictionaries);
                checkTransitionAction(transition, transitionLabelParts.transitionAction, resolvedDataTypes,
                        dataDictionaries);
                checkTransitionAction(transition, transitionLabelParts.eventOrMessage, resolvedDataTypes,
                        dataDictionaries);
            }
        }
    }

    /**
     * Checks a MATLAB function for the violation.
     *
     * @param state
     *            the stateflow MATLAB function
     * @param resolvedDataTypes
     *            model data types
     * @param dataDictionaries
     *            data dictionaries which contain global data types
     */
    private void checkMatlabFunction(StateflowState state, SimulinkResolvedDataTypes resolvedDataTypes,
            List<SimulinkDataDictionary> dataDictionaries) {
        try {
            // The resolver returns one MatlabActionTypeResolver per function it finds in the
            // state. Each is scanned separately, so conflicts are reported per function.
            List<MatlabActionTypeResolver> typesPerFunction = MatlabActionTypeResolver.fromMatlabFunctionNode(state,
                    resolvedDataTypes, dataDictionaries);

            for (MatlabActionTypeResolver types : typesPerFunction) {
                for (Pair<String, String> operationText : operationsWithMultipleDataTypesToText(types)) {
                    // {0} receives the operation text formatted as source code and {1} the
                    // comma-separated conflicting types, for example "a + b" and "int8, double".
                    String findingMessage = MessageFormat.format(FINDING_MESSAGE,
                            MarkupUtils.formatAsSourceCode(operationText.getFirst()), operationText.getSecond());

                    // Findings are anchored at the function state as a whole rather than at a
                    // position inside its code, so several findings can share one location.
                    buildFinding(findingMessage, buildLocation().forStateflowNode(state))
                            .addFindingProperties(RECOMMENDED_ACTION_MODIFY)
                            .createAndStore();
                }
            }
        } catch (MatlabActionParserException e) {
            // The parse exception can only arise while the resolvers are being built, so a state
            // that fails to parse yields no findings at all.
            LOGGER.debug(
                    "Could not parse code in " + buildLocation().forStateflowNode(state).getQualifiedName(), e);
        }
    }

    /**
     * Checks a non-MATLAB Stateflow state for the violation.
     *
     * @param state
     *            the stateflow state
     * @param resolvedDataTypes
     *            model data types
     * @param dataDictionaries
     *            data dictionaries which contain global data types
     */
    private void checkStateflowState(StateflowState state, SimulinkResolvedDataTypes resolvedDataTypes,
            List<SimulinkDataDictionary> dataDictionaries) {
        // A state label can hold several actions, and each action's code is resolved against the
        // same state.
        List<StateflowStateAction> stateActions = StateflowCheckUtils.splitStateActionsFromStateLabel(state);
        for (StateflowStateAction stateAction : stateActions) {
            // The try sits inside the loop, so an unparseable action is logged and skipped while
            // later actions of the same state are still checked.
            try {
                MatlabActionTypeResolver types = MatlabActionTypeResolver.from(stateAction.actionCode, state,
                        resolvedDataTypes, dataDictionaries);
                for (Pair<String, String> operationText : operationsWithMultipleDataTypesToText(types)) {
                    String findingMessage = MessageFormat.format(FINDING_MESSAGE,
                            MarkupUtils.formatAsSourceCode(operationText.getFirst()), operationText.getSecond());

                    // Every conflicting operation in an action becomes its own finding on the
                    // state, even when the same text occurs more than once.
                    buildFinding(findingMessage, buildLocation().forStateflowNode(state))
                            .addFindingProperties(RECOMMENDED_ACTION_MODIFY)
                            .createAndStore();
                }
            } catch (MatlabActionParserException e) {
                LOGGER.debug("Could not parse code in " + buildLocation().forStateflowNode(state).getQualifiedName(), e);
            }
        }
    }


    /**
     * Checks a non-MATLAB Stateflow transition for the violation.
     *
     * @param transition
     *            the stateflow transition
     * @param transitionLabelPart
     *            the Stateflow transition label part
     * @param resolvedDataTypes
     *            model data types
     * @param dataDictionaries
     *            data dictionaries which contain global data types
     */
    private void checkTransitionAction(StateflowTransition transition, List<IToken> transitionLabelPart,
            SimulinkResolvedDataTypes resolvedDataTypes, List<SimulinkDataDictionary> dataDictionaries) {
        try {
            // The transition is the context for resolving the names in this label part, in the
            // same way the state is for state actions.
            MatlabActionTypeResolver types = MatlabActionTypeResolver.from(transitionLabelPart, transition,
                    resolvedDataTypes, dataDictionaries);
            for (Pair<String, String> operationText : operationsWithMultipleDataTypesToText(types)) {
                String findingMessage = MessageFormat.format(FINDING_MESSAGE,
                        MarkupUtils.formatAsSourceCode(operationText.getFirst()), operationText.getSecond());

                // Findings are located at the transition, not at the specific label part, so the
                // message text is what tells the parts apart.
                buildFinding(findingMessage, buildLocation().forStateflowTransition(transition))
                        .addFindingProperties(RECOMMENDED_ACTION_MODIFY)
                        .createAndStore();
            }
        } catch (MatlabActionParserException e) {
            // A part that cannot be parsed only suppresses findings for that part. The caller goes
            // on with the next label part.
            LOGGER.debug(
                    "Could not parse code in " + buildLocation().forStateflowTransition(transition).getQualifiedName(),
                    e);
        }
    }

    /**
     * Searches for operation that not performed on variables with same data type.
     *
     * @param ast
     * MATLAB Action type resolver
     * @return the textual representations of the operations that concluded in a type conflict together with a comma-separated string of the
     * conflicting types
     */
    private static PairList<String, String> operationsWithMultipleDataTypesToText(MatlabActionTypeResolver ast) {
        // Operation nodes are gathered recursively, so nested operations are each checked against
        // their own direct children. For example, a = b + c yields both an assignment node and an
        // addition node.
        List<MatlabActionAstNode> operations = MatlabActionAstUtils
                .listNodesOfEntityTypeRecursively(ast.getRootNode(), MATLAB_OPERATIONS);

        PairList<String, String> violatingOperations = new PairList<>();

        for (MatlabActionAstNode operation : operations) {
            // Each direct child's type is inferred, and null, "Unknown" and "NOT_CONNECTED" are
            // dropped so that only known types count. The LinkedHashSet removes duplicates and
            // keeps first-seen order. For children typed int8, double and int8, the result is
            // {int8, double}.
            LinkedHashSet<String> typesInOperation = operation.getChildren().stream()
                    .map(ast::inferDataTypeOf)
                    .filter(type -> type != null && !type.equals("Unknown") && !type.equals("NOT_CONNECTED"))
                    .collect(Collectors.toCollection(LinkedHashSet::new));

            // Reporting needs at least two distinct known types. An int8 compared with an operand
            // of unknown type leaves one type and is not reported. For the set {int8, double},
            // size 2 triggers a finding with types text "int8, double".
            if (typesInOperation.size() > 1) {
                // The operation text is rebuilt from the node's own tokens, so it covers only that
                // operation and not the surrounding statement.
                String operationText = TokenStreamTextUtils.concatTokenTexts(operation.getTokens());
                violatingOperations.add(operationText, String.join(", ", typesInOperation));
            }
        }

        // The list is empty when no operation conflicts, and then the calling loops create no
        // findings.
        return violatingOperations;
    }

}
