/*
 * Exposes a control flow graph through IDataFlowGraph using only the graph's own root, exit node
 * and node edges, so lambda graphs attached to nodes stay invisible.
 */
package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Default wrapper for {@link ControlFlowGraph} which uses the {@link ControlFlowGraph}'s successors and predecessors and thus does not include
 * any lambda nodes.
 */
public class DataFlowGraph implements IDataFlowGraph {

    private final ControlFlowGraph cfg;

    public DataFlowGraph(ControlFlowGraph cfg) {
        this.cfg = cfg;
    }

    @Override
    public ControlFlowNode getEntry() {
        return cfg.getRoot();
    }

    @Override
    public ControlFlowNode getExit() {
        return cfg.getExitNode();
    }

    @Override
    public UnmodifiableList<ControlFlowNode> getSuccessors(ControlFlowNode node) {
        // Wraps the node's own successor list as unmodifiable, so analyses see exactly the edges
        // recorded on the node.
        return CollectionUtils.asUnmodifiable(node.getSuccessors());
    }

    @Override
    public UnmodifiableList<ControlFlowNode> getPredecessors(ControlFlowNode node) {
        return CollectionUtils.asUnmodifiable(node.getPredecessors());
    }
}
