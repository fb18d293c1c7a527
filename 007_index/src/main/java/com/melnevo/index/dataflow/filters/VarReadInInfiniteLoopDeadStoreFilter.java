/*
 * Decides whether a dead-store finding is kept alive by one of the graph's infinite loops. For
 * each loop head not yet covered, it collects the loop's nodes depth first. It skips loops whose
 * statements all start on lines before the finding's statement, and loops that define the
 * variable. It then compares the positions of the first read and first write of the variable in
 * that depth-first order. The finding is filtered as soon as one loop reads the variable with no
 * earlier write in the loop.
 */
package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.dataflow.deadstore.DeadStoreAnalysisFindingsCreator;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.visitor.VisitorUtils;

/**
 * If a dead store occurs outside an infinite loop but the variable is read in the loop before (or without) a write in
 * the loop, it is kept alive by the loop and thus no dead store at all.
 */
public class VarReadInInfiniteLoopDeadStoreFilter implements IFalsePositiveFilter {
	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
							  List<ShallowEntity> fileEntities, TokenElementInfo element) throws SolmeRioException {
		// Nodes already reached from an earlier loop head are skipped, so nested or overlapping
		// loops are walked only once.
		Set<ControlFlowNode> visitedNodes = new HashSet<>();
		for (ControlFlowNode node : controlFlowGraph.getInfiniteLoopNodes()) {
			// The finding's own statement is never treated as a loop head.
			if (node == statement || visitedNodes.contains(node)) {
				continue;
			}

			List<ControlFlowNode> loopNodes = VisitorUtils
					.listAllDepthFirst(node, ControlFlowNode.WALKER);
			visitedNodes.add(node);
			visitedNodes.addAll(loopNodes);

			if (statementIsAfterLoop(statement, loopNodes) || variableIsDefinedInsideLoop(variable, loopNodes)) {
				continue;
			}

			OptionalInt firstReadIndex = findFirstReadIndex(variable, loopNodes);
			OptionalInt firstWriteIndex = findFirstWriteIndex(variable, loopNodes);

			boolean onlyReadExists = firstReadIndex.isPresent() && firstWriteIndex.isEmpty();
			// A tie counts as read first: a node that both reads and writes the variable, such as
			// `x = x + 1`, yields equal indices and keeps the earlier store alive.
			boolean readBeforeWrite = firstReadIndex.isPresent() && firstWriteIndex.isPresent()
					&& firstReadIndex.getAsInt() <= firstWriteIndex.getAsInt();
			if (onlyReadExists || readBeforeWrite) {
				return true;
			}
		}
		return false;
	}

	private static OptionalInt findFirstReadIndex(String variable, List<ControlFlowNode> loopNodes) {
		for (int i = 0; i < loopNodes.size(); i++) {
			if (loopNodes.get(i).getReadWriteInfo().getReads().contains(variable)) {
				return OptionalInt.of(i);
			}
		}
		return OptionalInt.empty();
	}

	private static OptionalInt findFirstWriteIndex(String variable, List<ControlFlowNode> loopNodes) {
		for (int i = 0; i < loopNodes.size(); i++) {
			if (loopNodes.get(i).getReadWriteInfo().getAllWrites().stream()
					.map(VariableWrite::getChangedVariable)
					.anyMatch(s -> s.equals(variable))) {
				return OptionalInt.of(i);
			}
		}
		return OptionalInt.empty();
	}

	private boolean statementIsAfterLoop(ControlFlowNode statement, List<ControlFlowNode> loopNodes) {
		int maxLineNumber = loopNodes.stream().filter(node -> !node.getTokens().isEmpty()).mapToInt(
						node -> node.getTokens().get(0).getLineNumber())
				.max().orElse(0);
		return statement.getTokens().get(0).getLineNumber() > maxLineNumber;
	}


	/**
	 * The check is delegated per node to DeadStoreAnalysisFindingsCreator.definesVariableOfName. A
	 * definition anywhere in the loop makes the loop irrelevant to this finding.
	 */
	private boolean variableIsDefinedInsideLoop(String variable, List<ControlFlowNode> loopNodes) {
		for (ControlFlowNode loopNode : loopNodes) {
			if (DeadStoreAnalysisFindingsCreator.definesVariableOfName(loopNode, variable)) {
				return true;
			}
		}
		return false;
	}
}
