/*
 * Marks a dead store as a false positive when the statement follows directly from a node whose
 * first token is the switch keyword, and the statement itself defines the variable; only the
 * node's predecessors and its definitions are read.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

public class CsSwitchTypePatternDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
							  List<ShallowEntity> fileEntities, TokenElementInfo element) throws SolmeRioException {

		// Both conditions must hold; predecessors with no tokens are skipped, and definitions
		// whose changed variable is null never match.
		return statement.getPredecessors().stream().map(ControlFlowNode::getTokens)
				.anyMatch(tokens -> tokens.size() > 0 && tokens.get(0).getType() == ETokenType.SWITCH)
				&&
				statement.getReadWriteInfo().getDefinitions().stream().map(VariableWrite::getChangedVariable)
						.anyMatch(text -> text != null && text.equals(variable));
	}



}
