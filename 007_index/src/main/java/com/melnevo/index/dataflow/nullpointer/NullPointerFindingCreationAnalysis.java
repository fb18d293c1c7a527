/*
 * Runs a second forward, path-sensitive pass over the same control flow graph, turning the
 * nullness facts of an earlier pass (initialAnalysisResult) into IndexFindings for dereferences.
 * Each path carries, per variable, whether a finding has already been reported, so one variable is
 * reported once along a path until a NON_NULL fact at a later dereference resets it. Findings are
 * appended to the findings list while nodes are transformed, and the creator built in
 * NullPointerAnalysis reads that list after analyze returns. Nodes that continue with a loop
 * return edge yield a sentinel state that isFeasible rejects.
 */
package com.melnevo.index.dataflow.nullpointer;

import com.google.common.collect.ImmutableMap;
import com.melnevo.index.dataflow.DataFlowGraph;
import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.DataflowFindingsCreatorBase;
import com.melnevo.index.dataflow.EDirection;
import com.melnevo.index.dataflow.EnumLatticeBase;
import com.melnevo.index.dataflow.IDataFlowGraph;
import com.melnevo.index.dataflow.IDataflowFindingsCreator;
import com.melnevo.index.dataflow.ILattice;
import com.melnevo.index.dataflow.PathSensitiveAnalysisState;
import com.melnevo.index.dataflow.PathSensitiveDataflowAnalysisBase;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.dataflow.nullpointer.NullPointerLattice.ENullness;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * To ensure that we don't create duplicate findings, we track the variables for which we've already reported
 * findings as part of this method for all paths that lead to it.
 */
