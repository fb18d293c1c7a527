package eu.galriro.check.java;

import static eu.galriro.check.framework.core.phase.ECodeViewOption.FILTERED;
import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.EQ;
import static eu.galriro.check.framework.scanner.ETokenType.EQEQ;
import static eu.galriro.check.framework.scanner.ETokenType.GT;
import static eu.galriro.check.framework.scanner.ETokenType.GTEQ;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.LT;
import static eu.galriro.check.framework.scanner.ETokenType.LTEQ;
import static eu.galriro.check.framework.scanner.ETokenType.NOTEQ;
import static eu.galriro.check.framework.scanner.ETokenType.PLUS;
import static eu.galriro.check.framework.scanner.ETokenType.RETURN;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.scanner.ETokenType.STRING_LITERAL;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.contains;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.containsAll;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.containsSequence;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.tokensBetween;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.STATEMENT;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Flags equals() and toString() applied to arrays, either called directly or reached implicitly
 * through string concatenation. It needs the syntax tree and type resolution to tell array-typed
 * variables apart from other identifiers.
 */
@Check(id = "cqse-avoid-calling-equals-or-to-string-on-array", languages = { ELanguage.JAVA }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION })
public class AvoidCallingEqualsOrToStringOnArrayCheck extends CheckImplementationBase {

	// Array equals compares identity and toString gives no element contents, so a call to either
	// on an array is reported.
	private static final Set<String> INVALID_METHOD_CALLS_ON_ARRAY = CollectionUtils.asUnmodifiableHashSet("equals",
			"toString");

	// Members whose use on an array token marks it as used correctly, so no implicit toString is
	// reported for it.
	private static final Set<String> VALID_METHOD_CALLS_ON_ARRAY = CollectionUtils.asUnmodifiableHashSet("length",
			"getClass", "hashCode", "iterator");

	// Method names treated as returning an array; matching is by name only, so a user method with
	// one of these names counts too.
	private static final Set<String> METHODS_WITH_RETURNTYPE_ARRAY = CollectionUtils.asUnmodifiableHashSet("copyOf",
			"copyOfRange", "getStackTrace", "values");

	// Matched as suffixes of the caller name, so "IOException" or "MyError" counts as throwable.
	private static final Set<String> TYPE_NAMES = CollectionUtils.asUnmodifiableHashSet("Throwable", "Exception",
			"Error");
	
	private static final String ARRAYS_CLASS_REFERENCE = "Arrays";

