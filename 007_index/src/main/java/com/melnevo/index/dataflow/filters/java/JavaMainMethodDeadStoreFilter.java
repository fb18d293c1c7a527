/*
 * Filters dead-store findings on the argument-array parameter of a Java entry-point method by
 * overriding the base class hook isMainMethodArgumentsParameter. The hook checks the method name
 * first, then matches the header tokens against a fixed signature pattern and compares the
 * captured type and parameter names.
 */
package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.filters.MainMethodDeadStoreFilterBase;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Removes some dead stores in the JVM main main method. Here a mandatory
 * String[] parameter is specified but often not used. However, it makes no
 * sense to remove this parameter.
 */
public class JavaMainMethodDeadStoreFilter extends MainMethodDeadStoreFilterBase {

	/**
	 * Matches main method signature.
	 */
	private static final TokenPattern MAIN_METHOD_SIGNATURE_PATTERN = new TokenPattern()
			.alternative(new TokenPattern().sequence(ETokenType.PUBLIC, ETokenType.STATIC),
					new TokenPattern().sequence(ETokenType.STATIC, ETokenType.PUBLIC))
			.sequence(ETokenType.VOID, ETokenType.IDENTIFIER, ETokenType.LPAREN)
			.alternative(
					new TokenPattern().sequence(ETokenType.IDENTIFIER).group(0).sequence(ETokenType.LBRACK,
							ETokenType.RBRACK).sequence(ETokenType.IDENTIFIER).group(1),
					new TokenPattern().sequence(ETokenType.IDENTIFIER).group(0).sequence(ETokenType.IDENTIFIER)
							.group(1).sequence(ETokenType.LBRACK, ETokenType.RBRACK),
					new TokenPattern().sequence(ETokenType.IDENTIFIER).group(0).sequence(ETokenType.ELLIPSIS)
							.sequence(ETokenType.IDENTIFIER).group(1))
			.sequence(ETokenType.RPAREN);

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isMainMethodArgumentsParameter(String variableName, ControlFlowGraph controlFlowGraph) {
		// Only methods named exactly "main" qualify, so no token matching is done for any other
		// name.
		if (!controlFlowGraph.getMethodName().equals("main")) { //$NON-NLS-1$
			return false;
		}

		// The last entity of the graph is taken as the method header, and its own start tokens
		// hold the signature.
		ShallowEntity methodHeader = CollectionUtils.getLast(controlFlowGraph.getEntities());

		// The pattern accepts "public static" or "static public", then void, a name and one
		// parameter written as String[] args, String args[] or String... args. Group 0 captures
		// the type and group 1 captures the parameter name, so "public static void main(String[]
		// args)" yields "String" and "args".
		TokenPatternMatch match = MAIN_METHOD_SIGNATURE_PATTERN.findFirstMatch(methodHeader.ownStartTokens());
		// A null match means the signature did not fit. The type must be the bare identifier
		// String, because a qualified java.lang.String breaks the single-identifier group.
		return match != null && match.groupString(0).equals("String") && match.groupString(1).equals(variableName); //$NON-NLS-1$
	}
}
