/*
 * Decides whether a variable is the string array parameter of a C# Main method. The method name
 * must equal "Main" exactly, then the own start tokens of the graph's last entity must match a
 * static signature returning void or int, and the captured parameter name must equal the variable.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.filters.MainMethodDeadStoreFilterBase;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.EnumSet;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Uses the token pattern API to check if the passed variable is the main method argument. If the argument is not used
 * inside the main, that is not a real issue.
 */
public class CsMainMethodDeadStoreFilter extends MainMethodDeadStoreFilterBase {

	/**
	 * Accepts an access modifier before or after static, a void or int return, any method name,
	 * and either empty parentheses or one string[] parameter captured as group 0, so "public
	 * static void Main(string[] args)" matches; other return types or further parameters give no
	 * match.
	 */
	private static final TokenPattern MAIN_METHOD_SIGNATURE_PATTERN = new TokenPattern()
			.optional(EnumSet.of(ETokenType.PUBLIC, ETokenType.PRIVATE, ETokenType.INTERNAL, ETokenType.PROTECTED))
			.sequence(ETokenType.STATIC)
			.optional(EnumSet.of(ETokenType.PUBLIC, ETokenType.PRIVATE, ETokenType.INTERNAL, ETokenType.PROTECTED))
			.alternative(ETokenType.VOID, ETokenType.INT).sequence(ETokenType.IDENTIFIER, ETokenType.LPAREN)
			.optional(new TokenPattern().sequence(ETokenType.STRING).sequence(ETokenType.LBRACK, ETokenType.RBRACK)
					.sequence(ETokenType.IDENTIFIER).group(0))
			.sequence(ETokenType.RPAREN);

	@Override
	protected boolean isMainMethodArgumentsParameter(String variable, ControlFlowGraph controlFlowGraph) {
		// The comparison is case-sensitive, so "main" is rejected before any pattern matching.
		if (!controlFlowGraph.getMethodName().equals("Main")) {
			return false;
		}

		ShallowEntity methodEntity = CollectionUtils.getLast(controlFlowGraph.getEntities());
		TokenPatternMatch match = MAIN_METHOD_SIGNATURE_PATTERN.findFirstMatch(methodEntity.ownStartTokens());
		return match != null && match.groupString(0).equals(variable);
	}

}
