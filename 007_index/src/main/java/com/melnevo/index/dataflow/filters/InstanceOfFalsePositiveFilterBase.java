/*
 * Suppresses a finding when the flagged statement's tokens contain a match of the supplied pattern
 * whose group 0 text equals the variable name. The pattern is fixed at construction, so whoever
 * constructs the filter decides what counts as an instanceof-style check. This class only runs
 * that pattern over one statement's tokens.
 */
package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * Filters findings on variables captured in group 0 of the given instanceof check pattern within the statement.
 */
public class InstanceOfFalsePositiveFilterBase implements IFalsePositiveFilter {

	/**
	 * Must define group 0, since every match is read through groupString(0).
	 */
	private final TokenPattern instanceOfCheckPattern;

	public InstanceOfFalsePositiveFilterBase(TokenPattern instanceOfCheckPattern) {
		this.instanceOfCheckPattern = instanceOfCheckPattern;
	}

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
			List<ShallowEntity> fileEntities, TokenElementInfo tokenElement) {
		return containsInstanceOfCheckFor(variable, statement.getTokens());
	}

	private boolean containsInstanceOfCheckFor(String variableName, List<IToken> tokens) {
		// All matches are collected before comparing. The first exact name match returns true, and
		// no matches means false.
		List<TokenPatternMatch> matches = instanceOfCheckPattern.findAll(tokens);
		for (TokenPatternMatch match : matches) {
			if (match.groupString(0).equals(variableName)) {
				return true;
			}
		}
		return false;
	}
}
