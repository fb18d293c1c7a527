/*
 * Suppresses a dead-store finding when the text to the right of the statement's first EQ token,
 * with a trailing semicolon dropped, equals one of the configured values. Matching compares the
 * concatenated token texts, so configured strings must be written the way concatTokenTexts renders
 * them.
 */
package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

/** Filter out dead stores that are to certain "trivial" values like integer constants or empty strings. */
public class TrivialValueDeadStoreFilter implements IFalsePositiveFilter {

	/**
	 * Copied into a set so each lookup is a hash check; duplicate entries in the constructor list
	 * collapse into one.
	 */
	private HashSet<String> ignoredValues;

	/** Constructor */
	public TrivialValueDeadStoreFilter(List<String> ignoredValues) {
		this.ignoredValues = new HashSet<>(ignoredValues);
	}

	/**
	 * Only the statement is inspected. A statement without an EQ token is never filtered.
	 */
	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
							  List<ShallowEntity> entities,
							  TokenElementInfo element) {
		Optional<String> rightSide = getRightSide(statement);
		if (rightSide.isPresent() && ignoredValues.contains(rightSide.get())) {
			return true;
		}

		return false;
	}

	/**
	 * Works on a copy of the node's token list, so the node itself is not changed. Example: tokens
	 * `x = 0 ;` have their first EQ at index 1, tokens 0 to 1 are removed leaving `0 ;`, the
	 * semicolon is stripped, and "0" is returned.
	 */
	private static Optional<String> getRightSide(ControlFlowNode statement) {
		List<IToken> tokens = new ArrayList<>(statement.getTokens());
		int indexOfFirstEq = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.EQ);

		if (indexOfFirstEq == -1) {
			return Optional.empty();
		}

		tokens.removeAll(tokens.subList(0, indexOfFirstEq + 1));
		tokens = TokenStreamUtils.removeAtEnd(tokens, ETokenType.SEMICOLON);
		return Optional.of(TokenStreamTextUtils.concatTokenTexts(tokens));
	}

}
