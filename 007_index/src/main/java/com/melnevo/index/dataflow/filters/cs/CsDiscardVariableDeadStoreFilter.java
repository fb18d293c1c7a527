/*
 * Suppresses findings for the plain discard "_" at any statement, and for names made only of
 * underscores or of one underscore followed by digits when the finding sits on the graph's root
 * node.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Provides a DeadStore filter for discard variables (_) or parameter discards (_, __, ___, _3, ...).
 */
public class CsDiscardVariableDeadStoreFilter implements IFalsePositiveFilter {

	/**
	 * Needs a full match: "__", "___" and "_3" pass, while "_a" or "a_" fail.
	 */
	private static final Predicate<String> IS_METHOD_PARAMETER_DISCARD = Pattern.compile("_+|_\\d+")
			.asMatchPredicate();

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {

		// "_" is accepted before any root check, so it is filtered wherever it occurs.
		return isDiscard(variable) || isMethodParameterDiscard(variable, statement, controlFlowGraph);
	}

	private static boolean isDiscard(String variable) {
		return variable.equals("_");
	}

	private static boolean isMethodParameterDiscard(String variable, ControlFlowNode statement,
			ControlFlowGraph controlFlowGraph) {

		return (variableIsMethodParameter(statement, controlFlowGraph) && IS_METHOD_PARAMETER_DISCARD.test(variable));
	}

	private static boolean variableIsMethodParameter(ControlFlowNode statement,
			ControlFlowGraph controlFlowGraph) {

		// Compares by identity, so only the root node object itself counts; an equal but distinct
		// node does not.
		return statement == controlFlowGraph.getRoot();
	}

}
