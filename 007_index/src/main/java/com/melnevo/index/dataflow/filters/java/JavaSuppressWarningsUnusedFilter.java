package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.java.JavaDataFlowHeuristic;
import com.melnevo.index.dataflow.filters.FalsePositiveFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.filter.JavaSuppressWarningsUnusuedEntityFilter;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.EnumSet;
import java.util.List;

/**
 * Removes dead store / unused findings on items with a preceding unused
 * annotation.
 */
public class JavaSuppressWarningsUnusedFilter implements IFalsePositiveFilter {

	/** Tokens that may start the type of an annotated parameter. */
	private final static EnumSet<ETokenType> TYPES = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.BOOLEAN, ETokenType.BYTE,
			ETokenType.CHAR, ETokenType.DOUBLE, ETokenType.FLOAT, ETokenType.INT, ETokenType.LONG, ETokenType.SHORT);

	/**
	 * Matches a method parameter which is annotated with an annotation that has a
	 * single string literal value, e.g. SuppressWarnings("unused").
	 */
	private static final TokenPattern ANNOTATED_PARAMETER_PATTERN = new TokenPattern().sequence(ETokenType.AT_OPERATOR)
			.repeated(ETokenType.IDENTIFIER, ETokenType.DOT).sequence(ETokenType.IDENTIFIER).group(0).sequence(ETokenType.LPAREN)
			.sequence(ETokenType.STRING_LITERAL).group(1).sequence(ETokenType.RPAREN).sequence(TYPES).repeated(ETokenType.DOT,
					ETokenType.IDENTIFIER)
			.skipNested(ETokenType.LT, ETokenType.GT, true).repeated(ETokenType.LBRACK, ETokenType.RBRACK)
			.sequence(ETokenType.IDENTIFIER).group(2);

	@Override
	public boolean isFiltered(String variableName, ControlFlowNode node, ControlFlowGraph controlFlowGraph, List<ShallowEntity> fileEntities,
			TokenElementInfo tokenElementInfo) {
		// A method-wide suppression is checked first and covers every variable of the method;
		// otherwise only the single annotated parameter is checked.
		return isSuppressedMethod(controlFlowGraph.getEntities())
				|| isSuppressedParameter(controlFlowGraph, variableName);
	}

	/**
	 * If the controlFlowGraph contains a variable which is a method parameter and
	 * there is a @SuppressWarnings("unused") annotation over this parameter, we
	 * return true.
	 */
	private static boolean isSuppressedParameter(ControlFlowGraph controlFlowGraph, String variable) {
		if (!FalsePositiveFilterUtils.isMethodParameter(variable, controlFlowGraph)) {
			return false;
		}

		// The parameters are read from the root node's tokens, which are taken to hold the
		// method's parameter list.
		ControlFlowNode parameterControlFlowNode = controlFlowGraph.getRoot();
		List<IToken> parameterTokens = parameterControlFlowNode.getTokens();
		List<TokenPatternMatch> matches = ANNOTATED_PARAMETER_PATTERN.findAll(parameterTokens );
		for (TokenPatternMatch match : matches) {
			// Only the first match naming this variable decides; a non-matching annotation on it
			// returns false without looking at later matches.
			if (match.groupString(2).equals(variable)) {
				// annotation name group 0
				// parameter value group 1
				// variable name group 2

				return JavaSuppressWarningsUnusuedEntityFilter.SUPPRESS_WARNINGS_ANNOTATIONS.contains(match.groupString(0))
						&& match.groupString(1).equals("\"unused\""); //$NON-NLS-1$
			}
		}
		return false;
	}

	/**
	 * Iterate through the method's shallowEntities to check if the method is suppressed
	 */
	private static boolean isSuppressedMethod(List<ShallowEntity> executableEntities) {
		// Any entity in the chain counts, so an annotation on an enclosing entity also suppresses
		// findings in this method.
		for (ShallowEntity entity : executableEntities) {
			if (JavaDataFlowHeuristic.SUPPRESS_WARNINGS_ANNOTATION_MATCHER.matches(entity)) {
				List<IToken> tokens = entity.ownStartTokens();
				List<Integer> preElements = TokenStreamUtils.findAll(tokens, ETokenType.STRING_LITERAL);
				for (Integer index : preElements) {
					// the token's text should look like "unused"
					if (tokens.get(index).getText().equals("\"unused\"")) { //$NON-NLS-1$
						return true;
					}
				}
			}
		}
		return false;
	}
	
	

}
