/*
 * Reports equality comparisons (`==` and `~=`) with a floating-point operand in MATLAB function
 * blocks and Stateflow MATLAB functions of a Simulink model. `execute` needs both the model and
 * its resolved output data types, resolves the model's data dictionaries once, and parses every
 * block and state into `MatlabActionTypeResolver`s through `SimulinkMatlabCheckUtils`. Code that
 * fails to parse yields no resolvers and so no findings. Each resolver goes to `checkMethodBody`
 * with a flag telling whether it came from a Stateflow state. Only for those states does an
 * operand of unknown type raise its own finding.
 */
package eu.galriro.check.simulink.matlab;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.matlab.EMatlabActionEntityType;
import eu.galriro.check.matlab.MatlabActionAstNode;
import eu.galriro.check.matlab.MatlabActionAstUtils;
import eu.galriro.check.matlab.MatlabActionTypeResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkCheckFileReferencesResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkDataDictionaryLoadingPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkFileReferencesPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkModelBlockIdListingPhase;

import java.util.LinkedList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Check for usage of equality operators with floating-point operands. This check
 * ignores MATLAB code which cannot be parsed and may not work correctly with
 * unresolved type information.
 */
@Check(id = "cqse.hism.himl_0009", languages = {ELanguage.SIMULINK, ELanguage.MATLAB}, phases = {
        SimulinkDataDictionaryLoadingPhase.class,
        SimulinkFileReferencesPhase.class,
        SimulinkModelBlockIdListingPhase.class})
public class SimulinkEqualAndNotEqualUsageCheck extends CheckImplementationBase {

