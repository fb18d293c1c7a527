/*
 * Turns an AT block into one node built from the block's own start tokens. That node is placed in
 * front of the subgraph that the creator builds from the block's children. Only the first entity
 * of the list is read. The result's exits are the children's exits, so control always passes
 * through the children before it leaves the block.
 */
package com.melnevo.index.dataflow.controlflowgraph.heuristics.abap.rules;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ControlFlowCreator;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.IControlFlowRule;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Rule for ABAP AT ... blocks. The block start becomes a node that is linked to the block's children.
 */
public class AbapAtRule implements IControlFlowRule {

    @Override
    public Result transform(List<ShallowEntity> entities, DataFlowContext dataFlowContext, ControlFlowCreator controlFlowCreator) throws SolmeRioException {
        ShallowEntity blockEntity = entities.get(0);

        ControlFlowNode block = dataFlowContext.createNode(blockEntity.ownStartTokens(), false);
        Result child = controlFlowCreator.transform(blockEntity.getChildren());

        // Without this edge the children's subgraph would be unreachable from the block node.
        ControlFlowNode.link(block, child.getEntryNode());
        return new Result(1, block, child.getExitNodes());
    }
}
