package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;
import org.solmerio.lib.commons.visitor.IMeshWalker;
import org.solmerio.lib.commons.visitor.VisitorUtils;

/**
 * Tests if the assignment occurs to an out-reference and it was pre-declared, e.g:
 * <br><br>
 * 
 * <pre>
 * DataType y;
 * TryParse("---", out y);
 * </pre>
 * 
 * If y was used later, this would be interpreted as a dead-store.
 */
public class CsOutParameterFilter implements IFalsePositiveFilter {

	/**
	 * Walks backwards along predecessor edges to reach earlier statements.
	 */
	private static final IMeshWalker<ControlFlowNode, NeverThrownRuntimeException> UP_WALKER = node -> node
			.getPredecessors();

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
			List<ShallowEntity> fileEntities, TokenElementInfo element) throws SolmeRioException {
		// Only statements that assign something are considered; pure definitions are never
		// filtered here.
		List<VariableWrite> assignments = statement.getReadWriteInfo().getAssignments();
		if (assignments.isEmpty()) {
			return false;
		}

		// Collects all predecessors of statement
		return VisitorUtils.listAllDepthFirst(statement, UP_WALKER)
				.stream()
				// Find the predecessor where variable is declared
				.filter(node -> node.getReadWriteInfo().getDefinitions().stream()
						.anyMatch(def -> def.getChangedVariable().contains(variable)))
				// Check if this declaration uses the out-reference, if so the declaration will be ignored by DeadStore.
				.anyMatch(node -> TokenStreamUtils.contains(node.getTokens(), ETokenType.OUT));
	}
}
