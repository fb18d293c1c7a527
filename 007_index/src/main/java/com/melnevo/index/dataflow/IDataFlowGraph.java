package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A generic dataflow graph that contains methods required for static analysis.
 */
public interface IDataFlowGraph {

	/**
	 * Returns the node where analyses starts in this DataFlowGraph.
	 */
	ControlFlowNode getEntry();

	/**
	 * Returns the node where analyses ends in this DataFlowGraph.
	 */
	ControlFlowNode getExit();

	/**
	 * Returns successors of {@code node} in this DataflowGraph.
	 */
	UnmodifiableList<ControlFlowNode> getSuccessors(ControlFlowNode node);

	/**
	 * Returns predecessors of {@code node} in this DataflowGraph.
	 */
	UnmodifiableList<ControlFlowNode> getPredecessors(ControlFlowNode node);
}
