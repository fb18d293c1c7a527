package com.melnevo.index.dataflow;

import com.google.common.collect.ImmutableMap;
import com.melnevo.index.dataflow.PathFeasibilityLattice.EFeasibility;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite.EVariableWriteType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Base class for path sensitive data flow analyses. The data flowing along the edges are
 * {@link PathSensitiveAnalysisState}s: the lattice values of the variables together with the feasibility of the path,
 * i.e. what the assume nodes passed on the path tell about the nullness of variables. A path on which a variable must
 * be both null and not null is infeasible and is not followed further. Each node keeps the set of distinct value
 * states that reached it, so states of different paths are not merged before the end of the analysis; the facts of a
 * node in the result are the least upper bound of its states.
 *
 * @param <ValueT>
 *            the lattice values of the variables.
 */
public abstract class PathSensitiveDataflowAnalysisBase<ValueT> extends
		DataflowAnalysisBase<Set<PathSensitiveAnalysisState<ValueT>>, PathSensitiveAnalysisState<ValueT>, DataflowAnalysisResult<String, ValueT>> {

	/**
	 * Returns the value state after the node for the given incoming state.
	 */
	protected abstract ImmutableMap<String, ValueT> transformValues(ControlFlowNode node,
			PathSensitiveAnalysisState<ValueT> state) throws SolmeRioException;

	/** Returns the lattice of the values. */
	protected abstract ILattice<ValueT> getLattice();

	@Override
	protected PathSensitiveAnalysisState<ValueT> transform(ControlFlowNode node,
			PathSensitiveAnalysisState<ValueT> input) throws SolmeRioException {
		ImmutableMap<String, ValueT> values = transformValues(node, input);
		return new PathSensitiveAnalysisState<>(values, updateFeasibility(node, input.feasibilityState));
	}

	/**
	 * Returns the feasibility state after the node: an assume node adds the nullness it assumes for its variables
	 * (which makes the path infeasible if it contradicts an earlier assumption), and a regular write to a variable
	 * discards the assumptions on it.
	 */
	private static ImmutableMap<String, EFeasibility> updateFeasibility(ControlFlowNode node,
			ImmutableMap<String, EFeasibility> feasibility) {
		List<VariableWrite> writes = node.getReadWriteInfo().getAllWrites();
		if (writes.isEmpty()) {
			return feasibility;
		}
		Map<String, EFeasibility> updated = new HashMap<>(feasibility);
		for (VariableWrite write : writes) {
			String variable = write.getChangedVariable();
			if (node.isAssumeNode()) {
				EFeasibility assumed = write.getType() == EVariableWriteType.NULL ? EFeasibility.NULL
						: EFeasibility.NON_NULL;
				EFeasibility previous = updated.getOrDefault(variable, PathFeasibilityLattice.INSTANCE.getBottom());
				updated.put(variable, PathFeasibilityLattice.INSTANCE.leastUpperBound(previous, assumed));
			} else if (!write.isWriteToDereferencedAddress()) {
				updated.remove(variable);
			}
		}
		return ImmutableMap.copyOf(updated);
	}

	@Override
	protected boolean isFeasible(PathSensitiveAnalysisState<ValueT> transformationResult) {
		return !transformationResult.feasibilityState.containsValue(EFeasibility.INFEASIBLE_VALUE);
	}

	@Override
	protected boolean addToOutState(PathSensitiveAnalysisState<ValueT> input,
			Set<PathSensitiveAnalysisState<ValueT>> stateSoFar, ControlFlowNode node) {
		return stateSoFar.add(input);
	}

	@Override
	protected Set<PathSensitiveAnalysisState<ValueT>> join(List<Set<PathSensitiveAnalysisState<ValueT>>> values,
			ControlFlowNode block) {
		Set<PathSensitiveAnalysisState<ValueT>> joined = new LinkedHashSet<>();
		for (Set<PathSensitiveAnalysisState<ValueT>> value : values) {
			joined.addAll(value);
		}
		return joined;
	}

	@Override
	protected Set<PathSensitiveAnalysisState<ValueT>> getDefaultState(ControlFlowNode cfgNode) {
		return new LinkedHashSet<>();
	}

	/**
	 * Every variable of the graph (defined in it or used from an enclosing scope) starts with the bottom value, on a
	 * path without assumptions.
	 */
	@Override
	protected PathSensitiveAnalysisState<ValueT> getStartingInput(ControlFlowGraph cfg) {
		Set<String> variables = new HashSet<>(cfg.getDefinedVariables());
		variables.addAll(cfg.getUsedGlobalVariables());
		Map<String, ValueT> values = new HashMap<>();
		for (String variable : variables) {
			values.put(variable, getLattice().getBottom());
		}
		return new PathSensitiveAnalysisState<>(ImmutableMap.copyOf(values), ImmutableMap.of());
	}

	/** The facts of each node are the least upper bound of the value states that reached it. */
	@Override
	protected DataflowAnalysisResult<String, ValueT> getResult(ControlFlowGraph cfg,
			Map<ControlFlowNode, Set<PathSensitiveAnalysisState<ValueT>>> outStates) {
		Map<ControlFlowNode, Map<String, ValueT>> facts = new HashMap<>();
		for (Map.Entry<ControlFlowNode, Set<PathSensitiveAnalysisState<ValueT>>> entry : outStates.entrySet()) {
			Map<String, ValueT> joined = new HashMap<>();
			for (PathSensitiveAnalysisState<ValueT> state : entry.getValue()) {
				for (Map.Entry<String, ValueT> value : state.getValueState().entrySet()) {
					ValueT previous = joined.get(value.getKey());
					joined.put(value.getKey(), previous == null ? value.getValue()
							: getLattice().leastUpperBound(previous, value.getValue()));
				}
			}
			facts.put(entry.getKey(), joined);
		}
		return new DataflowAnalysisResult<>(cfg, facts);
	}
}
