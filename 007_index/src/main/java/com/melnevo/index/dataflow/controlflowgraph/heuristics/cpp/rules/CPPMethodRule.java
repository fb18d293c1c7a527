/*
 * Sets up control flow for C and C++ function entities and extracts their parameter lists.
 * transform registers label targets when the method contains a computed goto (goto *name), then
 * delegates to the base rule. For constructors, insertAdditionalInitializerNodes adds a node for
 * the member initializer list that records reads of known variable names.
 * extractParameterListTokens works as a cascade: drop one leading [[...]] attribute, try the
 * operator-overload case, cut the search window at a top-level colon or arrow, then try the
 * template or ternary, lambda and function-pointer cases before falling back to the first '('. Any
 * non-empty result comes from getParameterTokens.
 */
package com.melnevo.index.dataflow.controlflowgraph.heuristics.cpp.rules;

import static eu.galriro.check.framework.scanner.ETokenType.*;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableReadWriteInfo;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ControlFlowCreator;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.IControlFlowRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.MethodRuleBase;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Rule for method declarations of the C (and C++) programming language.
 */
public class CPPMethodRule extends MethodRuleBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Paired by position with CLOSING_TYPES as nesting brackets, so a colon or arrow inside
	 * parentheses, braces, brackets or angle brackets is not taken as the cut point of the
	 * signature.
	 */
	private static final List<ETokenType> OPENING_TYPES = Arrays.asList(LPAREN, LBRACE, LBRACK, LT);
	private static final List<ETokenType> CLOSING_TYPES = Arrays.asList(RPAREN, RBRACE, RBRACK, GT);

	/**
	 * Checks if there is a goto block on this method, and if so manually
	 * registers the target labels in the {@link DataFlowContext} object.
	 * 
	 * @param entities
	 *            a list of first-level {@link ShallowEntity ShallowEntities};
	 *            the first element of this list must be the method declaration
	 * @param context
	 *            the {@link DataFlowContext} object to register labels to
	 */
	@Override
	public IControlFlowRule.Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator) throws SolmeRioException {
		// The goto check scans all tokens the method includes, so a computed goto anywhere in the
		// body triggers label registration.
		ShallowEntity methodEntity = entities.get(0);
		if (TokenStreamUtils.containsSequence(methodEntity.includedTokens(),
				new ITokenMatcher[] { GOTO, MULT, IDENTIFIER })) {
			// Labels are registered before delegating to the base transform, so they are already
			// in the context when it runs.
			extractAndRegisterAllTargetLabels(entities, context);
		}
		return super.transform(entities, context, creator);
	}

	/**
	 * Finds the goto labels and manually adds them to the
	 * {@link DataFlowContext} object
	 */
	private static void extractAndRegisterAllTargetLabels(List<ShallowEntity> entities, DataFlowContext context) {
		List<ShallowEntity> labelEntities = ShallowEntityTraversalUtils.selectEntities(entities,
				entity -> "label".equals(entity.getSubtype()));

		for (ShallowEntity labelEntity : labelEntities) {
			// The label name is the first own start token, so for "retry:" the registered name is
			// "retry".
			String labelName = labelEntity.ownStartTokens().getFirst().getText();
			context.getCodeLabelManager().registerLabel(labelName);
		}
	}

	@Override
	protected ControlFlowNode insertAdditionalInitializerNodes(ControlFlowNode parameterNode,
															   List<ShallowEntity> entities, DataFlowContext context) {
		// Only constructors get the extra node; for any other subtype the parameter node stays the
		// tail of the chain.
		if (!"constructor".equals(entities.get(0).getSubtype())) {
			return parameterNode;
		}

		UnmodifiableList<IToken> methodEntityStartTokens = entities.get(0).ownStartTokens();
		int parameterStartIndex = TokenStreamUtils.firstTokenMatching(methodEntityStartTokens, LPAREN) + 1;
		// Nesting on parentheses makes this return the ')' that closes the parameter list, not one
		// from a nested pair inside a parameter.
		int parameterEndIndex = TokenStreamUtils.findFirstTopLevel(methodEntityStartTokens, parameterStartIndex,
				RPAREN, List.of(LPAREN), List.of(RPAREN));
		// The colon is searched only after the closing ')', so a colon inside the parameters
		// cannot start an initializer list.
		int colonIndex = TokenStreamUtils.firstTokenMatching(methodEntityStartTokens, parameterEndIndex + 1, COLON);

		if (colonIndex != -1) {
			// Trailing body tokens are trimmed: a final "{ }" removes two tokens, while a final
			// "{" or ";" removes one.
			int initializerEndIndex = methodEntityStartTokens.size();

			if (TokenStreamUtils.endsWith(methodEntityStartTokens, new ETokenType[] { LBRACE, RBRACE })) {
				initializerEndIndex -= 2;
			} else if (TokenStreamUtils.endsWith(methodEntityStartTokens, new ETokenType[] { LBRACE })
					|| TokenStreamUtils.endsWith(methodEntityStartTokens, new ETokenType[] { SEMICOLON })) {
				initializerEndIndex -= 1;
			}

			// The +2 skips the ')' and the colon after it. For "A ( int x ) : m ( x ) {", ')' is
			// at 4 and the end is 11-1=10, so the slice is "m ( x )".
			List<IToken> initializationListTokens = methodEntityStartTokens.subList(parameterEndIndex + 2,
					initializerEndIndex);
			ControlFlowNode initializationNode = new ControlFlowNode(initializationListTokens,
					new VariableReadWriteInfo());

			// used to capture dereferenced this pointer
			for (IToken token : initializationListTokens) {
				// Only identifiers the def-use heuristic already knows count as reads. In "m ( x
				// )" with x a known parameter, x is recorded, and m is recorded only if it is
				// known.
				if (token.getType() == IDENTIFIER && context.getDefUseHeuristic().isKnownVariableName(token.getText())) {
					initializationNode.getReadWriteInfo().getReads().add(token.getText());
				}
			}

			// The new node sits between the parameters and what follows, and returning it makes it
			// the new tail.
			ControlFlowNode.link(parameterNode, initializationNode);
			return initializationNode;
		}

		return parameterNode;
	}

	/**
	 * This extracts the parameter list tokens from operator overloading
	 * methods.
	 */
	private static Optional<List<IToken>> extractParameterListFromOperatorOverloading(ShallowEntity methodEntity,
			List<IToken> functionSignatureTokens, int searchEndIndex) {
		int operatorKeywordIndex = TokenStreamUtils.firstTokenMatching(functionSignatureTokens, 0,
				ETokenType.OPERATOR);

		if (operatorKeywordIndex == -1) {
			return Optional.empty();
		}

		// The token right after the keyword decides which operator form is being handled.
		ETokenType operatorTokenType = functionSignatureTokens.get(operatorKeywordIndex + 1).getType();

		// Named conversions, new/delete and string-literal operators give an empty result, so the
		// caller uses its general path.
		if (EnumSet.of(IDENTIFIER, NEW, DELETE, STRING_LITERAL).contains(operatorTokenType)) {
			return Optional.empty();
		}

		// this is needed to capture cast conversions such as:
		// operator int32_t () const;
		if (operatorTokenType == LPAREN) {
			// When '(' follows the keyword, the parameter list is taken to open three tokens after
			// it, as in "operator ( ) ( int a )".
			return Optional
					.ofNullable(getParameterTokens(methodEntity, functionSignatureTokens, operatorKeywordIndex + 3));
		}

		// for parameterized type casting operator overloading, such as the
		// following example:
		// operator pair<T1,T2> const() { return pair<T1,T2>(first, second); }
		int paramLeftParenIndex = TokenStreamUtils.firstTokenMatching(functionSignatureTokens, operatorKeywordIndex + 1,
				searchEndIndex, LPAREN);

		if (paramLeftParenIndex != -1) {
			return Optional.ofNullable(getParameterTokens(methodEntity, functionSignatureTokens, paramLeftParenIndex));
		}

		return Optional.empty();
	}

	private static Optional<List<IToken>> extractParameterListFromFunctionReturningFunctionPointer(
			ShallowEntity methodEntity, List<IToken> functionSignatureTokens) {
		// For "int ( * getHandler ( int code ) ) ( char )", "*" is at 2 and +2 is the '(' at 4, so
		// the result is "int code" and not the returned pointer's "char".
		int pointerToStartIndex = TokenStreamUtils.firstTokenOfTypeSequence(functionSignatureTokens, 0,
				new ETokenType[] { MULT, IDENTIFIER, LPAREN });

		if (pointerToStartIndex != -1) {
			return Optional
					.ofNullable(getParameterTokens(methodEntity, functionSignatureTokens, pointerToStartIndex + 2));
		}

		return Optional.empty();
	}

	/**
	 * Extracts parameter tokens from function signature
	 */
	@Override
	protected List<IToken> extractParameterListTokens(ShallowEntity methodEntity) {
		List<IToken> functionSignatureTokens = extractFunctionSignatureTokens(methodEntity);
		// An unterminated leading attribute yields no tokens, and it also yields no parameters.
		if (functionSignatureTokens.isEmpty()) {
			return List.of();
		}

		int searchEndIndex = functionSignatureTokens.size() - 1;

		// An empty result from the operator path falls through to the general extraction below.
		if (methodEntity.getSubtype().equals("operator") || methodEntity.getSubtype().equals("operator declaration")) {
			List<IToken> operatorParameterTokens = extractParameterListFromOperatorOverloading(methodEntity,
					functionSignatureTokens, searchEndIndex).orElse(null);
			if (operatorParameterTokens != null) {
				return operatorParameterTokens;
			}
		}

		// The limit moves to a top-level ':' or '->', so an initializer list or trailing return
		// type is not searched for the '('.
		searchEndIndex = getSearchEndIndexIfTrailingReturnOrInitializationList(functionSignatureTokens,
				searchEndIndex);
		int paramLeftParenIndex = getParamLeftParenIndex(functionSignatureTokens, searchEndIndex);
		// A '<' before the limit means either a template argument list or a less-than comparison;
		// the helper tells them apart.
		int lessThanIndex = TokenStreamUtils.firstTokenMatching(functionSignatureTokens, 0, searchEndIndex, LT);

		if (lessThanIndex != -1) {
			return extractParameterListFromTernaryExpressionOrTemplatedFunction(methodEntity, functionSignatureTokens,
					searchEndIndex, lessThanIndex, paramLeftParenIndex);
		}

		// A lambda without a parameter list has no parameters to extract.
		if (isInlinedLambdaExpression(functionSignatureTokens, searchEndIndex)) {
			return List.of();
		}

		List<IToken> functionReturningFunctionPointerParameterTokens = extractParameterListFromFunctionReturningFunctionPointer(
				methodEntity, functionSignatureTokens).orElse(null);
		if (functionReturningFunctionPointerParameterTokens != null) {
			return functionReturningFunctionPointerParameterTokens;
		}

		return getParameterTokens(methodEntity, functionSignatureTokens, paramLeftParenIndex);
	}

	/**
	 * Ignore [[maybe_unused]] in the function signature, e.g.
	 * <p>
	 * [[maybe_unused]] static void f() {}
	 */
	private static List<IToken> extractFunctionSignatureTokens(ShallowEntity methodEntity) {
		List<IToken> functionSignatureTokens = methodEntity.ownStartTokens();
		// Only one leading attribute is removed: "[[maybe_unused]] static void f() {}" continues
		// from "static".
		if (TokenStreamUtils.startsWith(functionSignatureTokens, new ETokenType[] { LBRACK, LBRACK })) {
			int annotationEnd = TokenStreamUtils.firstTokenOfTypeSequence(functionSignatureTokens, 0,
					new ETokenType[] { RBRACK, RBRACK });
			if (annotationEnd == -1) {
				return List.of();
			}
			functionSignatureTokens = functionSignatureTokens.subList(annotationEnd + 2,
					functionSignatureTokens.size());
		}
		return functionSignatureTokens;
	}

	/**
	 * Finds the parameter list start parenthesis
	 */
	private static int getParamLeftParenIndex(List<IToken> functionSignatureTokens, int searchEndIndex) {
		int paramLeftParenIndex = TokenStreamUtils.firstTokenMatching(functionSignatureTokens, 0, searchEndIndex,
				LPAREN);

		// used to handle the case of a parameter of type decltype inside the
		// method declaration
		if (TokenStreamUtils.contains(functionSignatureTokens, 0, paramLeftParenIndex, DECLTYPE)
				|| TokenStreamUtils.endsWith(functionSignatureTokens,
						new ETokenType[] { LBRACK, INTEGER_LITERAL, RBRACK, LBRACE })) {
			// A '(' belonging to decltype is skipped. For "decltype ( a ) f ( int b )" the first
			// '(' is at 1, decltype lies before it, and the next '(' is found at 5. A signature
			// ending in "[ n ] {" also skips to the second '('.
			paramLeftParenIndex = TokenStreamUtils.firstTokenMatching(functionSignatureTokens, paramLeftParenIndex + 1,
					searchEndIndex, LPAREN);
		}

		return paramLeftParenIndex;
	}

	/**
	 * Checks if there is a trailing return type or a constructor initialization
	 * list, in the second case we are interested only in the parameter list
	 * tokens
	 */
	private static int getSearchEndIndexIfTrailingReturnOrInitializationList(List<IToken> functionSignatureTokens,
			int searchEndIndex) {
		// For "auto f ( int a ) -> int {" this finds the arrow at 5, which becomes the new search
		// limit.
		int colonOrPointerToIndex = TokenStreamUtils.findFirstTopLevel(functionSignatureTokens,
				ITokenMatcher.anyOfType(new ETokenType[] { COLON, POINTERTO }), OPENING_TYPES, CLOSING_TYPES);

		if (colonOrPointerToIndex != -1) {
			searchEndIndex = colonOrPointerToIndex;
		}

		return searchEndIndex;
	}

	/**
	 * Inlined lambda expressions have the following form
	 * <p>
	 * "[ captures ] <tparams> ( params ) specs requires { block"
	 */
	private static boolean isInlinedLambdaExpression(List<IToken> functionSignatureTokens, int searchEndIndex) {
		// True when the signature opens with '[' and the token just before the limit is ']', as in
		// "[ & ] {", where the limit is 3 and index 2 holds ']'.
		return functionSignatureTokens.get(0).getType() == LBRACK
				&& functionSignatureTokens.get(searchEndIndex - 1).getType() == RBRACK;
	}

	private static List<IToken> extractParameterListFromTernaryExpressionOrTemplatedFunction(
			ShallowEntity methodEntity, List<IToken> functionSignatureTokens, int searchEndIndex, int lessThanIndex,
			int paramLeftParenIndex) {
		// No matching '>' means the '<' is read as a comparison, not as template brackets.
		int greaterThanIndex = TokenStreamUtils.findMatchingClosingToken(functionSignatureTokens, lessThanIndex + 1, LT,
				GT);

		// we have a ternary expression, e.g y = x < 1 ? z : v
		if (greaterThanIndex == -1) {
			return getParameterTokens(methodEntity, functionSignatureTokens, paramLeftParenIndex);
		}

		// A '(' inside the angle brackets belongs to a type. In "function < void ( int ) > f ( int
		// a )", '<' is at 1, '>' at 6 and the '(' at 3, so the search restarts at 7 and finds 8.
		if (paramLeftParenIndex >= lessThanIndex && paramLeftParenIndex <= greaterThanIndex) {
			paramLeftParenIndex = TokenStreamUtils.firstTokenMatching(functionSignatureTokens, greaterThanIndex + 1,
					searchEndIndex, LPAREN);
			return getParameterTokens(methodEntity, functionSignatureTokens, paramLeftParenIndex);
		}

		// The first '(' already lies outside the brackets, as in "template < typename T > void f (
		// T t )".
		return getParameterTokens(methodEntity, functionSignatureTokens, paramLeftParenIndex);
	}

	/**
	 * Returns the function parameter list tokens extracted from the function
	 * signature
	 */
	private static List<IToken> getParameterTokens(ShallowEntity methodEntity, List<IToken> functionSignatureTokens,
			int paramLeftParenIndex) {
		// -1 from any earlier search ends here with a warning that names the origin of the first
		// token, and returns no parameters.
		if (paramLeftParenIndex == -1) {
			LOGGER.warn("Did not find opening parameter left parenthesis for file:"
					+ functionSignatureTokens.get(0).getOriginId() + " in function signature: " + methodEntity);
			return List.of();
		}

		int paramRightParenIndex = TokenStreamUtils.findMatchingClosingToken(functionSignatureTokens,
				paramLeftParenIndex + 1, LPAREN, RPAREN);

		if (paramRightParenIndex == -1) {
			LOGGER.warn("Did not find closing parameter right parenthesis for file: "
					+ functionSignatureTokens.get(0).getOriginId() + " in function signature: " + methodEntity);
			return List.of();
		} else {
			// Both parentheses are excluded, so "( int a , char b )" yields "int a , char b" and
			// "( )" yields an empty list.
			return functionSignatureTokens.subList(paramLeftParenIndex + 1, paramRightParenIndex);
		}
	}

}