	// An array token followed by one of these operators is being compared, not concatenated, so it
	// is not reported.
	private static final Set<ETokenType> EQUALITY_AND_RELATIONAL_OPERATORS = CollectionUtils.asUnmodifiableHashSet(EQEQ, NOTEQ,
			GT, LT, GTEQ, LTEQ);

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), STATEMENT);

		for (ShallowEntity statement : statements) {
			processEntity(statement);
		}
	}

	/**
	 * Search for invalid method calls which are likely to be bugs and process them.
	 */
	private void processEntity(ShallowEntity entity) throws CheckException {
		// Type information always comes from the FILTERED view, whatever code view supplies the
		// statements.
		ScopedTypeLookup typeLookup = context.getTypeResolution(FILTERED).getTypeLookup(entity);
		List<IToken> tokens = entity.ownStartTokens();

		checkForDirectCallOnVariableNameOrMember(typeLookup, tokens);
		// Runs on every statement, with or without concatenation; only the implicit toString
		// checks need a string literal and a plus.
		checkForDirectCallOnMethod(tokens);

		if (isImplicitCallOfToString(tokens)) {
			processImplicitCallOfToString(typeLookup, tokens);
		}
	}

	/**
	 * Check for direct calls in the form of the following sequence:
	 * <ul>
	 * <li><code>Identifier . IdentifierInvalidMethod ( )</code> where the
	 * <code>Identifier</code> is an array typed variable.</li>
	 * </ul>
	 */
	private void checkForDirectCallOnVariableNameOrMember(ScopedTypeLookup typeLookup, List<IToken> tokens)
			throws CheckException {
		// Each index points at the receiver identifier, so the invoked method name is always at
		// index + 2.
		List<Integer> indices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, IDENTIFIER, DOT, IDENTIFIER,
				LPAREN);

		for (int index : indices) {
			IToken variableNameOrMember = tokens.get(index);
			IToken methodInvocationToken = tokens.get(index + 2);

			if (INVALID_METHOD_CALLS_ON_ARRAY.contains(methodInvocationToken.getText())) {
				processVariableNameOrMemberForDirectCall(typeLookup, variableNameOrMember, methodInvocationToken);
			}
		}
	}

	private void processVariableNameOrMemberForDirectCall(ScopedTypeLookup typeLookup, IToken variableNameOrMember,
			IToken methodInvocationToken) throws CheckException {

		TypedVariable typedVariable = typeLookup.getTypeInfo(variableNameOrMember.getText());

		// Only types ending in "[]" count, so an unresolvable name yields no finding.
		if (typedVariable != null && typedVariable.getTypeNameWithoutGenericTypeParameter().endsWith("[]")) {
			buildFinding("Direct call of `" + methodInvocationToken.getText() + "()` on array is likely a bug",
					buildLocation().forToken(methodInvocationToken)).createAndStore();
		}
	}

	/**
	 * Check for direct calls in the form of the following sequences:
	 * <ul>
	 * <li><code>Identifier . IdentifierArrayMethod ( ) . IdentifierInvalidMethod (
	 * )</code>, where <code>Identifier</code> is a variable or a member with
	 * the name of a throwable class (e.g. <code>.getStackTrace().equals()</code>)
	 * </li>
	 * <li>Analog for static arrays call (e.g.
	 * <code>Arrays.copyOf(array, size).equals()</code></li>
	 * <li>Analog for static enum call (e.g.
	 * <code>Days.values().toString()</code></li>
	 * </ul>
	 */
	private void checkForDirectCallOnMethod(List<IToken> tokens) throws CheckException {
		// The search starts at 1 so that index - 1 is always a valid receiver token.
		List<Integer> indices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 1, DOT, IDENTIFIER, LPAREN);

		for (int index : indices) {
			IToken methodInvocationToken = tokens.get(index + 1);

			if (METHODS_WITH_RETURNTYPE_ARRAY.contains(methodInvocationToken.getText())
					&& !isSurroundedWithToStringOrModified(tokens, index - 1)) {

				IToken classReferenceOrTypeName = tokens.get(index - 1);
				// Takes the first call after the array-returning call, e.g. ".equals(" in
				// "Arrays.copyOf(a, n).equals(b)".
				int indexOfSucceedingMethodCall = TokenStreamUtils.firstTokenOfTypeSequence(tokens, index + 1, DOT,
						IDENTIFIER, LPAREN);
				IToken succeedingMethodInvocationToken = tokens.get(indexOfSucceedingMethodCall + 1);

				if (INVALID_METHOD_CALLS_ON_ARRAY.contains(succeedingMethodInvocationToken.getText())) {
					processMethodCallForDirectCall(methodInvocationToken, succeedingMethodInvocationToken,
							classReferenceOrTypeName);
				}
			}
		}
	}

	/**
	 * Check if the array returned by the static method call is part of one of the
	 * following structures:
	 * <ul>
	 * <li><code>Identifier (</code>, e.g. <code>toString (</code></li>
	 * <li><code>modify(</code>, where <code>modify</code> has an array parameter and
	 * returns the modified array.</li>
	 * </ul>
	 */
	private static boolean isSurroundedWithToStringOrModified(List<IToken> tokens, int arrayTokenIndex) {
		// arrayTokenIndex > 1 keeps index - 2 in bounds. "Arrays.toString(e.getStackTrace())" is
		// skipped here because "toString (" comes two tokens before "e".
		if (arrayTokenIndex > 1
				&& (containsSequence(tokens, arrayTokenIndex - 2, arrayTokenIndex, IDENTIFIER, LPAREN)
						|| METHODS_WITH_RETURNTYPE_ARRAY.contains(tokens.get(arrayTokenIndex - 2).getText()))) {
			return true;
		}
		return false;
	}

	private void processMethodCallForDirectCall(IToken methodInvocationToken, IToken succeedingMethodInvocationToken,
			IToken classReferenceOrTypeName) throws CheckException {

		if (isOfTypeThrowableOrSubclass(classReferenceOrTypeName.getText())
				|| isStaticArraysCall(classReferenceOrTypeName.getText())
				|| isEnum(classReferenceOrTypeName.getText())) {
			buildFinding("Direct call of `" + succeedingMethodInvocationToken.getText()
					+ "()` on array returned by call to '" + classReferenceOrTypeName.getText() + "."
					+ methodInvocationToken.getText() + "()' is likely a bug",
					buildLocation().forToken(succeedingMethodInvocationToken)).createAndStore();
		}
	}

	/**
	 * Check if the type of the variable is 'Throwable' or a subclass thereof.
	 */
	private static boolean isOfTypeThrowableOrSubclass(String typeName) {
		for (String keyword : TYPE_NAMES) {
			if (typeName.endsWith(keyword)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if the type of the variable is 'Arrays'.
	 */
	private static boolean isStaticArraysCall(String typeName) {
		return typeName.equals(ARRAYS_CLASS_REFERENCE);
	}

	/**
	 * Check if the second character of the name is upper case in order to
	 * differentiate between methods and enum calls.
	 */
	private static boolean isEnum(String typeName) {
		// Goes by the second character only: "Days" fails, while "DAYS" and "MyEnum" pass. Names
		// of one character are never treated as enums.
		return typeName.length() > 1 && Character.isUpperCase(typeName.charAt(1));
	}

	/**
	 * Find implicit calls of <code>toString</code> in the following structures:
	 * <ul>
	 * <li><code>Assignment = Identifier ;</code></li>
	 * <li><code>return Identifier ;</code></li>
	 * <li><code>Identifier ()</code></li>
	 * </ul>
	 */
	private void processImplicitCallOfToString(ScopedTypeLookup typeLookup, List<IToken> tokens) throws CheckException {
		List<IToken> tokensAfterEq;
		List<IToken> tokensAfterReturn;

		// An assignment takes precedence over return; statements with neither are scanned call by
		// call.
		if (contains(tokens, EQ)) {
			tokensAfterEq = tokensBetween(tokens, EQ, SEMICOLON);
			checksForUseOfMethod(typeLookup, tokensAfterEq);
		} else if (contains(tokens, RETURN)) {
			tokensAfterReturn = tokensBetween(tokens, RETURN, SEMICOLON);
			checksForUseOfMethod(typeLookup, tokensAfterReturn);
		} else {
			int start = TokenStreamUtils.firstTokenMatching(tokens, LPAREN);
			int end;

			while (start != -1) {
				// The search starts after the opening parenthesis, so the matching closing one is
				// found. An unbalanced call ends the scan of the whole statement.
				end = TokenStreamUtils.findMatchingClosingToken(tokens, start + 1, LPAREN, RPAREN);

				if (end == -1) {
					return;
				}

				List<IToken> methodParameterTokens = tokens.subList(start + 1, end);
				if (!methodParameterTokens.isEmpty()) {
					checkParametersOfMethod(typeLookup, methodParameterTokens);
				}

				// Resumes after the closing parenthesis, so parentheses nested inside the
				// arguments are not scanned a second time.
				start = TokenStreamUtils.firstTokenMatching(tokens, end + 1, LPAREN);
			}
		}
	}

	/**
	 * Find implicit calls of <code>toString</code> in the tokens following
	 * <code>=</code> or <code>return</code>.
	 */
	private void checksForUseOfMethod(ScopedTypeLookup typeLookup, List<IToken> tokensAfterEqualsOrReturn)
			throws CheckException {

		List<Integer> indices = TokenStreamUtils.firstTokenOfTypeSequences(tokensAfterEqualsOrReturn, 0,
				IDENTIFIER, LPAREN);

		// Set when a call stands next to a string literal in a concatenation, e.g. "\"x\" +
		// foo(a)". The whole expression is then scanned as a concatenation instead.
		boolean isNoMethodCall = false;
		int matchingClosingToken;
		int lastIndex = 0;
		for (int i = 0; i < indices.size(); i++) {
			matchingClosingToken = TokenStreamUtils.findMatchingClosingToken(tokensAfterEqualsOrReturn,
					indices.get(i) + 2, LPAREN, RPAREN);

			if (matchingClosingToken != -1) {

				// The literal-plus search before a call starts at the end of the previous call.
				// The trailing plus-literal test is skipped for the first and last call.
				if (TokenStreamUtils.containsSequence(tokensAfterEqualsOrReturn, lastIndex, indices.get(i),
						STRING_LITERAL, PLUS)
						|| (i < indices.size() - 1 && i != 0 && TokenStreamUtils.containsSequence(
								tokensAfterEqualsOrReturn, matchingClosingToken, indices.get(i + 1), PLUS,
								STRING_LITERAL))) {
					isNoMethodCall = true;
					break;
				}

				List<IToken> methodParameterTokens = tokensAfterEqualsOrReturn.subList(indices.get(i) + 2,
						matchingClosingToken);
				checkParametersOfMethod(typeLookup, methodParameterTokens);
				lastIndex = matchingClosingToken;
			}
		}
		// With no call at all, e.g. "s = \"a\" + arr;", the plain tokens are scanned directly.
		if (isNoMethodCall || indices.isEmpty()) {
			processVariableNameOrMemberForImplicitCall(typeLookup, tokensAfterEqualsOrReturn);
			processMethodCallForImplicitCall(typeLookup, tokensAfterEqualsOrReturn);
		}
	}

	/**
	 * Check all parameters of a method for an implicit call of <code>toString</code>
	 * within <code>( )</code>.
	 */
	private void checkParametersOfMethod(ScopedTypeLookup typeLookup, List<IToken> tokens) throws CheckException {
		// Splits only on top-level commas, so "f(a, g(b, c))" gives "a" and "g(b, c)".
		List<List<IToken>> splittedTokensWithinMethod = TokenStreamUtils.splitWithNesting(tokens, COMMA, LPAREN,
				RPAREN);

		for (List<IToken> currentList : splittedTokensWithinMethod) {
			if (isImplicitCallOfToString(currentList)) {
				processVariableNameOrMemberForImplicitCall(typeLookup, currentList);
				processMethodCallForImplicitCall(typeLookup, currentList);
			}
		}
	}

	private void processVariableNameOrMemberForImplicitCall(ScopedTypeLookup typeLookup, List<IToken> tokens)
			throws CheckException {
		TypedVariable typedVariable;
		int nedOfNestedMethodCallIndex;

		for (int tokenIndex = 0; tokenIndex < tokens.size(); tokenIndex++) {
			typedVariable = typeLookup.getTypeInfo(tokens.get(tokenIndex).getText());

			if (typedVariable != null && typedVariable.getTypeNameWithoutGenericTypeParameter().endsWith("[]")) {
				nedOfNestedMethodCallIndex = checkNestedMethodCall(typeLookup, tokens, tokenIndex);

				// When the array sits inside a nested call, that call's arguments are checked
				// instead and the loop skips past its closing parenthesis.
				if (nedOfNestedMethodCallIndex != tokenIndex) {
					tokenIndex = nedOfNestedMethodCallIndex;
				} else {
					// The last token is always reported, even if it looks like a single element.
					if (!isSingleElement(tokens, tokenIndex) || tokenIndex == tokens.size() - 1) {
						buildFinding("Implicit call to `toString()` on array `" + typedVariable.getVariableName()
										+ "` is likely a bug", buildLocation().forToken(tokens.get(tokenIndex))).createAndStore();
					}
				}
			}
		}
	}

	/**
	 * Check the parameters of a nested method call for an implicit call of <code>toString</code> within <code>( )</code>.
	 *
	 * @param arrayTokenIndex index of either an array token or index of a method call with array return type
	 * @return if there was a nested method call this will be the end of that method call, otherwise it will be the arrayTokenIndex
	 */
	private int checkNestedMethodCall(ScopedTypeLookup typeLookup, List<IToken> tokens, int arrayTokenIndex)
			throws CheckException {
		Pair<Integer, Integer> methodCallParentheses = getSurroundingMethodCall(tokens, arrayTokenIndex);

		// A second value of 0 means no enclosing call, because a closing parenthesis can never be
		// at index 0.
		if (methodCallParentheses.getSecond() > 0) {
			checkParametersOfMethod(typeLookup, tokens.subList(methodCallParentheses.getFirst() + 1,
					methodCallParentheses.getSecond()));
			return methodCallParentheses.getSecond();
		}
		return arrayTokenIndex;
	}

	/**
	 * Get the opening and closing parenthesis of a method call in which the arrayToken is a parameter.
	 *
	 * @param arrayTokenIndex index of either an array token or index of a method call with array return type
	 * @return if there was a method call this will be start and end, otherwise it will be (0, 0)
	 */
	private static Pair<Integer, Integer> getSurroundingMethodCall(List<IToken> tokens, int arrayTokenIndex) {
		int openBracketIndex = 0;
		int closingBracketIndex = 0;
		List<Integer> openings = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, IDENTIFIER, LPAREN);

		// Openings come in ascending order, so the last match is the innermost call that encloses
		// the token.
		for (int opening : openings) {
			int closing = TokenStreamUtils.findMatchingClosingToken(tokens, opening + 2, LPAREN, RPAREN);
			if (opening < arrayTokenIndex && closing > arrayTokenIndex) {
				openBracketIndex = opening + 1;
				closingBracketIndex = closing;
			}
		}
		return new Pair<Integer, Integer>(openBracketIndex, closingBracketIndex);
	}

	/**
	 * Check if the array token has an access of a single element within <code>[ ]</code>,
	 * is compared by an equality or relational operator, or has a call of a valid method
	 * on array, where <code>. toString</code> is also included.
	 */
	private static boolean isSingleElement(List<IToken> tokens, int arrayTokenIndex) {
		// Handles "arr.method(...)" by moving to the matching closing parenthesis before looking
		// at what follows the call.
		if (arrayTokenIndex + 5 < tokens.size() && tokens.get(arrayTokenIndex + 3).getType() == LPAREN) {
			arrayTokenIndex = TokenStreamUtils.findMatchingClosingToken(tokens, arrayTokenIndex + 4, LPAREN, RPAREN);
		}

		// Checks index + 2 for "arr.length" and "arr.toString", and index + 1 for comparisons. The
		// bounds guard means the last two tokens never match this test.
		if ((arrayTokenIndex < tokens.size() - 2) && (VALID_METHOD_CALLS_ON_ARRAY.contains(tokens.get(arrayTokenIndex + 2).getText())
				|| tokens.get(arrayTokenIndex + 2).getText().equals("toString")
				|| EQUALITY_AND_RELATIONAL_OPERATORS.contains(tokens.get(arrayTokenIndex + 1).getType()))) {
			return true;
		}

		// Indexing one element, e.g. "arr[0]", concatenates that element, not the array.
		if (arrayTokenIndex < tokens.size() - 1 && tokens.get(arrayTokenIndex + 1).getType() == LBRACK) {
			return true;
		}

		return false;
	}

	/**
	 * Check for implicit calls of <code>toString</code> on the array returned by
	 * <code>Identifier . IdentifierMethod (</code>, where <code>IdentifierMethod</code>
	 * has an array return value.
	 */
	private void processMethodCallForImplicitCall(ScopedTypeLookup typeLookup, List<IToken> tokens)
			throws CheckException {
		IToken variableNameOrMember;
		IToken methodInvocationToken;
		TypedVariable typedVariable;
		String typeName;
		int endOfNestedMethodCallIndex;

		// Stops two tokens before the end so that tokenIndex + 2 is always in bounds.
		for (int tokenIndex = 0; tokenIndex < tokens.size() - 2; tokenIndex++) {
			variableNameOrMember = tokens.get(tokenIndex);
			methodInvocationToken = tokens.get(tokenIndex + 2);

			typedVariable = typeLookup.getTypeInfo(variableNameOrMember.getText());
			typeName = deriveTypeName(typedVariable, variableNameOrMember);

			if (isArrayAccessor(tokenIndex, tokens)) {
				continue;
			}

			// The first group asks for a name that ends with an error type name, equals "Arrays",
			// and looks like an enum all at once. In practice the second group decides: a known
			// variable or "Arrays", calling an array-returning name that is not itself a variable.
			if ((isOfTypeThrowableOrSubclass(typeName)
					&& isStaticArraysCall(typeName)
					&& isEnum(typeName))
					|| ((typedVariable != null || typeName.equals(ARRAYS_CLASS_REFERENCE))
							&& METHODS_WITH_RETURNTYPE_ARRAY.contains(methodInvocationToken.getText()) && isMethod(typeLookup, methodInvocationToken))) {

				endOfNestedMethodCallIndex = checkNestedMethodCall(typeLookup, tokens, tokenIndex);

				if (endOfNestedMethodCallIndex != tokenIndex) {
					tokenIndex = endOfNestedMethodCallIndex;
				} else {
					if(!isSingleElement(tokens, tokenIndex) || tokenIndex == tokens.size() - 1) {
						buildFinding("Implicit call to `toString()` on array returned by call to '" + variableNameOrMember.getText()
								+ "." + methodInvocationToken.getText() + "()' is likely a bug",
								buildLocation().forToken(methodInvocationToken)).createAndStore();
					}
				}
			}
		}
	}

	/**
	 * Derive type of variable name or member either by using the type information or
	 * the token itself (e.g. for class references).
	 */
	private static String deriveTypeName(TypedVariable typedVariable, IToken variableNameOrMember) {
		if (typedVariable != null) {
			return typedVariable.getTypeNameWithoutGenericTypeParameter();
		}
		return variableNameOrMember.getText();
	}

	/**
	 * Check if the structure <code>Identifier . IdentifierMethod [ </code> is an array accessor.
	 */
	private static Boolean isArrayAccessor(int tokenIndex, List<IToken> tokens) {
		// For example, "e.getStackTrace[" followed by an index is skipped.
		return tokenIndex < tokens.size() - 3 && tokens.get(tokenIndex + 3).getType() == LBRACK;
	}

	/**
	 * Check if the methodInvocationTokenText is a method but with the same name as
	 * a declared variable. Then it is not considered a method (i.e. it has a name but no rule applies to it).
	 */
	private static boolean isMethod(ScopedTypeLookup typeLookup, IToken methodInvocationTokenText) {
		// A name that resolves to a variable is not counted as a method.
		return typeLookup.getTypeInfo(methodInvocationTokenText.getText()) == null;
	}

	private static boolean isImplicitCallOfToString(List<IToken> tokens) {
		// Both a string literal and a plus anywhere in the tokens count as concatenation, in any
		// order.
		return containsAll(tokens, STRING_LITERAL, PLUS);
	}
}
