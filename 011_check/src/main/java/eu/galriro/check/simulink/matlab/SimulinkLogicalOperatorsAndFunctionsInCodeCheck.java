/*
 * Reports operands of logical operators and logical functions in MATLAB function blocks and
 * Stateflow MATLAB functions when their inferred type is not `boolean`. As with the equality
 * check, `execute` needs the model and its resolved output data types and resolves the data
 * dictionaries once. It then parses every block and Stateflow MATLAB function into type resolvers;
 * code that fails to parse yields none. `checkMethodBody` collects logical nodes by a recursive
 * walk and infers the types of their first one or two children. It stores one finding per operand
 * whose type is neither "boolean" nor "Unknown".
 */
package eu.galriro.check.simulink.matlab;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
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
import java.util.Set;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Checks for correct usage of logical operators and functions in MATLAB code
 * blocks. This check requires parsed type information.
 */
@Check(id = "cqse.hism.himl_0010", languages = ELanguage.SIMULINK, phases = {
        SimulinkDataDictionaryLoadingPhase.class,
        SimulinkFileReferencesPhase.class,
        SimulinkModelBlockIdListingPhase.class})
public class SimulinkLogicalOperatorsAndFunctionsInCodeCheck extends CheckImplementationBase {

    // Filled with the operand's inferred type in source-code markup and the line of that operand.
    private static final String FINDING_MESSAGE = "Logical operator or function operates on numerical data type %s in line %d";
    private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
            "Type-cast the operands to a logical data type.");

    // Token texts that mark a `BOOL_OPERATION` node as logical; `~` covers the unary negation,
    // which has a single child.
    private static final Set<String> LOGICAL_OPERATORS = Set.of("&&", "||", "~", "&", "|");
    // Function names that mark a `FUNCTION` node as logical. Set lookup compares exact text, so
    // the match is case-sensitive.
    private static final Set<String> LOGICAL_FUNCTIONS = Set.of("and", "or", "not", "xor", "all", "any", "find",
            "isLogical", "logical", "true", "false");

    @Override
    public void execute() {
        // Type inference needs both the model and its resolved types; without either, no findings
        // are produced.
        SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
        SimulinkResolvedDataTypes resolvedTypes = context.getSimulinkContext().getSimulinkOutputDataTypesForModelFile()
                .orElse(null);

        if (model == null || resolvedTypes == null) {
            return;
        }

        // Resolved once and shared by every parse call for both blocks and Stateflow states.
        List<SimulinkDataDictionary> dataDictionaries = new SimulinkCheckFileReferencesResolver(context)
                .getSimulinkDataDictionariesForModel(model,
                        context.accessPhaseResult(SimulinkDataDictionaryLoadingPhase.class));

        for (SimulinkBlock block : SimulinkMatlabCheckUtils.listMatlabFunctionBlocks(model)) {
            // Built once per block and reused for all findings and parse-error log messages of
            // that block.
            QualifiedNameLocation location = context.buildLocation().forSimulinkBlock(block);

            for (MatlabActionTypeResolver methodBody : SimulinkMatlabCheckUtils
                    .parseMethodsInMatlabFunctionBlockAndLogParseErrors(
                            block, resolvedTypes, dataDictionaries, location.getQualifiedName())) {
                checkMethodBody(methodBody, location);
            }
        }

        for (StateflowState matlabFunctionState : StateflowUtils.getStateflowMatlabFunctions(model)) {
            QualifiedNameLocation location = context.buildLocation().forStateflowNode(matlabFunctionState);

            for (MatlabActionTypeResolver methodBody : SimulinkMatlabCheckUtils
                    .parseMethodsInMatlabFunctionStateAndLogParseErrors(
                            matlabFunctionState, resolvedTypes, dataDictionaries, location.getQualifiedName())) {
                // Stateflow functions are handled exactly like blocks; no extra finding is raised
                // for operands of unknown type.
                checkMethodBody(methodBody, location);
            }
        }
    }

    private void checkMethodBody(MatlabActionTypeResolver typeResolver, QualifiedNameLocation location) {

        for (MatlabActionAstNode logicalNode : listLogicalNodes(typeResolver.getRootNode())) {

            // The first child is the first operand, for example `x` in `~x` or in `x && y`.
            MatlabActionAstNode firstNode = logicalNode.getChildren().get(0);

            String firstType = typeResolver.inferDataTypeOf(firstNode);

            // Each operand is judged on its own, so `x & y` with two `double` operands yields two
            // findings.
            if (isNumericalDataType(firstType)) {
                createFinding(firstNode, firstType, location);
            }

            // One child means a unary operator or a one-argument function call, so there is no
            // second operand. Children after the second are not examined.
            if (logicalNode.getChildren().size() == 1) {
                continue;
            }

            MatlabActionAstNode secondNode = logicalNode.getChildren().get(1);

            String secondType = typeResolver.inferDataTypeOf(secondNode);

            if (isNumericalDataType(secondType)) {
                createFinding(secondNode, secondType, location);
            }
        }
    }

    // The line comes from the operand node, not from the logical node that contains it.
    private void createFinding(MatlabActionAstNode node, String type, QualifiedNameLocation location) {
        String findingMessage = String.format(FINDING_MESSAGE, MarkupUtils.formatAsSourceCode(type),
                MatlabActionAstUtils.getLineNumberForAstNode(node));

        buildFinding(findingMessage, location).addFindingProperties(RECOMMENDED_ACTION).createAndStore();
    }

    // Pre-order traversal; logical nodes nested inside others are collected and checked too.
    private static List<MatlabActionAstNode> listLogicalNodes(MatlabActionAstNode rootNode) {
        List<MatlabActionAstNode> logicalNodes = new LinkedList<>();
        listLogicalNodesRecursively(rootNode, logicalNodes);
        return logicalNodes;
    }

    private static void listLogicalNodesRecursively(MatlabActionAstNode node,
            List<MatlabActionAstNode> logicalNodes) {

        if (isLogicalOperator(node) || isLogicalFunction(node)) {
            logicalNodes.add(node);
        }

        // Children are visited even when the node matched, so `~(a & b)` yields both the negation
        // and the conjunction.
        node.getChildren().forEach(child -> listLogicalNodesRecursively(child, logicalNodes));
    }

    // The `BOOL_OPERATION` type alone is not enough; one of the node's tokens must be a listed
    // operator.
    private static boolean isLogicalOperator(MatlabActionAstNode node) {
        return EMatlabActionEntityType.BOOL_OPERATION == node.getType()
                && node.getTokens().stream().anyMatch(token -> LOGICAL_OPERATORS.contains(token.getText()));
    }

    // A `FUNCTION` node counts when any of its tokens matches a listed name.
    private static boolean isLogicalFunction(MatlabActionAstNode node) {
        return EMatlabActionEntityType.FUNCTION == node.getType()
                && node.getTokens().stream().anyMatch(token -> LOGICAL_FUNCTIONS.contains(token.getText()));
    }

    // Every type other than "boolean" counts as numerical, e.g. "double" or "int8", except
    // "Unknown". That exception keeps operands whose type cannot be inferred from producing a
    // finding.
    private static boolean isNumericalDataType(String dataType) {
        return !"boolean".equals(dataType) && !"Unknown".equals(dataType);
    }

}
