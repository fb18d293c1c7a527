package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.utils.ControlFlowUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.dataflow.nullpointer.NullPointerFindingsCreationUtils;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * This filter removes findings where a variable is checked for null in the
 * finally block of a try statement. For example consider the following code.
 * 
 * <pre>
 * try
 * {
 * 	obj = new Object();
 * 	// use obj
 * }
 * finally
 * {
 * 	if (obj != null)
 * 	{
 * 		// use obj
 * 		obj.dispose();
 * 	}
 * }
 * </pre>
 * 
 * In this case, <code>obj</code> might not have been initialized if an exception
 * was thrown while initializing <code>obj</code>. Since this situation is hard to
 * follow for a static analysis, we best don't emit warnings at all.
 */
public class FinallyBlockNullPointerFilter implements IFalsePositiveFilter {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isFiltered(String variableName, ControlFlowNode node, ControlFlowGraph graph,
			List<ShallowEntity> shallowEntities, TokenElementInfo methodElementInfo) throws SolmeRioException {

		// step 1: check if the dataflow finding is in a try statement
		Optional<ShallowEntity> tryBlock = ControlFlowUtils.getEntityOfStatement(graph, node, "try"); //$NON-NLS-1$
		// Outside a try statement no finally block can follow, so the finding is kept without
		// walking the graph.
		if (tryBlock.isEmpty()) {
			return false;
		}

		// step 2: check if there is a null-check in a finally block in a successor
		// node
		Set<ControlFlowNode> seen = new HashSet<>();
		Stack<ControlFlowNode> workList = new Stack<>();
		workList.add(node);
		// Depth-first walk over every node reachable from the finding; the seen set stops loops in
		// the graph from cycling forever.
		while (!workList.isEmpty()) {
			ControlFlowNode current = workList.pop();
			if (seen.contains(current)) {
				continue;
			}
			seen.add(current);
			// Successors are queued before the finally test, so the walk goes on past nodes that
			// fail it.
			workList.addAll(current.getSuccessors());

			Optional<ShallowEntity> finallyBlock = ControlFlowUtils.getEntityOfStatement(graph, current, "finally"); //$NON-NLS-1$
			// Both conditions must hold on the same node; a null check outside a finally block, or
			// a finally node without a check on this variable, does not filter.
			if (finallyBlock.isPresent() && NullPointerFindingsCreationUtils.isNullCheckedIn(current, variableName)) {
				return true;
			}
		}
		// Also reached when the finding sits in a try but no reachable finally node null-checks
		// the variable.
		return false;

	}

}