public class NullPointerFindingCreationAnalysis
		extends PathSensitiveDataflowAnalysisBase<NullPointerFindingCreationAnalysis.EFindingReportedState> {

	public static final String FINDING_CATEGORY = "Dataflow";
	public static final String FINDINGS_GROUP = "Null pointer dereference";
	/**
	 * One shared lattice instance, returned by getLattice for every analysis object.
	 */
	private static final EnumLatticeBase<EFindingReportedState> LATTICE =
			new EnumLatticeBase<EFindingReportedState>(EFindingReportedState.class) {
				@Override
				protected void addNonTrivialCombinations(TwoDimHashMap<EFindingReportedState, EFindingReportedState, EFindingReportedState> leastUpperBound) {
					// No special combinations for non-boundary elements in this lattice, the lub of the
					// two elements is always the top element which is dealt with by the base class.
				}
			};
	private final DataflowAnalysisResult<String, ENullness> initialAnalysisResult;
	private final List<IFalsePositiveFilter> filters;
	private final List<ShallowEntity> fileEntities;
	/**
	 * Filled only by transformValues; read from the same package once analyze has finished.
	 */
	protected final List<IndexFinding> findings = new ArrayList<>();
	/**
	 * We mark certain {@link PathSensitiveAnalysisState}s as infeasible using a {@link
	 * PathSensitiveAnalysisState value state} that is returned by
	 * {@link #transformValues(ControlFlowNode, PathSensitiveAnalysisState)} for any node that continues with a loop
	 * return edge. Such states are treated as infeasible in {@link #isFeasible(PathSensitiveAnalysisState)}.
	 */
	private final ImmutableMap<String, EFindingReportedState> infeasibleState = ImmutableMap.of();

	/**
	 * The facts in initialAnalysisResult are looked up by the nodes of this analysis' graph, so
	 * they must come from a nullness pass over the same control flow graph.
	 */
	public NullPointerFindingCreationAnalysis(DataflowAnalysisResult<String, ENullness> initialAnalysisResult,
											  List<ShallowEntity> fileEntities,
											  List<IFalsePositiveFilter> filters) {
		this.initialAnalysisResult = initialAnalysisResult;
		this.filters = filters;
		this.fileEntities = fileEntities;
	}

	@Override
	protected ImmutableMap<String, EFindingReportedState> transformValues(ControlFlowNode controlFlowNode,
																		  PathSensitiveAnalysisState<EFindingReportedState> state)
			throws SolmeRioException {
		// Returning the sentinel lets isFeasible reject this state, which cuts paths that would
		// loop back.
		if (controlFlowNode.continuesWithLoopReturnEdge()) {
			return infeasibleState;
		}

		// Mutable copy of the incoming state, so variables not dereferenced here keep their
		// reporting state unchanged.
		Map<String, EFindingReportedState> newState = new HashMap<>(state.getValueState());
		// First-pass nullness of each variable at this node, keyed by variable name.
		UnmodifiableMap<String, ENullness> dataflowAnalysisFactsForNode =
				initialAnalysisResult.getFacts().getSecondMap(controlFlowNode);

		for (String varName : controlFlowNode.getReadWriteInfo().getDereferenceInfo().getDereferencedVariables()) {
			ENullness nullness = dataflowAnalysisFactsForNode.get(varName);

			// A finding needs the path state to hold NOT_REPORTED for the variable and a
			// first-pass nullness that is interesting and not filtered; setting REPORTED
			// afterwards suppresses repeats further along the same path.
			if (state.getValueState().get(varName) == EFindingReportedState.NOT_REPORTED &&
					isInterestingFinding(varName, nullness, controlFlowNode, initialAnalysisResult.getFacts())) {
				IndexFinding finding = createFinding(controlFlowNode, varName);
				findings.add(finding);
				newState.put(varName, EFindingReportedState.REPORTED);
			} else if (resetsReportingState(nullness)) {
				newState.put(varName, EFindingReportedState.NOT_REPORTED);
			}
		}

		return ImmutableMap.copyOf(newState);
	}

	private static boolean resetsReportingState(ENullness nullness) {
		// If we have a variable that we know is NON_NULL, then we have the same situation as if
		// it hadn't occurred so far.
		return nullness == ENullness.NON_NULL;
	}

	/**
	 * Filters run only when the nullness check passes, because of the short-circuit.
	 */
	private boolean isInterestingFinding(String varName, ENullness nullness, ControlFlowNode controlFlowNode,
										 TwoDimHashMap<ControlFlowNode, String, ENullness> nullnessFactsInOtherNodes)
			throws SolmeRioException {
		return NullPointerFindingsCreationUtils.isInterestingNullness(nullness, varName, controlFlowNode,
				nullnessFactsInOtherNodes) && !DataflowFindingsCreatorBase
				.isFilteredFinding(varName, controlFlowNode, this.controlFlowGraph, fileEntities, element, filters);
	}

	private IndexFinding createFinding(ControlFlowNode controlFlowNode, String varName) {
		List<IToken> nodeTokens = controlFlowNode.getTokens();
		// The location is built from all tokens of the node, so the finding covers the whole
		// statement, not only the variable.
		TextRegionLocation location = TaintAnalysisUtils
				.createLocationForTokens(nodeTokens, element, offsetTransformer, rawLineOffsetConverter);
		return new IndexFinding(FINDINGS_GROUP, FINDING_CATEGORY,
				NullPointerFindingsCreationUtils.createMessage(varName), location);
	}

	@Override
	protected boolean isFeasible(PathSensitiveAnalysisState<EFindingReportedState> transformationResult) {
		// Identity comparison with the sentinel, not equality.
		return super.isFeasible(transformationResult) && transformationResult.getValueState() != infeasibleState;
	}

	@Override
	protected IDataFlowGraph createDataFlowGraph(ControlFlowGraph controlFlowGraph) {
		return new DataFlowGraph(controlFlowGraph);
	}

	@Override
	protected IDataflowFindingsCreator<DataflowAnalysisResult<String, EFindingReportedState>> createFindingsCreator(
			List<IFalsePositiveFilter> filters) {
		// This analysis collects its findings itself in transformValues, so its own result needs
		// no creator.
		return IDataflowFindingsCreator.createNoOpFindingCreator();
	}

	@Override
	protected EDirection getDirection() {
		return EDirection.FORWARD;
	}

	@Override
	protected ILattice<EFindingReportedState> getLattice() {
		return LATTICE;
	}

	/**
	 * Per-variable, per-path marker of whether a dereference finding has already been created.
	 */
	public static enum EFindingReportedState {
		NOT_REPORTED,
		REPORTED
	}
}