    // Attached to every floating-point comparison finding; the operator names are wrapped in
    // source-code markup.
    private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
            "Compare ranges using " + MarkupUtils.formatAsSourceCode("<=") + " and "
                    + MarkupUtils.formatAsSourceCode(">=") + " instead of equality operators.");

    private static final String FINDING_MESSAGE = "Floating-point operand(s) in the equality comparison between %s and %s in line %d";
    // The first placeholder takes "left" or "right" from `checkMethodBody`; the second takes the
    // operand's line.
    private static final String UNRESOLVABLE_DATA_TYPE_FINDING_MESSAGE_PATTERN = "The %s comparison operand in line %d must have an explicit non floating-point type. Avoid using \"Inherit: from definition in chart\".";

    // Used only for findings about operands whose type could not be inferred.
    private static final FindingPropertyList UNRESOLVABLE_DATA_TYPE_RECOMMENDED_ACTION = FindingPropertyList
            .singleton("Recommended Action", "Consider explicitly declaring the type of the operand.");

    @Override
    public void execute() {
        // Both the model and its resolved types are needed for type inference; if either is
        // absent, the file produces no findings.
        SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
        SimulinkResolvedDataTypes resolvedTypes = context.getSimulinkContext().getSimulinkOutputDataTypesForModelFile()
                .orElse(null);

        if (model == null || resolvedTypes == null) {
            return;
        }

        // Resolved once per model and passed to every parse call below, for blocks and Stateflow
        // states alike.
        List<SimulinkDataDictionary> dataDictionaries = new SimulinkCheckFileReferencesResolver(context)
                .getSimulinkDataDictionariesForModel(model,
                        context.accessPhaseResult(SimulinkDataDictionaryLoadingPhase.class));

        for (SimulinkBlock block : SimulinkMatlabCheckUtils.listMatlabFunctionBlocks(model)) {

            // Built once per block; it is reused for every finding in all of the block's method
            // bodies and names the block in parse-error log messages.
            QualifiedNameLocation location = context.buildLocation().forSimulinkBlock(block);

            for (MatlabActionTypeResolver methodBody : SimulinkMatlabCheckUtils
                    .parseMethodsInMatlabFunctionBlockAndLogParseErrors(
                            block, resolvedTypes, dataDictionaries, location.getQualifiedName())) {
                // Blocks pass false, so comparisons with an operand of unknown type are skipped
                // without a finding.
                checkMethodBody(methodBody, location, /*checkMatlabFunctionState*/ false);
            }
        }

        for (StateflowState matlabFunctionState : StateflowUtils.getStateflowMatlabFunctions(model)) {

            QualifiedNameLocation location = context.buildLocation().forStateflowNode(matlabFunctionState);

            for (MatlabActionTypeResolver methodBody : SimulinkMatlabCheckUtils
                    .parseMethodsInMatlabFunctionStateAndLogParseErrors(
                            matlabFunctionState, resolvedTypes, dataDictionaries, location.getQualifiedName())) {
                // Stateflow MATLAB functions pass true, so an operand of unknown type is reported
                // in place of the floating-point test.
                checkMethodBody(methodBody, location, /*checkMatlabFunctionState*/ true);
            }
        }
    }

    private void checkMethodBody(MatlabActionTypeResolver typeResolver, QualifiedNameLocation findingLocation,
            boolean checksMatlabFunctionState) {

        for (MatlabActionAstNode comparisonNode : listEqualityNodes(typeResolver.getRootNode())) {

            // A comparison node is taken to hold its two operands as its first two children.
            MatlabActionAstNode leftNode = comparisonNode.getChildren().get(0);
            MatlabActionAstNode rightNode = comparisonNode.getChildren().get(1);

            String leftType = typeResolver.inferDataTypeOf(leftNode);
            String rightType = typeResolver.inferDataTypeOf(rightNode);

            // "Unknown" is the resolver's marker for a type it cannot infer. The left side is
            // tested first, so when both sides are unknown only the left one is reported. Once an
            // operand is unknown, the comparison is never tested for floating point.
            if ("Unknown".equals(leftType)) {

                if (checksMatlabFunctionState) {
                    createFindingForUnresolvableDataType(findingLocation, leftNode, "left");    
                }

                continue;
            }

            if ("Unknown".equals(rightType)) {

                if (checksMatlabFunctionState) {
                    createFindingForUnresolvableDataType(findingLocation, rightNode, "right");    
                }

                continue;
            }

            // One floating-point side is enough for a finding: `int32` against `double` is
            // reported, while `int32` against `int32` is skipped.
            if (!SimulinkDataTypeUtils.isFloatingPointDataType(leftType)
                    && !SimulinkDataTypeUtils.isFloatingPointDataType(rightType)) {
                continue;
            }

            // The operand text is rebuilt from its tokens for the message, not read from the
            // source.
            String leftNodeString = TokenStreamTextUtils.concatTokenTexts(leftNode.getTokens());
            String rightNodeString = TokenStreamTextUtils.concatTokenTexts(rightNode.getTokens());
            String findingMessage = String.format(FINDING_MESSAGE, MarkupUtils.formatAsSourceCode(leftNodeString),
                    MarkupUtils.formatAsSourceCode(rightNodeString),
                    MatlabActionAstUtils.getLineNumberForAstNode(leftNode));

            buildFinding(findingMessage, findingLocation).addFindingProperties(RECOMMENDED_ACTION).createAndStore();
        }
    }

    private void createFindingForUnresolvableDataType(QualifiedNameLocation findingLocation, MatlabActionAstNode node, String side) {

        int lineNumber = MatlabActionAstUtils.getLineNumberForAstNode(node);
        String findingMessage = String.format(UNRESOLVABLE_DATA_TYPE_FINDING_MESSAGE_PATTERN, side, lineNumber);

        buildFinding(findingMessage, findingLocation).addFindingProperties(UNRESOLVABLE_DATA_TYPE_RECOMMENDED_ACTION).createAndStore();
    }

    // Pre-order traversal, so an enclosing comparison is listed, and reported, before any
    // comparison nested inside it.
    private static List<MatlabActionAstNode> listEqualityNodes(MatlabActionAstNode rootNode) {
        List<MatlabActionAstNode> equalityNodes = new LinkedList<>();
        listEqualityNodesRecursively(rootNode, equalityNodes);
        return equalityNodes;
    }

    private static void listEqualityNodesRecursively(MatlabActionAstNode node,
            List<MatlabActionAstNode> equalityNodes) {

        // A matching node is still descended into, so a comparison inside another comparison is
        // collected as well.
        if (isEqualOrNotEqualOperator(node)) {
            equalityNodes.add(node);
        }

        node.getChildren().forEach(child -> listEqualityNodesRecursively(child, equalityNodes));
    }

    // The node type alone also covers relations such as `<` or `>=`. The token test keeps only
    // nodes whose tokens include `==` or `~=`.
    private static boolean isEqualOrNotEqualOperator(MatlabActionAstNode node) {
        return EMatlabActionEntityType.COMPARISON == node.getType()
                && node.getTokens().stream().anyMatch(token -> token.getText().equals("~=") || token.getText().equals("=="));
    }
}
