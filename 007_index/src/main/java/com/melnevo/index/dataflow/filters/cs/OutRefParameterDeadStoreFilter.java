package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.cs.CsDefUseHeuristic;
import com.melnevo.index.dataflow.filters.FalsePositiveFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;
import java.util.Optional;

/**
 * <p>
 * A filter that identifies C# false-positive dead store assignments that are
 * caused by ref and out parameters. For instance, the following filter should
 * identify "a" in line 1 as a false positive.
 * <p>
 * foo(10, ref a);
 * <p>
 * bar(out b, out int c);
 */
public class OutRefParameterDeadStoreFilter implements IFalsePositiveFilter {

	/**
	 * Tries to match the out parameter pattern, where each group is a name definition.
	 * <p>
	 * The name definitions are newly initialised identifiers (via 'OUT' variable declarations) or
	 * simple identifiers (in case 'OUT' is used with a previous declared variable)
	 */
	private static final TokenPattern OUT_PARAMETER_PATTERN = new TokenPattern()
			.sequence(ETokenType.OUT)

			// out Type var
			.alternative(new TokenPattern().sequence(ETokenType.IDENTIFIER).sequence(ETokenType.IDENTIFIER).group(0),
					// out string var, out int var, out var var
					new TokenPattern().alternative(ETokenType.STRING, LanguageFeatureParser.CS.primitiveTypeToken(), ETokenType.VAR)
							.sequence(ETokenType.IDENTIFIER).group(0),
					// out var
					new TokenPattern().sequence(ETokenType.IDENTIFIER).group(0),
					// out (Type, Another) var
					new TokenPattern().sequence(ETokenType.LPAREN).skipTo(ETokenType.RPAREN)
							.sequence(ETokenType.IDENTIFIER).group(0))

			.notFollowedBy(CsDefUseHeuristic.DEREFERENCE_OPERATORS);

	/**
	 * Tries to match the ref parameter pattern, where group 0 is the name definition.
	 * <p>
	 * Matches 'ref', an optional primitive type and the identifier.
	 */
	private static final TokenPattern REF_PARAMETER_PATTERN = new TokenPattern().sequence(ETokenType.REF)
			.optional(LanguageFeatureParser.CS.primitiveTypeToken()).sequence(ETokenType.ETokenClass.IDENTIFIER)
			.group(0)

			.notFollowedBy(CsDefUseHeuristic.DEREFERENCE_OPERATORS);

	/**
	 * A store is excused either at a call site passing the variable by ref or out, or when the
	 * variable is an out parameter of the enclosing method.
	 */
	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
			List<ShallowEntity> fileEntities, TokenElementInfo node) {

		return isRefOrOutParameterInMethodCall(variable, statement)
				|| isOutParameterInMethodDefinition(variable, cfg);
	}

	private static boolean isRefOrOutParameterInMethodCall(String variable, ControlFlowNode statement) {
		List<IToken> tokens = statement.getTokens();
		// Cheap pre-check: the variable must appear somewhere inside a call's parentheses.
		if (!isPassedAsMethodParameter(tokens, variable)) {
			return false;
		}

		// A ref argument may be read by the callee, so the prior store is never dead.
		if (isRefParameter(tokens, variable)) {
			return true;
		}
		// An out argument is only excused when the variable is read again later in the same
		// statement.
		return isOutParameter(tokens, variable) && isOutParameterUsedInStatementAfterward(tokens, variable);
	}

	private static boolean isPassedAsMethodParameter(List<IToken> tokens, String variable) {
		for (Integer index : TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.IDENTIFIER,
				ETokenType.LPAREN)) {
			// Collects the tokens between the parentheses with nesting, so calls inside the
			// arguments are included.
			List<IToken> methodParameters = TokenStreamUtils.tokensBetweenWithNesting(tokens, index + 1,
					ETokenType.LPAREN, ETokenType.RPAREN);
			Optional<IToken> parameter = methodParameters.stream()
					.filter(token -> token.getText().equals(variable)).findFirst();

			if (parameter.isPresent()) {
				return true;
			}
		}
		return false;
	}

	private static boolean isRefParameter(List<IToken> tokens, String variable) {
		for (TokenPatternMatch match : REF_PARAMETER_PATTERN.findAll(tokens)) {
			if (match.groupString(0).equals(variable)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * returns whether the given token sequence contains the variable in a
	 * definition with an out parameter.
	 */
	protected static boolean isOutParameter(List<IToken> tokens, String variable) {
		for (TokenPatternMatch match : OUT_PARAMETER_PATTERN.findAll(tokens)) {
			if (match.groupString(0).equals(variable)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isOutParameterInMethodDefinition(String variable, ControlFlowGraph cfg) {
		ControlFlowNode parameterControlFlowNode = cfg.getRoot();

		// Definitions in C# also contain uninitialized definitions. Thus use
		// both writes and definitions
		for (VariableWrite assignment : parameterControlFlowNode.getReadWriteInfo().getAllWrites()) {
			// Only default initializations, or writes in a root whose tokens declare the variable
			// as out, are kept.
			if (!assignment.isDefaultInitialization() && !isOutParameter(parameterControlFlowNode.getTokens(), variable)) {
				continue;
			}

			if (assignment.getChangedVariable().equals(variable)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Assumes the variable occurs in the tokens, which the earlier parameter check guarantees.
	 * Otherwise get() would throw.
	 */
	private static boolean isOutParameterUsedInStatementAfterward(List<IToken> tokens, String variable) {
		IToken variableToken = tokens.stream().filter(token -> token.getText().equals(variable)).findFirst().get();
		return FalsePositiveFilterUtils.isVariableUsedInStatementAfterward(tokens, variable, tokens.indexOf(variableToken));
	}

}
