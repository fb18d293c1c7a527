/*
 * Supplies path-insensitive defaults for a dataflow analysis whose states map keys to lattice
 * values. States merge by taking the per-key least upper bound, an out state is overwritten only
 * when that merge changes it, and every transformation result counts as feasible. Backward
 * analyses report the states from computeInStates, while forward ones report the out states
 * directly; subclasses supply the lattice.
 */
package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * Base class for {@link DataflowAnalysisBase} implementations, adds default implementations and semantics for path
 * insensitive control flow graphs.
 */
public abstract class PathInsensitiveDataflowAnalysisBase<KeyT, ValueT> extends DataflowAnalysisBase<Map<KeyT, ValueT>, UnmodifiableMap<KeyT, ValueT>, DataflowAnalysisResult<KeyT, ValueT>> {

	@Override
	protected boolean addToOutState(UnmodifiableMap<KeyT, ValueT> transformationResult, Map<KeyT, ValueT> outputState, ControlFlowNode node) {
		// Merging with the old out state, rather than replacing it, keeps each value moving only
		// upward in the lattice.
		UnmodifiableMap<KeyT, ValueT> mergedState = join(Arrays.asList(transformationResult, outputState), node);

		if (mergedState.equals(outputState)) {
			return false;
		}

		// The map is filled in place, so whoever holds this node's out state sees the merged
		// values.
		outputState.clear();
		outputState.putAll(mergedState);

		return true;
	}

	@Override
	protected boolean isFeasible(UnmodifiableMap<KeyT, ValueT> transformationResult) {
		return true;
	}

	@Override
	protected UnmodifiableMap<KeyT, ValueT> getStartingInput(ControlFlowGraph cfg) {
		return CollectionUtils.asUnmodifiable(getDefaultState(getStartNode()));
	}

	@Override
	protected DataflowAnalysisResult<KeyT, ValueT> getResult(ControlFlowGraph cfg, Map<ControlFlowNode, Map<KeyT, ValueT>> outStates) {
		if (getDirection() == EDirection.BACKWARD) {
			return new DataflowAnalysisResult<>(cfg, computeInStates());
		}
		return new DataflowAnalysisResult<>(cfg, outStates);
	}

	@Override
	protected UnmodifiableMap<KeyT, ValueT> join(List<Map<KeyT, ValueT>> states, ControlFlowNode node) {
		Map<KeyT, ValueT> outState = new HashMap<>();

		for (Map<KeyT, ValueT> inState : states) {
			for (Map.Entry<KeyT, ValueT> entry : inState.entrySet()) {
				KeyT variable = entry.getKey();
				ValueT oldValue = outState.get(variable);
				// A key missing so far starts at bottom, so joining {x: A} with {} yields {x: A}.
				if (oldValue == null) {
					oldValue = getLattice().getBottom();
				}
				ValueT newValue = getLattice().leastUpperBound(oldValue, entry.getValue());
				outState.put(variable, newValue);
			}
		}
		return CollectionUtils.asUnmodifiable(outState);
	}

	/** Returns the lattice for the analysis, typed to the value type. */
	protected abstract ILattice<ValueT> getLattice();

}
