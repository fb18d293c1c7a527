/*
 * Runs a forward dataflow pass over a control-flow graph that tracks, per variable name, whether a
 * variable holds a known integer, an unresolved value, or has been flagged as a divisor or modulus
 * that can be zero. For each node, transform first narrows variables guarded by a preceding
 * condition. For nodes without writes, it then hands the reads to AdvancedIntVariableWriteResolver
 * to flag zero divisors. It next applies the node's writes in order and finally trims states not
 * tied to this node. States from different predecessors are merged through DivisionByZeroLattice,
 * and the resulting facts are turned into findings by DivisionByZeroAnalysisFindingsCreator.
 */
package com.melnevo.index.dataflow.division_by_zero;

import com.melnevo.index.dataflow.DataFlowGraph;
import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.EDirection;
import com.melnevo.index.dataflow.IDataFlowGraph;
import com.melnevo.index.dataflow.IDataflowFindingsCreator;
import com.melnevo.index.dataflow.ILattice;
import com.melnevo.index.dataflow.PathInsensitiveDataflowAnalysisBase;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableReadWriteInfo;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * This class represents the actual analysis logic.
 */
public class DivisionByZeroAnalysis
		extends PathInsensitiveDataflowAnalysisBase<String, DivisionByZeroLattice.DivByZeroAnalysisState> {

	@Override
	protected IDataFlowGraph createDataFlowGraph(ControlFlowGraph controlFlowGraph) {
		return new DataFlowGraph(controlFlowGraph);
	}

	/**
	 * Seeds every variable written by the node with the lattice bottom (UNKNOWN), so the node
	 * starts with an entry for each of its writes; a node without writes gets an empty map.
	 */
	@Override
	protected Map<String, DivisionByZeroLattice.DivByZeroAnalysisState> getDefaultState(ControlFlowNode node) {
		Set<String> variableNames = node.getReadWriteInfo().getAllWrites().stream()
				.map(VariableWrite::getChangedVariable).collect(Collectors.toSet());
		Map<String, DivisionByZeroLattice.DivByZeroAnalysisState> defaultState = new HashMap<>();
		for (String key : variableNames) {
			defaultState.put(key, DivisionByZeroLattice.getUnknownState());
		}
		return defaultState;
	}

	/**
	 * Facts travel from predecessors to successors, so a node's in-state describes the values
	 * reaching it.
	 */
	@Override
	public EDirection getDirection() {
		return EDirection.FORWARD;
	}

	/**
	 * Transforms the state of variables according to the analysis state and the control flow node.
	 * First it checks if a possible division by zero can get detected by analyzing the variable, if
	 * its value is 0 the state will be "DIV_BY_ZERO" otherwise it will update the value of the
	 * variable.
	 * <p>
	 * During this process it checks all if a read-variable of the current node exists in the
	 * ast-node which lead to a if condition which either checked if the variable is different from
	 * zero or equal to zero. "Different from zero branch" will set the variable-state to
	 * non-division-by-zero state.
	 *
	 * @param node
	 * 		is current control flow node to be processed.
	 * @param inState
	 * 		is the state per variable of the previous node.
	 * @return the transformed state per variable.
	 */
	@Override
	protected UnmodifiableMap<String, DivisionByZeroLattice.DivByZeroAnalysisState> transform(ControlFlowNode node,
																							  UnmodifiableMap<String, DivisionByZeroLattice.DivByZeroAnalysisState> inState)
			throws SolmeRioException {
		// Works on a mutable copy so the incoming map stays unchanged and can still be consulted
		// in reduceToDetectedWrites.
		Map<String, DivisionByZeroLattice.DivByZeroAnalysisState> outState = new HashMap<>(inState);

		// Narrowing runs before the reads are checked, so that inside a branch guarded by x != 0
		// the reads below see x as OTHER rather than as a zero value.
		if (predecessorIsCondition(node)) {
			handlePredecessorCondition(node, outState);
		}

		// Variable-to-variable copies come last in this list; see getWrites.
		List<VariableWrite> writes = getWrites(node.getReadWriteInfo());
		handleReads(node, outState, writes);

		// Each processAssignment call removes the head of writes, which is what ends the loop; the
		// remaining writes are passed along so resolution of one write can see the others still
		// pending.
		while (!writes.isEmpty()) {
			VariableWrite assignment = writes.get(0);
			processAssignment(outState, assignment, node, writes);
		}

		reduceToDetectedWrites(outState, node, inState);

		return CollectionUtils.asUnmodifiable(outState);
	}

	/**
	 * Removes a value from the state if it did not preexist in the previous node and it was never evaluated as "division by zero".
	 * The goal is to only show writes in each nodes state and ignore the values from preexisting nodes.
	 * However, states which are "division by zero" must be displayed even if they were not written again.
	 */
	private static void reduceToDetectedWrites(Map<String, DivisionByZeroLattice.DivByZeroAnalysisState> outState,
										  ControlFlowNode node, UnmodifiableMap<String, DivisionByZeroLattice.DivByZeroAnalysisState> inState) {
		// A key survives if the node writes it, if it was already in the incoming state, or if it
		// is flagged DIV_BY_ZERO or MOD_BY_ZERO. Anything else was added during this transform and
		// is dropped, for example x set to OTHER by condition narrowing when x had no incoming
		// state and is not written here.
		Set<String> variablesWithWrite = node.getReadWriteInfo().getAllWrites().stream()
				.map(VariableWrite::getChangedVariable).collect(Collectors.toSet());
		Set<String> inValidVariableNames = new HashSet<>();
		for (Map.Entry<String, DivisionByZeroLattice.DivByZeroAnalysisState> e : outState.entrySet()) {
			if (variablesWithWrite.contains(e.getKey()) || inState.containsKey(e.getKey())
					|| e.getValue().getState() == DivisionByZeroLattice.EVariableState.DIV_BY_ZERO
					|| e.getValue().getState() == DivisionByZeroLattice.EVariableState.MOD_BY_ZERO) {
				continue;
			}
			inValidVariableNames.add(e.getKey());
		}

		outState.keySet().removeAll(inValidVariableNames);
	}

	/**
	 * True when at least one direct predecessor is a branching node.
	 */
	private static boolean predecessorIsCondition(ControlFlowNode node) {
		return !node.getPredecessors().isEmpty()
				&& node.getPredecessors().stream().anyMatch(ControlFlowNode::isConditional);
	}

	private static void handlePredecessorCondition(ControlFlowNode node,
												   Map<String, DivisionByZeroLattice.DivByZeroAnalysisState> statesByVariableName) {

		// When several conditional predecessors exist, only the first one found is consulted.
		Optional<ControlFlowNode> parent = node.getPredecessors().stream().filter(ControlFlowNode::isConditional)
				.findFirst();
		if (parent.isEmpty()) {
			return;
		}

		List<IToken> tokens = parent.get().getTokens();
		Set<String> readVariables = node.getReadWriteInfo().getReads();
		Set<Integer> variablesToChange = new HashSet<>();

		// On the yes branch, x != 0, x > 0 and x < 0 each imply x is nonzero; on the no branch, a
		// failed x == 0 implies the same.
		if (nodeIsYesPath(node)) {
			addNotEqualZeroSubConditions(variablesToChange, tokens);
		} else if (nodeIsNoPath(node)) {
			variablesToChange.addAll(TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
					new ETokenType[]{ETokenType.IDENTIFIER, ETokenType.EQEQ, ETokenType.INTEGER_LITERAL}));
		}
		adjustIntoNonZeroStates(variablesToChange, tokens, readVariables, statesByVariableName);
	}

	private static void addNotEqualZeroSubConditions(Set<Integer> variableIndices, List<IToken> tokens) {
		// Collects positions of identifier-operator-integer sequences using !=, > or <; the
		// literal's value is not checked here, adjustIntoNonZeroStates requires it to be 0.
		variableIndices.addAll(TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
				new ETokenType[]{ETokenType.IDENTIFIER, ETokenType.NOTEQ, ETokenType.INTEGER_LITERAL}));
		variableIndices.addAll(TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
				new ETokenType[]{ETokenType.IDENTIFIER, ETokenType.GT, ETokenType.INTEGER_LITERAL}));
		variableIndices.addAll(TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
				new ETokenType[]{ETokenType.IDENTIFIER, ETokenType.LT, ETokenType.INTEGER_LITERAL}));
	}

	private static void adjustIntoNonZeroStates(Set<Integer> variablesToChange, List<IToken> tokens,
												Set<String> readVariables,
												Map<String, DivisionByZeroLattice.DivByZeroAnalysisState> statesByVariableName) {
		// Keeps index i only if the identifier at i is read by the node, the token two after it
		// has the text 0, and it begins a sub-condition: first token, or after (, || or &&.
		// Example: tokens ( x != 0 ) give i = 1, tokens[3] is 0 and tokens[0] is (, so x is kept;
		// in a + x != 0 the x follows +, so the filter rejects it.
		variablesToChange = variablesToChange.stream()
				.filter(i ->
						readVariables.contains(tokens.get(i).getText())
								&& tokens.get(i + 2).getText().equals("0") &&
								(i - 1 < 0
										|| tokens.get(i - 1).getType() == ETokenType.LPAREN
										|| tokens.get(i - 1).getType() == ETokenType.OROR
										|| tokens.get(i - 1).getType() == ETokenType.ANDAND)
				).collect(Collectors.toSet());
		// The variable becomes OTHER, meaning neither a known integer nor flagged, rather than any
		// specific value.
		for (Integer index : variablesToChange) {
			statesByVariableName.put(tokens.get(index).getText(), DivisionByZeroLattice.getOtherState());
		}
	}

	private static void handleConditionalReads(ControlFlowNode node,
											   Map<String, DivisionByZeroLattice.DivByZeroAnalysisState> outStates,
											   Set<String> readVariables) {
		// Narrowing from the node's own sub-conditions, as in x != 0 && y / x > 1, is applied to a
		// copy. The resolver receives that copy as its first map and outStates as its second, so
		// the narrowed states themselves are not put into outStates here.
		Map<String, DivisionByZeroLattice.DivByZeroAnalysisState> temporaryStates = new HashMap<>(outStates);
		List<IToken> tokens = node.getTokens();
		Set<Integer> variablesToChange = new HashSet<>();
		addNotEqualZeroSubConditions(variablesToChange, tokens);
		adjustIntoNonZeroStates(variablesToChange, tokens, readVariables, temporaryStates);
		AdvancedIntVariableWriteResolver.addExpressionsCausingDivByZero(node, temporaryStates, outStates);
	}

	private static boolean nodeIsYesPath(ControlFlowNode node) {
		return node.getPredecessors().stream().filter(ControlFlowNode::isConditional)
				.map(ControlFlowNode::getYesBranch).anyMatch(n -> n == node);
	}

	private static boolean nodeIsNoPath(ControlFlowNode node) {
		return node.getPredecessors().stream().filter(ControlFlowNode::isConditional)
				.map(ControlFlowNode::getNoBranch).anyMatch(n -> n == node);
	}

	/**
	 * Moves VARIABLE-type writes behind all other writes, keeping their relative order. Example:
	 * [VARIABLE a=b, VALUE b=0] becomes [VALUE b=0, VARIABLE a=b], so a picks up b's new state
	 * from the same node.
	 */
	private static List<VariableWrite> getWrites(VariableReadWriteInfo readWriteInfo) {
		List<VariableWrite> writes = new ArrayList<>(readWriteInfo.getAllWrites());
		List<VariableWrite> assignedVariable = new ArrayList<>();
		for (VariableWrite write : writes) {
			if (write.getType() == VariableWrite.EVariableWriteType.VARIABLE) {
				assignedVariable.add(write);
			}
		}
		writes.removeAll(assignedVariable);
		writes.addAll(assignedVariable);
		return writes;
	}

	private static void handleReads(ControlFlowNode node,
									Map<String, DivisionByZeroLattice.DivByZeroAnalysisState> outStates,
									List<VariableWrite> writes) {
		// Reads are checked only for nodes that write nothing; nodes with writes go through
		// processAssignment instead.
		if (!writes.isEmpty()) {
			return;
		}
		VariableReadWriteInfo readWriteInfo = node.getReadWriteInfo();

		Set<String> writtenVariables = writes.stream().map(VariableWrite::getChangedVariable)
				.collect(Collectors.toSet());
		Set<String> readVariables = readWriteInfo.getReads();
		readVariables.removeAll(writtenVariables);

		if (readVariables.isEmpty()) {
			return;
		}
		// For conditions, narrowing from the node's own sub-conditions is applied before the
		// check; otherwise the current states serve as both input and output.
		if (node.isConditional()) {
			handleConditionalReads(node, outStates, readVariables);
		} else {
			AdvancedIntVariableWriteResolver.addExpressionsCausingDivByZero(node, outStates, outStates);
		}
	}

	/**
	 * If write is not ignored. Check if this can detect division by zero when analyzing the value
	 * of the variable. If yes mark variable to potentially cause division by zero.
	 */
	private static void processAssignment(Map<String, DivisionByZeroLattice.DivByZeroAnalysisState> outState,
										  VariableWrite assignment, ControlFlowNode node, List<VariableWrite> writes) {
		String assignedValue = assignment.getAssignedValue();
		String variableName = assignment.getChangedVariable();
		DivisionByZeroLattice.DivByZeroAnalysisState newVariableState = null;

		// VALUE falls through to VARIABLE when the text is not an integer the heuristic can parse.
		// VARIABLE falls through to default when the source variable has no state, so both of
		// these cases end as OTHER.
		switch (assignment.getType()) {
			case OTHER:
				newVariableState = processOtherAssignment(outState, assignment, node, writes);
				break;
			case VALUE:
				Optional<DivisionByZeroLattice.DivByZeroAnalysisState> extractedVariableState = extractVariableValue(assignedValue, node.getId());
				if (extractedVariableState.isPresent()) {
					newVariableState = extractedVariableState.get();
					break;
				}
			case VARIABLE:
				// in case get value of variable
				if (outState.containsKey(assignment.getValueVariable())) {
					DivisionByZeroLattice.DivByZeroAnalysisState assignedState = outState.get(assignment.getValueVariable());
					// A known integer is copied as a new INT_VALUE carrying this node's id, so the
					// lattice's node-id comparison treats it as coming from here; any other state
					// is shared as it is.
					if (assignedState.getState() == DivisionByZeroLattice.EVariableState.INT_VALUE) {
						int newValue = outState.get(assignment.getValueVariable()).getValue();
						newVariableState = DivisionByZeroLattice.getValueState(newValue, node.getId());
						break;
					} else {
						newVariableState = assignedState;
						break;
					}
				}
			default:
				newVariableState = DivisionByZeroLattice.getOtherState();
		}
		// Removing the processed write is what advances the loop in transform.
		writes.remove(assignment);
		outState.put(variableName, newVariableState);
	}

	private static DivisionByZeroLattice.DivByZeroAnalysisState processOtherAssignment(Map<String, DivisionByZeroLattice.DivByZeroAnalysisState> statesByVariableName,
																  VariableWrite assignment, ControlFlowNode node, List<VariableWrite> writes) {
		// The resolver sees the current states and the writes of this node not yet processed.
		Optional<Integer> result = AdvancedIntVariableWriteResolver.resolveWrite(assignment, node, statesByVariableName, writes);
		// An unresolved write keeps a DIV_BY_ZERO or MOD_BY_ZERO flag carried by its source
		// variable, so the flag survives the copy; otherwise the result is OTHER.
		if (result.isEmpty()) {
			DivisionByZeroLattice.DivByZeroAnalysisState currentState = statesByVariableName.get(assignment.getValueVariable());
			if (currentState != null
					&& (currentState.getState() == DivisionByZeroLattice.EVariableState.DIV_BY_ZERO
					|| currentState.getState() == DivisionByZeroLattice.EVariableState.MOD_BY_ZERO)) {
				return currentState; // keep
			}
			return DivisionByZeroLattice.getOtherState(); // completely unknown write -> value cannot be
			// resolved and does not point to
			// div-by-zero
		} else {
			return DivisionByZeroLattice.getValueState(result.get(), node.getId());
		}

	}

	private static Optional<DivisionByZeroLattice.DivByZeroAnalysisState> extractVariableValue(String assignedValue,
																						int nodeId) {
		// A null value or one the heuristic cannot parse yields empty, which sends
		// processAssignment on into the VARIABLE case.
		if (assignedValue != null && AdvancedIntVariableWriteHeuristic.canGetIntegerFromString(assignedValue)) {
			int value = AdvancedIntVariableWriteHeuristic.getIntegerFromString(assignedValue);
			return Optional.of(DivisionByZeroLattice.getValueState(value, nodeId));
		}
		return Optional.empty();
	}

	/**
	 * Merges states where control flow joins: UNKNOWN and OTHER yield to the other side, zero
	 * flags win, and between integer values the one from the higher node id wins.
	 */
	@Override
	protected ILattice<DivisionByZeroLattice.DivByZeroAnalysisState> getLattice() {
		return DivisionByZeroLattice.INSTANCE;
	}

	@Override
	protected IDataflowFindingsCreator<DataflowAnalysisResult<String, DivisionByZeroLattice.DivByZeroAnalysisState>> createFindingsCreator(List<IFalsePositiveFilter> filters) {
		return new DivisionByZeroAnalysisFindingsCreator(filters);
	}
}
