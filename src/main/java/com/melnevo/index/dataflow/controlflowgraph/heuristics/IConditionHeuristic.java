package com.melnevo.index.dataflow.controlflowgraph.heuristics;

import com.melnevo.index.dataflow.controlflowgraph.Condition;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/** Tells from the tokens of a condition which variables are known to be null or not null on its branches. */
public interface IConditionHeuristic {

	/** Creates the condition information of the given condition tokens (e.g. <code>if (a != null)</code>). */
	Condition createCondition(List<IToken> tokens);
}
