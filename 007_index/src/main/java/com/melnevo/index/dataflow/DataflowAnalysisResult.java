package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;

import java.util.Map;

import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Result object that can be returned by a {@link DataflowAnalysisBase}.
 */
public class DataflowAnalysisResult<KeyT, ValueT> {
	private final ControlFlowGraph controlFlowGraph;
	private final TwoDimHashMap<ControlFlowNode, KeyT, ValueT> facts;

	public DataflowAnalysisResult(ControlFlowGraph cfg, Map<ControlFlowNode, Map<KeyT, ValueT>> facts) {
		this.controlFlowGraph = cfg;
		// The nested map is wrapped at construction; later changes to the given outer map are not
		// seen here.
		this.facts = new TwoDimHashMap<>(facts);
	}

	/**
	 * Returns the {@link ControlFlowGraph} on which the {@link DataflowAnalysisBase} was run.
	 */
	public ControlFlowGraph getControlFlowGraph() {
		return controlFlowGraph;
	}

	/**
	 * Sets of facts for every {@link ControlFlowNode} after the analysis. It's indexed by the ControlFlowNode of
	 * the {@link ControlFlowGraph} returned by {@link #getControlFlowGraph()}.
	 */
	public TwoDimHashMap<ControlFlowNode, KeyT, ValueT> getFacts() {
		return facts;
	}
}
