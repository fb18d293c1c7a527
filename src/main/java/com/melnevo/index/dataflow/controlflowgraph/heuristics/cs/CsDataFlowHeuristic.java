/*
 * Configures C# control flow building with just the default C-like rules, which the base class
 * adds to a fresh list.
 */
package com.melnevo.index.dataflow.controlflowgraph.heuristics.cs;

import com.melnevo.index.dataflow.controlflowgraph.heuristics.clike.CLikeDataFlowHeuristicBase;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.IControlFlowRule;
import com.melnevo.index.dataflow.controlflowgraph.utils.matcher.IShallowEntityMatcher;

import org.solmerio.lib.commons.collections.PairList;

/** The data flow heuristic of C#. */
public class CsDataFlowHeuristic extends CLikeDataFlowHeuristicBase {

	@Override
	protected PairList<IShallowEntityMatcher, IControlFlowRule> getRules() {
		// A new list is built on every call, so a caller's changes to one result never reach later
		// calls.
		PairList<IShallowEntityMatcher, IControlFlowRule> rules = new PairList<>();
		addDefaultRules(rules);
		return rules;
	}
}
