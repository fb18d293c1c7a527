/*
 * Builds the control flow of an ABAP function-like unit, such as a method or an event block. It
 * first registers the parameters from the unit's own start tokens with the def-use heuristic, and
 * only then transforms the body. Every normal exit of the body, and every return and break node
 * the context holds, is linked to one synthetic node. That synthetic node becomes the single exit.
 * The signature itself gets no node, so the entry is the body's entry.
 */
package com.melnevo.index.dataflow.controlflowgraph.heuristics.abap.rules;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ControlFlowCreator;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.IControlFlowRule;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Class for handling ABAP function like behaviour. It parses variables from signatures.
 */
public class FunctionLikeRule implements IControlFlowRule {

    @Override
    public Result transform(List<ShallowEntity> entities, DataFlowContext dataFlowContext, ControlFlowCreator controlFlowCreator) throws SolmeRioException {
        ShallowEntity method = entities.get(0);

        // This runs before the children are transformed, so the parameters are already known to
        // the heuristic while the body's nodes are created.
        dataFlowContext.getDefUseHeuristic().parseParameterList(method.ownStartTokens(), method);

        Result child = controlFlowCreator.transform(method.getChildren());
        ControlFlowNode synthetic = dataFlowContext.createSyntheticNode();
        for (ControlFlowNode node : child.getExitNodes()) {
            ControlFlowNode.link(node, synthetic);
        }
        // Early exits join the same end node as normal fall-through, so the unit has exactly one
        // exit node.
        for (ControlFlowNode returnNode : dataFlowContext.getReturnNodes()) {
            ControlFlowNode.link(returnNode, synthetic);
        }
        for (ControlFlowNode breakNode : dataFlowContext.getBreakNodes()) {
            ControlFlowNode.link(breakNode, synthetic);
        }
        // A START-OF-SELECTION block is flagged as initializer code through the four-argument
        // Result.
        boolean isInitializerCode = AbapRuleUtils.hasSubtype(method, "start-of-selection");

        return new Result(1, child.getEntryNode(), Arrays.asList(synthetic), isInitializerCode);
    }
}
