package com.melnevo.index.dataflow.deadstore;

import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.DataflowFindingsCreatorBase;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite.EVariableWriteType;
import com.melnevo.index.dataflow.deadstore.DeadStoreAnalysis.ELiveness;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Creates the findings of the {@link DeadStoreAnalysis}: a write of a variable defined in the analyzed graph (or the
 * graphs of its lambdas) is a dead store if the variable is dead after the writing node, i.e. the value is not read
 * on any path afterwards. A parameter that is never read is reported as unused parameter. Writes without value
 * (declarations without initializer), writes through pointers and the assumptions of assume nodes are no stores.
 */
public class DeadStoreAnalysisFindingsCreator extends DataflowFindingsCreatorBase<DataflowAnalysisResult<String, ELiveness>> {

	/** The group of the findings. */
	public static final String FINDINGS_GROUP = "Unused variable or parameter";

	/** Constructor. */
	public DeadStoreAnalysisFindingsCreator(List<IFalsePositiveFilter> filters) {
		super(filters, FINDINGS_GROUP);
	}

	@Override
	protected void createFindingsInGroup(TokenElementInfo element, DataflowAnalysisResult<String, ELiveness> result,
			List<ShallowEntity> fileEntities, StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException {
		ControlFlowGraph controlFlowGraph = result.getControlFlowGraph();
		List<ControlFlowGraph> graphs = listGraphsWithLambdas(controlFlowGraph);
		Set<String> definedVariables = new HashSet<>();
		for (ControlFlowGraph graph : graphs) {
			definedVariables.addAll(graph.getDefinedVariables());
		}
		for (ControlFlowGraph graph : graphs) {
			for (ControlFlowNode node : graph.listDepthFirst()) {
				Map<String, ELiveness> livenessAfterNode = result.getFacts().getSecondMap(node);
				if (node.isAssumeNode() || livenessAfterNode == null) {
					continue;
				}
				Set<String> reportedVariables = new LinkedHashSet<>();
				for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
					String variable = write.getChangedVariable();
					if (write.getType() == EVariableWriteType.EMPTY || write.isWriteToDereferencedAddress()
							|| !definedVariables.contains(variable)
							|| livenessAfterNode.get(variable) != ELiveness.DEAD
							|| !reportedVariables.add(variable)) {
						continue;
					}
					TextRegionLocation location = getFindingLocation(variable, element, node, offsetTransformer,
							rawLineOffsetConverter);
					createFinding(element, controlFlowGraph, node, variable, fileEntities, location);
				}
			}
		}
	}

	/** Returns the graph and the graphs of its (nested) lambdas. */
	private static List<ControlFlowGraph> listGraphsWithLambdas(ControlFlowGraph graph) {
		List<ControlFlowGraph> graphs = new java.util.ArrayList<>();
		Set<ControlFlowGraph> seen = new IdentityHashSet<>();
		Deque<ControlFlowGraph> toProcess = new ArrayDeque<>(List.of(graph));
		while (!toProcess.isEmpty()) {
			ControlFlowGraph current = toProcess.pop();
			if (!seen.add(current)) {
				continue;
			}
			graphs.add(current);
			for (ControlFlowNode node : current.listDepthFirst()) {
				toProcess.addAll(node.getLambdas());
			}
		}
		return graphs;
	}

	@Override
	protected String getMessage(String variable, ControlFlowNode statement, ELanguage language,
			Map<?, ?> variableStates) {
		if (isFindingOnParameter(statement, language)) {
			return "The parameter `" + variable + "` is never read";
		}
		return "The value assigned to `" + variable + "` is never read";
	}

	/** Returns whether the statement defines the variable. */
	public static boolean definesVariableOfName(ControlFlowNode statement, String variable) {
		for (VariableWrite definition : statement.getReadWriteInfo().getDefinitions()) {
			if (definition.getChangedVariable().equals(variable)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns whether the statement is the parameter node of a method, which starts the graph (it has no
	 * predecessors) and defines the parameters. ABAP has no parameter nodes, as its rules define the parameters
	 * without a node.
	 */
	public static boolean isFindingOnParameter(ControlFlowNode statement, ELanguage language) {
		return language != ELanguage.ABAP && !statement.isSynthetic() && statement.getPredecessors().isEmpty()
				&& !statement.getReadWriteInfo().getDefinitions().isEmpty();
	}
}
