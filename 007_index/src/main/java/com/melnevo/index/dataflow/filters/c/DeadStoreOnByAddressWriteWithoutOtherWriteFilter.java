/*
 * Filters a dead store when the statement has the variable after an `&` token inside parentheses,
 * which is a by-address argument to a call, and does not itself assign the variable through an
 * identifier followed by EQ. Both checks look only at the statement's own tokens. So `foo(&x);` is
 * filtered, while `x = foo(&x);` is not.
 */
package com.melnevo.index.dataflow.filters.c;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Filter dead stores that are actually written to via a function call that uses the call-by-reference style, which
 * the dataflow analysis does not understand.
 */
public class DeadStoreOnByAddressWriteWithoutOtherWriteFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement,
							  ControlFlowGraph controlFlowGraph,
							  List<ShallowEntity> fileEntities,
							  TokenElementInfo node) {
		List<IToken> tokens = statement.getTokens();
		boolean containsAddressReferenceInFunctionParameters = TokenStreamTextUtils.findAllSequences(tokens,
						0, ETokenType.AND, "&", variable)
				.stream().anyMatch(index -> isEnclosedByParentheses(index, tokens));
		if (containsAddressReferenceInFunctionParameters) {
			List<Integer> assignmentIndices = TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, 0, tokens.size()
					, ETokenType.IDENTIFIER,
					ETokenType.EQ);
			// A `variable =` pair in the same statement marks a real write, so the finding is
			// kept.
			return !assignmentIndices.stream()
					.anyMatch(index -> tokens.get(index).getText().equals(variable));
		}
		return false;
	}

	/**
	 * Counts the unbalanced parentheses on each side of the match; the token at the index belongs
	 * to the right side. The match counts as enclosed only when the unclosed LPARENs before it
	 * equal the surplus RPARENs from it onward, and that number is positive. Example: in `f(a,
	 * &x);` with the index at the match, the left side has one LPAREN and the right side one
	 * RPAREN, giving 1 == 1 and 1 > 0.
	 */
	private static boolean isEnclosedByParentheses(int tokenIndex, List<IToken> tokens) {
		List<IToken> leftSide = tokens.subList(0, tokenIndex);
		List<IToken> rightSide = tokens.subList(tokenIndex, tokens.size());

		int leftBalance = TokenStreamUtils.count(leftSide, ETokenType.LPAREN)
				- TokenStreamUtils.count(leftSide, ETokenType.RPAREN);
		int rightBalance = TokenStreamUtils.count(rightSide, ETokenType.RPAREN)
				- TokenStreamUtils.count(rightSide, ETokenType.LPAREN);

		if (leftBalance != rightBalance) {
			return false;
		}
		return leftBalance > 0;
	}

}
