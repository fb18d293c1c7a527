package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.nullpointer.NullPointerFindingsCreationUtils;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Filters findings for a pointer whose most recent assignment along the control flow is a result of
 * <code>malloc</code>.
 */
public class MallocAssignmentFilter implements IFalsePositiveFilter {

	/**
	 * Contains all function names we consider safe when assigned to a memory pointer.
	 */
	private final Set<String> safeAssignmentFunctions = CollectionUtils.asHashSet("malloc");

	/**
	 * The search walks backwards over predecessors only, so the statement's own tokens are never
	 * inspected; a finding is filtered when any backward path hits a malloc assignment first.
	 */
	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) throws SolmeRioException {
		Set<ControlFlowNode> visited = new HashSet<>();
		Queue<ControlFlowNode> workList = new LinkedList<>(statement.getPredecessors());

		while (!workList.isEmpty()) {
			ControlFlowNode node = workList.poll();

			// Loops in the graph would otherwise keep re-queuing the same nodes forever.
			if (visited.contains(node)) {
				continue;
			}
			visited.add(node);

			// A write that is not a malloc still ends this path: predecessors behind it are not
			// explored, so an older malloc cannot hide a later reassignment.
			if (NullPointerFindingsCreationUtils.hasWriteForVariable(node, variable)) {
				// if we meet an assignment for this variable, we stop the search and check the assignment
				if (isVariableAssignedByMalloc(variable, node)) {
					return true;
				}
			} else {
				workList.addAll(node.getPredecessors());
			}
		}

		// Also reached when the statement has no predecessors or no path reaches a malloc write.
		return false;
	}

	/**
	 * Checks if the given variable was assigned by one of the values inside the {@link #safeAssignmentFunctions} set
	 * inside of a given block.
	 */
	private boolean isVariableAssignedByMalloc(String variable, ControlFlowNode block) {
		List<IToken> nodeTokens = block.getTokens();

		// Only plain `identifier =` pairs are found, so compound assignments and member writes
		// like `s.p = malloc(...)` are not recognised.
		List<Integer> assignmentIndices =
				TokenStreamUtils.allStartingIndicesOfTypeSequence(nodeTokens, 0, nodeTokens.size(),
						ETokenType.IDENTIFIER, ETokenType.EQ);

		for (Integer assignmentIndex : assignmentIndices) {
			if (nodeTokens.get(assignmentIndex).getText().equals(variable)) {
				// the assigned value starts after the variable and the `=`, e.g. `ptr = malloc(...)`
				if (nodeTokens.size() > assignmentIndex + 2) {
					List<IToken> assignmentValueTokens = nodeTokens.subList(assignmentIndex + 2, nodeTokens.size());
					if (NullPointerFindingsCreationUtils.isFunctionCallTo(assignmentValueTokens, safeAssignmentFunctions)) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
