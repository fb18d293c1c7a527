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
 * Filter out potential null pointer dereferences that occur in a `sizeof` expressions. For example: `sizeof(*p)`.
 */
public class NullUseInSizeofFilter implements IFalsePositiveFilter {

	/**
	 * The variable is the fourth token here, so the sequence starts three tokens before it.
	 */
	private static final ETokenType[] SIZEOF_SEQUENCE_WITH_PARENTHESES = new ETokenType[] { ETokenType.SIZEOF,
			ETokenType.LPAREN, ETokenType.MULT, ETokenType.IDENTIFIER, ETokenType.RPAREN };
	/**
	 * The variable is the third token here, so the sequence starts two tokens before it.
	 */
	private static final ETokenType[] SIZEOF_SEQUENCE_WITHOUT_PARENTHESES = new ETokenType[] { ETokenType.SIZEOF,
			ETokenType.MULT, ETokenType.IDENTIFIER };

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement,
							  ControlFlowGraph controlFlowGraph,
							  List<ShallowEntity> fileEntities,
							  TokenElementInfo node) {
		List<IToken> tokens = statement.getTokens();
		// Every occurrence of the variable is checked; one inside sizeof is enough to filter the
		// whole statement.
		for (int variableIndex : TokenStreamTextUtils.findAll(tokens, variable)) {
			// check (for preceding tokens) if the variable is present in any `sizeof` statement
			// there are two options: `sizeof(*p)` or `sizeof *p`
			if (TokenStreamUtils.hasTokenTypeSequence(tokens, variableIndex - 3, SIZEOF_SEQUENCE_WITH_PARENTHESES)
					|| TokenStreamUtils.hasTokenTypeSequence(tokens, variableIndex - 2,
					SIZEOF_SEQUENCE_WITHOUT_PARENTHESES)) {
				return true;
			}
		}
		return false;
	}

}
