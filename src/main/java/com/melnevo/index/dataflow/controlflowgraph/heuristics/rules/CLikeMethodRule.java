package com.melnevo.index.dataflow.controlflowgraph.heuristics.rules;

/** The method rule of C-like languages, with the parameter list in the parentheses after the name. */
public class CLikeMethodRule extends MethodRuleBase {
	// the base class covers the C-like parameter lists
}
