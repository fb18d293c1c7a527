/*
 * Finds comparisons in MATLAB code of a Simulink model whose two operands have different inferred
 * data types, and comparisons where an operand's type cannot be inferred. execute needs the model,
 * its resolved output data types and the data dictionaries the model references, and hands them to
 * parsing helpers that return one type resolver per method body. checkMethodBody walks the
 * comparison nodes of each body, infers both operand types, and then reports an unresolvable side,
 * reports a mismatch, or accepts the pair. The flag passed from execute makes unresolvable types a
 * finding only for Stateflow MATLAB function states.
 */
package eu.galriro.check.simulink.matlab;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.matlab.MatlabActionAstNode;
import eu.galriro.check.matlab.MatlabActionAstUtils;
import eu.galriro.check.matlab.MatlabActionTypeResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkCheckFileReferencesResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkDataDictionaryLoadingPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkFileReferencesPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkModelBlockIdListingPhase;

import java.util.List;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Checks that comparison operands in Matlab functions and Stateflow Matlab
 * functions have the same data types.
 */
@Check(id = "cqse.hism.himl_0008", languages = { ELanguage.SIMULINK,
        ELanguage.MATLAB }, phases = { SimulinkDataDictionaryLoadingPhase.class, SimulinkFileReferencesPhase.class,
                SimulinkModelBlockIdListingPhase.class })
public class SimulinkRelationalOperatorDataTypesCheck extends CheckImplementationBase {

    // Filled with the line of the left operand and both type names, each formatted as source code.
    private static final String FINDING_MESSAGE_PATTERN = "The comparison operands in line %d must have the same data types (%s vs. %s)";

    private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
            "Consider type-casting the operands to be of the same type.");

    // The first placeholder takes the side, "left" or "right", and the second takes the operand's
    // line number.
    private static final String UNRESOLVABLE_DATA_TYPE_FINDING_MESSAGE_PATTERN = "The %s comparison operand in line %d must have an explicit type. Avoid using \"Inherit: from definition in chart\"";

    private static final FindingPropertyList UNRESOLVABLE_DATA_TYPE_RECOMMENDED_ACTION = FindingPropertyList
            .singleton("Recommended Action", "Consider explicitly declaring the type of the operand.");

    @Override
    public void execute() {
        SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
        SimulinkResolvedDataTypes resolvedTypes = context.getSimulinkContext().getSimulinkOutputDataTypesForModelFile()
                .orElse(null);
        // Both inputs are required, and if either is missing the check returns with no findings.
        if (model == null || resolvedTypes == null) {
            // abort analysis if we do not have a Simulink model or resolved data types
            return;
        }

        // Dictionaries are looked up from the result of the dictionary loading phase declared in
        // the annotation and are passed to the parsers together with the resolved types.
        List<SimulinkDataDictionary> dataDictionaries = new SimulinkCheckFileReferencesResolver(context)
                .getSimulinkDataDictionariesForModel(model,
                        context.accessPhaseResult(SimulinkDataDictionaryLoadingPhase.class));

        for (SimulinkBlock block : SimulinkMatlabCheckUtils.listMatlabFunctionBlocks(model)) {
            QualifiedNameLocation location = context.buildLocation().forSimulinkBlock(block);
            // The helper logs parse errors under the block's qualified name, and each parsed
            // method body arrives as its own resolver.
            for (MatlabActionTypeResolver methodBody : SimulinkMatlabCheckUtils
                    .parseMethodsInMatlabFunctionBlockAndLogParseErrors(block, resolvedTypes, dataDictionaries,
                            location.getQualifiedName())) {
                // For blocks the flag is false, so operands of unknown type are skipped without a
                // finding.
                checkMethodBody(methodBody, location, false);
            }
        }

        for (StateflowState matlabFunctionState : StateflowUtils.getStateflowMatlabFunctions(model)) {
            QualifiedNameLocation location = context.buildLocation().forStateflowNode(matlabFunctionState);
            for (MatlabActionTypeResolver methodBody : SimulinkMatlabCheckUtils
                    .parseMethodsInMatlabFunctionStateAndLogParseErrors(matlabFunctionState, resolvedTypes,
                            dataDictionaries, location.getQualifiedName())) {
                // Here the flag is true, so an operand of unknown type produces its own finding.
                checkMethodBody(methodBody, location, true);
            }
        }
    }

    /** Creates findings for type mismatches in the comparisons of the given method body. */
    private void checkMethodBody(MatlabActionTypeResolver typeResolver, QualifiedNameLocation findingLocation,
            boolean checksMatlabFunctionState) {
        for (MatlabActionAstNode comparisonNode : MatlabActionAstUtils
                .listComparisonNodes(typeResolver.getRootNode())) {
            // The left operand is taken as child 0 and the right operand as child 1 of each
            // comparison node.
            MatlabActionAstNode leftNode = comparisonNode.getChildren().get(0);
            MatlabActionAstNode rightNode = comparisonNode.getChildren().get(1);
            String leftType = typeResolver.inferDataTypeOf(leftNode);
            String rightType = typeResolver.inferDataTypeOf(rightNode);

            // An unknown left type ends the handling of this comparison, so even when both sides
            // are unknown at most one finding is raised, and no mismatch is checked.
            if ("Unknown".equals(leftType)) {
                // raise finding only if Matlab function is inside a SF state
                if (checksMatlabFunctionState) {
                    createFindingForUnresolvableDataType(findingLocation, leftNode, "left");
                }

                continue;
            } else if ("Unknown".equals(rightType)) {
                // raise finding only if Matlab function is inside a SF state
                if (checksMatlabFunctionState) {
                    createFindingForUnresolvableDataType(findingLocation, rightNode, "right");
                }
                continue;
            }

            // Type names are compared as exact strings: "double" against "int32" gives a finding,
            // while two identical names pass.
            if (!leftType.equals(rightType)) {
                // The reported line is that of the left operand, even when the right operand is on
                // another line.
                String findingMessage = String.format(FINDING_MESSAGE_PATTERN,
                        MatlabActionAstUtils.getLineNumberForAstNode(leftNode), MarkupUtils.formatAsSourceCode(leftType),
                        MarkupUtils.formatAsSourceCode(rightType));

                buildFinding(findingMessage, findingLocation).addFindingProperties(RECOMMENDED_ACTION).createAndStore();
            }
        }
    }

    /**
     * Creates a finding stating that the given {@link MatlabActionAstNode} side of a comparison has
     * a data type that cannot be resolved.
     */
    private void createFindingForUnresolvableDataType(QualifiedNameLocation findingLocation, MatlabActionAstNode node,
            String side) {
        // The line comes from the given node, so a right-side finding shows the right operand's
        // line.
        int lineNumber = MatlabActionAstUtils.getLineNumberForAstNode(node);
        String findingMessage = String.format(UNRESOLVABLE_DATA_TYPE_FINDING_MESSAGE_PATTERN, side, lineNumber);

        buildFinding(findingMessage, findingLocation).addFindingProperties(UNRESOLVABLE_DATA_TYPE_RECOMMENDED_ACTION)
                .createAndStore();

    }
}
