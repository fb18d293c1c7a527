package com.melnevo.index.dataflow.deadstore;

import com.melnevo.index.dataflow.DataFlowGraphIncludingLambdas;
import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.EDirection;
import com.melnevo.index.dataflow.IDataFlowGraph;
import com.melnevo.index.dataflow.IDataflowFindingsCreator;
import com.melnevo.index.dataflow.ILattice;
import com.melnevo.index.dataflow.PathInsensitiveDataflowAnalysisBase;
import com.melnevo.index.dataflow.TernaryLattice;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.cpp.CDataflowUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * Backward dataflow analysis that tracks which variable assignments are dead stores, i.e. are not read afterwards.
 */
public class DeadStoreAnalysis extends
		PathInsensitiveDataflowAnalysisBase<String, DeadStoreAnalysis.ELiveness> {

	private static final TernaryLattice<ELiveness> LATTICE = new TernaryLattice<>(ELiveness.UNKNOWN,
			ELiveness.DEAD, ELiveness.LIVE);

	/**
	 * Stores all variables defined in the current CFG and the CFGs of its lambdas.
	 * <p>
	 * This is precomputed once per CFG instead of for each {@link #getDefaultState(ControlFlowNode)} call.
	 */
	private final Set<String> definedVariablesInCurrentCfgCache = new HashSet<>();

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	protected Deque<WorkItem> initializeAnalysis(ControlFlowGraph cfg) throws SolmeRioException {
		// The cache is an instance field and is reused across CFGs, so it must be cleared before
		// each analysis. Otherwise variables from an earlier CFG would leak into this one's
		// states.
		definedVariablesInCurrentCfgCache.clear();
		initializeDefinedVariablesCache(cfg);
		Deque<WorkItem> analysisStack = super.initializeAnalysis(cfg);
		// The check runs after the superclass initialisation. A backward analysis starts at the
		// exit node, and that node must be synthetic.
		CCSMAssert.isTrue(cfg.getExitNode().isSynthetic(), "The dead store analysis needs a synthetic exit node.");
		return analysisStack;
	}

	private void initializeDefinedVariablesCache(ControlFlowGraph cfg) {
		Deque<ControlFlowGraph> cfgsToBeProcessed = new ArrayDeque<>();
		// Identity-based tracking stops endless processing when lambda CFGs nest into a cycle; a
		// repeated CFG is logged and skipped.
		IdentityHashSet<ControlFlowGraph> seen = new IdentityHashSet<>();
		cfgsToBeProcessed.add(cfg);
		while (!cfgsToBeProcessed.isEmpty()) {
			ControlFlowGraph current = cfgsToBeProcessed.pollFirst();
			if (!seen.add(current)) {
				LOGGER.error("CFG for method {} in {}:{} contains cycle in lambda-cfg nesting.", cfg.getMethodName(),
						element.getUniformPath(), current.getEntities().getFirst().getStartLine());
				continue;
			}
			definedVariablesInCurrentCfgCache.addAll(current.getDefinedVariables());
			// Lambda CFGs are queued so that variables defined only inside lambdas also appear in
			// every state map.
			current.listDepthFirst().stream().flatMap(node -> node.getLambdas().stream()).distinct()
					.forEach(cfgsToBeProcessed::add);
		}
	}

	@Override
	public EDirection getDirection() {
		return EDirection.BACKWARD;
	}

	@Override
	protected IDataFlowGraph createDataFlowGraph(ControlFlowGraph controlFlowGraph) {
		return new DataFlowGraphIncludingLambdas(controlFlowGraph);
	}

	@Override
	protected ILattice<ELiveness> getLattice() {
		return LATTICE;
	}

	/**
	 * Every defined variable starts at the lattice bottom, so all state maps share the same key
	 * set.
	 */
	@Override
	protected Map<String, ELiveness> getDefaultState(ControlFlowNode node) {
		Map<String, ELiveness> state = new HashMap<>();
		for (String variable : definedVariablesInCurrentCfgCache) {
			state.put(variable, getLattice().getBottom());
		}
		return state;
	}

	/**
	 * Determines the variables in the start node of the cfg that should always be considered live.
	 */
	@Override
	protected UnmodifiableMap<String, ELiveness> getStartingInput(ControlFlowGraph cfg) {
		Map<String, ELiveness> state = new HashMap<>();
		for (String variable : definedVariablesInCurrentCfgCache) {
			// In C, C++ and MS CLI, mutable pointers and references start LIVE at the exit. A
			// write through them may be observed after the method returns, so it is never reported
			// as dead.
			if (isMutablePointerOrReference(variable, cfg)) {
				state.put(variable, ELiveness.LIVE);
			} else {
				state.put(variable, getLattice().getBottom());
			}
		}
		return CollectionUtils.asUnmodifiable(state);
	}

	/**
	 * Checks whether the variable is a mutable pointer or reference. Assignments to such variable are always considered
	 * to be potentially not dead stores.
	 */
	private boolean isMutablePointerOrReference(String variable, ControlFlowGraph cfg) {
		// Only the C, C++ and MS CLI language group is checked for pointer semantics; every other
		// language returns false.
		if (!LanguageGroups.C_CPP_AND_MS_CLI.contains(element.getLanguage())) {
			return false;
		}
		return CDataflowUtils.isPointerOrReferenceWithMutableValue(variable, cfg);
	}

	/**
	 * Based on the writes and reads from the control flow node, the state based on the states coming from the nodes
	 * visited later will be updated.
	 * <ul>
	 *     <li>Every write in the node changes the state to DEAD</li>
	 *     <li>Every read in the node changes the state to LIVE</li>
	 *     <li>All variables with state UNKNOWN changes the state to DEAD as there is no read/write to this state before them few lines early.</li>
	 * </ul>
	 */
	@Override
	protected UnmodifiableMap<String, ELiveness> transform(ControlFlowNode block,
														   UnmodifiableMap<String, ELiveness> inState) {
		Map<String, ELiveness> outState = new HashMap<>(inState);

		// it is wrong to assume that the writes and reads in the assume node have any effect
		if (block.isAssumeNode()) {
			return CollectionUtils.asUnmodifiable(outState);
		}

		// Before a variable is read or written it should be seen as DEAD
		for (Map.Entry<String, ELiveness> entry : outState.entrySet()) {
			if (entry.getValue() == ELiveness.UNKNOWN) {
				outState.put(entry.getKey(), ELiveness.DEAD);
			}
		}

		// from the moment the variable is written it is DEAD
		for (VariableWrite write : block.getReadWriteInfo().getAllWrites()) {
			outState.put(write.getChangedVariable(), ELiveness.DEAD);
		}

		// once the variable is read, it is LIVE
		Set<String> readVariables = CollectionUtils.unionSet(block.getReadWriteInfo().getReads(),
				block.getReadWriteInfo().getDereferenceInfo().getDereferencedVariables());
		for (String readVariable : readVariables) {
			outState.put(readVariable, ELiveness.LIVE);
			// For ABAP, reading is not explicit enough and we have to mark the write of members of structs as LIVE
			// when one of the members is read or the struct is read as a whole
			if (element.getLanguage() == ELanguage.ABAP) {
				reviveAbapStructMembers(readVariable, outState);
			}
		}

		return CollectionUtils.asUnmodifiable(outState);
	}

	/**
	 * For an ABAP ecosystem dead store analysis we should take the simplify assumption that reading a struct or one of
	 * its members will make all the struct members live.
	 */
	private static void reviveAbapStructMembers(String structName, Map<String, ELiveness> outState) {
		for (Map.Entry<String, ELiveness> entry : outState.entrySet()) {
			// ABAP struct members are named "struct-member". Reading "s" therefore revives "s-a"
			// and "s-b", and reading "s-a" revives "s-a-x".
			if (entry.getKey().startsWith(structName + "-")) {
				outState.put(entry.getKey(), ELiveness.LIVE);
			}
		}
	}

	/**
	 * Liveness state of a variable in the {@link DeadStoreAnalysis}.
	 */
	public enum ELiveness {
		UNKNOWN,
		DEAD,
		LIVE
	}

	@Override
	public IDataflowFindingsCreator<DataflowAnalysisResult<String, ELiveness>> createFindingsCreator(List<IFalsePositiveFilter> filters) {
		return new DeadStoreAnalysisFindingsCreator(filters);
	}

}
