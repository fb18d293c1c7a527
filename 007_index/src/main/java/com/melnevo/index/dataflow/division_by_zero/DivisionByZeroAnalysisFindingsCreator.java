/*
 * Turns the analysis facts into findings. It visits every control-flow node depth-first, looks up
 * the stored state of each variable the node reads, and creates a finding at that variable's
 * location when the state is DIV_BY_ZERO or MOD_BY_ZERO. The message text comes from getMessage,
 * which picks the division or modulo wording from the state stored under the variable name.
 */
package com.melnevo.index.dataflow.division_by_zero;

import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.DataflowFindingsCreatorBase;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

public class DivisionByZeroAnalysisFindingsCreator extends
		DataflowFindingsCreatorBase<DataflowAnalysisResult<String, DivisionByZeroLattice.DivByZeroAnalysisState>> {

	public static final String FINDINGS_GROUP = "Possible division by zero";
	public static final String DIV_BY_ZERO_MESSAGE = "Possible division by zero";
	public static final String MOD_BY_ZERO_MESSAGE = "Possible modulo by zero";

	protected DivisionByZeroAnalysisFindingsCreator(List<IFalsePositiveFilter> filters) {
		super(filters, FINDINGS_GROUP);
	}

	@Override
	protected void createFindingsInGroup(TokenElementInfo element,
										 DataflowAnalysisResult<String, DivisionByZeroLattice.DivByZeroAnalysisState> result,
										 List<ShallowEntity> fileEntities,
										 StringOffsetTransformer offsetTransformer,
										 LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException {
		ControlFlowGraph controlFlowGraph = result.getControlFlowGraph();
		TwoDimHashMap<ControlFlowNode, String, DivisionByZeroLattice.DivByZeroAnalysisState> data = result.getFacts();

		// A flagged variable is reported at each node that reads it while its state at that node
		// is flagged, so one flag can produce several findings.
		for (ControlFlowNode node : controlFlowGraph.listDepthFirst()) {

			Map<String, DivisionByZeroLattice.DivByZeroAnalysisState> variableStates = data.getSecondMap(node);
			Set<String> readVariables = node.getReadWriteInfo().getReads();

			for (String variable : readVariables) {
				// Variables with no entry in this node's facts are skipped.
				DivisionByZeroLattice.DivByZeroAnalysisState variableState = variableStates.get(variable);
				if (variableState != null && (variableState.getState() == DivisionByZeroLattice.EVariableState.DIV_BY_ZERO ||
						variableState.getState() == DivisionByZeroLattice.EVariableState.MOD_BY_ZERO)) {

					TextRegionLocation variableLocation = getFindingLocation(variable, element, node, offsetTransformer,
							rawLineOffsetConverter);
					createFinding(element, controlFlowGraph, node, variable, fileEntities, variableLocation,
							variableStates);
				}
			}
		}
	}

	@Override
	protected String getMessage(String name, ControlFlowNode node, ELanguage language, Map<?, ?> states) {
		// The state is looked up under the name as given, before any cleanup.
		DivisionByZeroLattice.EVariableState variableState =
				((DivisionByZeroLattice.DivByZeroAnalysisState) states.get(name)).getState();
		// Spaces and one trailing semicolon are stripped, so "x ;" becomes "x", giving "Possible
		// division by zero (x is zero)". Any state other than DIV_BY_ZERO gets the modulo wording.
		name = name.replace(" ", "");
		if (name.charAt(name.length() - 1) == ';') {
			name = name.substring(0, name.length() - 1);
		}

		if (variableState == DivisionByZeroLattice.EVariableState.DIV_BY_ZERO) {
			return DIV_BY_ZERO_MESSAGE + wrapZeroVariableInMessage(name);
		} else {
			return MOD_BY_ZERO_MESSAGE + wrapZeroVariableInMessage(name);
		}
	}

	private static String wrapZeroVariableInMessage(String variableName) {
		return " (" + variableName + " is zero)";
	}
}
