package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.languages.swift.SwiftShallowParser;
import eu.galriro.check.framework.util.tokens.MatchGroupElement;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * This check parses assignment statements and verifies if they are assignments to themselves. For example: x = x
 * <p>
 * Example:
 *
 * <pre>
 *   x = x; //name = value
 *   x = x + 0; //does not match as it is not a value only expression
 *   x += 0; //never matched in any language
 *   x = x++; //reported
 * </pre>
 * </p>
 */
@Check(
		id = "cqse-avoid-variable-assignment-to-itself",
		languages = { ELanguage.JAVA, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.CS, ELanguage.JAVASCRIPT,
				ELanguage.PYTHON, ELanguage.PHP, ELanguage.RUST, ELanguage.KOTLIN, ELanguage.SWIFT,
				ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP },
		parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AvoidVariableAssignmentToItselfCheck extends CheckImplementationBase {

	/** Name of the check. */
	public static final String NAME = "Assignment of a variable to itself";

	/** Token types that refer to the object itself, grouped by language. */
	private static final Map<ELanguage, Set<ETokenType>> SELF_REFERENCE_TOKEN_TYPES_BY_LANGUAGE = CollectionUtils.asMap(
			Pair.createPair(ELanguage.JAVA, Set.of(ETokenType.THIS)),

			Pair.createPair(ELanguage.CPP, Set.of(ETokenType.THIS)),
			Pair.createPair(ELanguage.CPP_MS_CLI, Set.of(ETokenType.THIS)),

			Pair.createPair(ELanguage.CS, Set.of(ETokenType.THIS)),

			Pair.createPair(ELanguage.JAVASCRIPT, Set.of(ETokenType.THIS)),

			Pair.createPair(ELanguage.KOTLIN, Set.of(ETokenType.THIS)),

			Pair.createPair(ELanguage.PHP, Set.of(ETokenType.THIS)),

			Pair.createPair(ELanguage.SWIFT, Set.of(ETokenType.SELF)),

			Pair.createPair(ELanguage.OBJECTIVE_C, Set.of(ETokenType.SELF)),
			Pair.createPair(ELanguage.OBJECTIVE_CPP, EnumSet.of(ETokenType.SELF, ETokenType.THIS)),

			Pair.createPair(ELanguage.PYTHON, Set.of(ETokenType.SELF)));

	/**
	 * Tokens that belong to a member access. These are allowed between two
	 * identifiers that might refer to an instance variable.
	 */
	private static final EnumSet<ETokenType> MEMBER_ACCESS_TOKEN_TYPES = EnumSet.of(
			ETokenType.DOT,
			ETokenType.POINTERTO,
			ETokenType.ARROW,
			ETokenType.DOUBLE_COLON,
			ETokenType.SAFECALL_OPERATOR,
			ETokenType.SCOPE);

	/** In case these token types start a statement in Swift, it's a null check. */
	private static final EnumSet<ETokenType> SWIFT_NULL_CHECK_TOKEN_TYPES = EnumSet.of(ETokenType.IF,
			ETokenType.GUARD);

	/** In case a statement contains one of these token types, a variable is assigned, e.g. "var v = ..." */
	private static final EnumSet<ETokenType> SWIFT_VARIABLE_DEFINE_TOKEN_TYPES = EnumSet.of(ETokenType.LET,
			ETokenType.VAR);

	/** In case a statement contains one of these token types, a variable is assigned, e.g. "let v = ..." */
	private static final EnumSet<ETokenType> TYPESCRIPT_VARIABLE_DEFINE_TOKEN_TYPES = EnumSet.of(ETokenType.LET, ETokenType.VAR, ETokenType.CONST);

	/**
	 * Token type that could start a data structure initialization and can precede a left-hand side expression in JavaScript.
	 */
	private static final EnumSet<ETokenType> JAVASCRIPT_LEFT_HAND_SIDE_START_TOKEN_TYPES = EnumSet.of(
			ETokenType.LBRACK,
			ETokenType.LBRACE,
			ETokenType.COMMA);

	private static final EnumSet<ETokenType> JAVASCRIPT_RIGHT_HAND_SIDE_END_TOKEN_TYPES = EnumSet.of(
			ETokenType.SEMICOLON,
			ETokenType.COMMA,
			ETokenType.RBRACK,
			ETokenType.RBRACE);

	/** Token type that can precede an entry of an order-insensitive data structure in JavaScript. */
	private static final EnumSet<ETokenType> JAVASCRIPT_ORDER_INSENSITIVE_START_TOKEN_TYPES = EnumSet.of(
			ETokenType.LBRACE,
			ETokenType.COMMA);

	private static final EnumSet<ETokenType> JAVASCRIPT_ORDER_INSENSITIVE_END_TOKEN_TYPES = EnumSet.of(
			ETokenType.COMMA,
			ETokenType.RBRACE);

	private static final int NAME_GROUP_INDEX = 0;

	private static final int VARIABLE_GROUP_INDEX = 1;

	/**
	 * {@link TokenPattern} to identify the name tokens in JavaScript order-insensitive
	 * left-hand sides.
	 * <p>
	 * Each identifier-only match found with this pattern corresponds to a name in the left
	 * side of the assignment that matches the respective name for the order-insensitive
	 * right-hand side assignment.
	 * <p>
	 * The corresponding variable name tokens can be identified using
	 * {@link #JAVASCRIPT_ORDER_INSENSITIVE_LEFT_HAND_SIDE_VARIABLE_PATTERN} such that the
	 * same index corresponds to the same data structure.
	 */
	private static final TokenPattern JAVASCRIPT_ORDER_INSENSITIVE_LEFT_HAND_SIDE_NAME_PATTERN = new TokenPattern()
			.repeatedAtLeastOnce(
					new TokenPattern()
							.sequence(JAVASCRIPT_ORDER_INSENSITIVE_START_TOKEN_TYPES)
							.sequence(ETokenType.IDENTIFIER).group(NAME_GROUP_INDEX)
							.skipTo(JAVASCRIPT_ORDER_INSENSITIVE_END_TOKEN_TYPES));

	/**
	 * {@link TokenPattern} to identify the variable tokens in JavaScript order-insensitive
	 * left-hand sides.
	 * <p>
	 * Each identifier-only match found with this pattern corresponds to a variable in the
	 * left side of the assignment that matches the respective variable for the
	 * order-insensitive right-hand side assignment.
	 * <p>
	 * The corresponding name token can be identified using
	 * {@link #JAVASCRIPT_ORDER_INSENSITIVE_LEFT_HAND_SIDE_NAME_PATTERN} such that the same
	 * index corresponds to the same data structure.
	 */
	private static final TokenPattern JAVASCRIPT_ORDER_INSENSITIVE_LEFT_HAND_SIDE_VARIABLE_PATTERN = new TokenPattern()
			.repeatedAtLeastOnce(
					new TokenPattern()
							.alternative(
									new TokenPattern()
											// Same as name, we are looking for
											// identifiers not followed by a colon
											// In a given left data structure, if
											// an identifier is followed by a
											// colon, we consider the identifier
											// following the colon instead.
											.sequence(JAVASCRIPT_ORDER_INSENSITIVE_START_TOKEN_TYPES)
											.sequence(ETokenType.IDENTIFIER).group(VARIABLE_GROUP_INDEX)
											.notFollowedBy(ETokenType.COLON),
									new TokenPattern()
											.sequence(ETokenType.COLON)
											.sequence(ETokenType.IDENTIFIER).group(VARIABLE_GROUP_INDEX))
							.skipTo(JAVASCRIPT_ORDER_INSENSITIVE_END_TOKEN_TYPES));

	/**
	 * {@link TokenPattern} to identify the name / variable token pairs in JavaScript
	 * order-insensitive right-hand sides. The name corresponds to group index
	 * {@link #NAME_GROUP_INDEX} and the variable corresponds to group index
	 * {@link #VARIABLE_GROUP_INDEX}.
	 */
	private static final TokenPattern JAVASCRIPT_ORDER_INSENSITIVE_RIGHT_HAND_SIDE_PATTERN = new TokenPattern()
			.repeatedAtLeastOnce(
					new TokenPattern()
							.sequence(ETokenType.IDENTIFIER).group(NAME_GROUP_INDEX)
							.sequence(ETokenType.COLON)
							.sequence(ETokenType.IDENTIFIER).group(VARIABLE_GROUP_INDEX)
							// We do not want to report a false positive for
							// x = {y: x.z.z}. x = {y: x.z[0]}
							.notFollowedBy(EnumSet.of(ETokenType.DOT, ETokenType.LBRACK)));

	/**
	 * {@link TokenPattern} to identify an object initializer in C#.
	 */
	private static final TokenPattern CSHARP_OBJECT_INITIALIZER_TEMPLATE = new TokenPattern()
			.sequence(ETokenType.NEW)
			// This skips a potential parenthesis.
			.skipTo(ETokenType.LBRACE).group(0);

	/** Token types which terminate an assignment scan in all languages except Python. */
	private static final ITokenMatcher DEFAULT_END_OF_ANALYZE_TOKEN_TYPES = ITokenMatcher.anyOfType(ETokenType.SEMICOLON,
			ETokenType.EOL, ETokenType.COMMA, ETokenType.RPAREN, ETokenType.RBRACE);

	/**
	 * Token types which terminate an assignment scan in Python. Unlike other languages, commas and closing braces do
	 * not terminate the scan.
	 */
	private static final ITokenMatcher PYTHON_END_OF_ANALYZE_TOKEN_TYPES = ITokenMatcher.anyOfType(ETokenType.SEMICOLON,
			ETokenType.EOL, ETokenType.RPAREN);

	private static final int OBJECT_INITIALIZER_OPENING_BRACKET_INDEX = 0;

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			processEntity(statement);
		}
	}

	/**
	 * Analyzes the entities which is parsed as {@link EShallowEntityType#STATEMENT}
	 *
	 * @param entity {@link ShallowEntity} for analysis
	 */
	private void processEntity(ShallowEntity entity) throws CheckException {
		if (shouldSkipEntity(entity)) {
			return;
		}

		// Each owned token group is flattened into one list, so indices returned below refer to
		// this list.
		List<IToken> tokens = entity.ownTokens().stream().flatMap(Collection::stream).toList();
		// The search starts at index 1 because an '=' at index 0 has no left-hand side. Every '='
		// in the statement is examined, so "a = b = b" is checked once per sign.
		List<Integer> equalSignTokenIndices = TokenStreamUtils.findAll(tokens, 1, tokens.size(), ETokenType.EQ);
		for (int equalSignTokenIndex : equalSignTokenIndices) {
			List<IToken> leftHandSide = getLeftHandSideTokens(tokens, equalSignTokenIndex);
			List<IToken> rightHandSide = getRightHandSideTokens(tokens, equalSignTokenIndex);
			// Multiple assignments apply only when both sides start with '[', '{' or ','. Then
			// each pair of entries is compared instead of the whole sides.
			if (areMultipleAssignmentsPossible(leftHandSide, rightHandSide)) {
				analyzeMultipleAssignments(leftHandSide, rightHandSide, tokens, equalSignTokenIndex);
				continue;
			}
			analyzeAssignment(leftHandSide, rightHandSide, tokens, equalSignTokenIndex);
		}
	}

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/**
	 * Checks whether a given {@link ShallowEntity} should be skipped because it is a local variable declaration
	 * ('var' in Swift, 'val' in Kotlin).
	 *
	 * @param entity {@link ShallowEntity} for analysis
	 */
	private boolean shouldSkipEntity(ShallowEntity entity) {
		return switch (context.getLanguage()) {
		case SWIFT -> isLocalVariableDeclaration(entity, ETokenType.VAR);
		case KOTLIN -> isLocalVariableDeclaration(entity, ETokenType.VAL);
		default -> false;
		};
	}

	// Only the first own start token is inspected, so a declaration whose keyword is not first is
	// not skipped.
	private static boolean isLocalVariableDeclaration(ShallowEntity entity, ETokenType variableDeclarationToken) {
		return entity.getType() == EShallowEntityType.STATEMENT &&
				"local variable".equals(entity.getSubtype()) &&
				entity.ownStartTokens().getFirst().getType() == variableDeclarationToken;
	}

	/**
	 * Checks whether multiple assignments in a single statement is possible. Currently, only the JavaScript data
	 * structures are considered for the multiple assignments.
	 */
	private boolean areMultipleAssignmentsPossible(List<IToken> leftHandSide, List<IToken> rightHandSide) {
		if (context.getLanguage() == ELanguage.JAVASCRIPT) {
			return hasJavascriptDataStructure(leftHandSide) && hasJavascriptDataStructure(rightHandSide);
		}
		return false;
	}

	/**
	 * Checks that a sequence of tokens represents a so-called JavaScript data structure.
	 * That is, they could sensibly be a source of multiple assignments, in cases where there are lhs and rhs
	 * expressions of the same kind.
	 */
	private static boolean hasJavascriptDataStructure(List<IToken> tokens) {
		// An empty side never counts as a data structure, which keeps the getFirst call from
		// failing.
		return !tokens.isEmpty() && JAVASCRIPT_LEFT_HAND_SIDE_START_TOKEN_TYPES.contains(tokens.getFirst().getType());
	}

	/**
	 * Extract the names on the left side of each map from the left and right side.<br>
	 * We then analyze matching names for redundancy in their assigned value.<br>
	 * This method handles order-sensitive (e.g. arrays) and order-insensitive (e.g. dictionaries) data structures.
	 */
	private void analyzeMultipleAssignments(List<IToken> leftHandSide, List<IToken> rightHandSide,
			List<IToken> tokens, int equalSignTokenIndex) {
		// Order sensitivity is decided from the left side only. The right side is parsed in the
		// same mode even if it uses the other bracket kind.
		boolean isOrderSensitive = isOrderSensitive(leftHandSide);
		Map<String, List<IToken>> leftHandSideDataStructure = extractMapOfDataStructureFromLeftHandSide(leftHandSide, isOrderSensitive);
		Map<String, List<IToken>> rightHandSideDataStructure = extractMapOfDataStructureFromRightHandSide(rightHandSide, isOrderSensitive);

		// Only names present on both sides are compared. For "[a, b] = [a, c]" the entries "0"
		// match and "1" differ, so only "a" is reported.
		for (Map.Entry<String, List<IToken>> entry : leftHandSideDataStructure.entrySet()) {
			String name = entry.getKey();
			if (rightHandSideDataStructure.containsKey(name)) {
				analyzeAssignment(entry.getValue(), rightHandSideDataStructure.get(name), tokens, equalSignTokenIndex);
			}
		}
	}

	/**
	 * Parses the left hand side data structure and maps the names to their respective lists of {@link IToken}
	 * instances.
	 * The parsing is different depending on whether the data structure is order-sensitive or not.
	 */
	private Map<String, List<IToken>> extractMapOfDataStructureFromLeftHandSide(List<IToken> leftHandSide,
			boolean isOrderSensitive) {
		if (isOrderSensitive) {
			return extractMapOfOrderSensitiveDataStructure(leftHandSide);
		} else {
			return extractMapOfOrderInsensitiveDataStructureFromLeftHandSide(leftHandSide);
		}
	}

	/**
	 * Parses the right hand side data structure and maps the names to their respective lists of {@link IToken}
	 * instances.
	 * The parsing is different depending on whether the data structure is order-sensitive or not.
	 */
	private Map<String, List<IToken>> extractMapOfDataStructureFromRightHandSide(List<IToken> rightHandSide,
			boolean isOrderSensitive) {
		if (isOrderSensitive) {
			return extractMapOfOrderSensitiveDataStructure(rightHandSide);
		} else {
			return extractMapOfOrderInsensitiveDataStructureFromRightHandSide(rightHandSide);
		}
	}

	/**
	 * Maps a language dependent order-sensitive data structure (an array-like data structure) to its
	 * constituent values in a map.
	 * Values are represented using a list of {@link IToken} instances, and every list is paired with its respective
	 * name, derived from its position, e.g. "0" for the first element, "5" for the sixth element.
	 */
	private Map<String, List<IToken>> extractMapOfOrderSensitiveDataStructure(List<IToken> tokens) {
		if (context.getLanguage() == ELanguage.JAVASCRIPT) {
			return extractMapOfOrderSensitiveJavascriptDataStructure(tokens);
		}
		return CollectionUtils.emptyMap();
	}

	/**
	 * Maps a language dependent order-insensitive data structures (a dictionary-like data structure) to its
	 * constituent values in a map.
	 * Values are represented using a list of {@link IToken} instances, and every list is paired with its respective
	 * name, derived from its associated field name in the dictionary.
	 */
	private Map<String, List<IToken>> extractMapOfOrderInsensitiveDataStructureFromLeftHandSide(List<IToken> leftHandSide) {
		if (context.getLanguage() == ELanguage.JAVASCRIPT) {
			return extractMapOfOrderInsensitiveJavascriptDataStructureFromLeftHandSide(leftHandSide);
		}
		return CollectionUtils.emptyMap();
	}

	/**
	 * Maps a language dependent order-insensitive data structures (a dictionary-like data structure) to its
	 * constituent values in a map.
	 * Values are represented using a list of {@link IToken} instances, and every list is paired with its respective
	 * name, derived from its associated field name in the dictionary.
	 */
	private Map<String, List<IToken>> extractMapOfOrderInsensitiveDataStructureFromRightHandSide(List<IToken> rightHandSide) {
		if (context.getLanguage() == ELanguage.JAVASCRIPT) {
			return extractMapOfOrderInsensitiveJavascriptDataStructureFromRightHandSide(rightHandSide);
		}
		return CollectionUtils.emptyMap();
	}

	/**
	 * Maps a JavaScript order-sensitive data structure (an array) to its constituent values in a map.
	 * Values are represented using a list of {@link IToken} instances, and every list is paired with its respective
	 * name, derived from its position, e.g. "0" for the first element, "5" for the sixth element.
	 */
	private static Map<String, List<IToken>> extractMapOfOrderSensitiveJavascriptDataStructure(List<IToken> tokens) {
		// The range 1..size-1 excludes the opening and closing bracket, so commas are counted only
		// inside them. Commas nested in parentheses, braces or brackets are ignored.
		List<Integer> endIndices = TokenStreamUtils.getTopLevelCommaIndices(
				tokens,
				1,
				tokens.size() - 1,
				Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACE, ETokenType.LBRACK),
				Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACE, ETokenType.RBRACK));
		// The closing bracket's index acts as the end of the last element.
		endIndices.add(tokens.size() - 1);

		Map<String, List<IToken>> orderSensitiveDataStructure = new HashMap<>();
		int startIndex = 1;

		for (int endIndex : endIndices) {
			// An element ends at a top-level comma or the closing bracket; a default value after '=' is cut off.
			int nextStart = endIndex + 1;
			for (int i = startIndex; i < endIndex; i++) {
				if (tokens.get(i).getType() == ETokenType.EQ) {
					endIndex = i;
					break;
				}
			}
			// Keys are consecutive positions, "0", "1", and so on. They are taken from the current
			// map size, which works because every element adds exactly one key.
			orderSensitiveDataStructure.put(String.valueOf(orderSensitiveDataStructure.size()),
					tokens.subList(startIndex, endIndex));
			startIndex = nextStart;
		}

		return orderSensitiveDataStructure;
	}

	/**
	 * Maps a JavaScript object literal to its constituent values in a map.
	 * Values are represented using a list of {@link IToken} instances, and every list is paired with its respective
	 * name, derived from its associated field name in the object literal.
	 */
	private static Map<String, List<IToken>> extractMapOfOrderInsensitiveJavascriptDataStructureFromLeftHandSide(
			List<IToken> leftHandSide) {
		List<String> names = extractMatchedObjectsFromTokens(leftHandSide,
				JAVASCRIPT_ORDER_INSENSITIVE_LEFT_HAND_SIDE_NAME_PATTERN,
				NAME_GROUP_INDEX)
				.stream().map(TokenStreamTextUtils::concatTokenTexts)
				.collect(Collectors.toList());
		// The name and variable patterns are run separately and paired by position. If their match
		// counts differ, the pairing would be unreliable, so the whole left side is dropped.
		List<List<IToken>> variables = extractMatchedObjectsFromTokens(leftHandSide,
				JAVASCRIPT_ORDER_INSENSITIVE_LEFT_HAND_SIDE_VARIABLE_PATTERN,
				VARIABLE_GROUP_INDEX);
		if (names.size() != variables.size()) {
			return Collections.emptyMap();
		} else {
			return CollectionUtils.zipAsMap(names, variables);
		}
	}

	// Maps each "name: identifier" entry of an object literal to its value identifier. A later
	// entry with the same name replaces an earlier one.
	private static Map<String, List<IToken>> extractMapOfOrderInsensitiveJavascriptDataStructureFromRightHandSide(
			List<IToken> rightHandSide) {
		Map<String, List<IToken>> orderInsensitiveDataStructure = new HashMap<>();

		List<TokenPatternMatch> matches = JAVASCRIPT_ORDER_INSENSITIVE_RIGHT_HAND_SIDE_PATTERN.findAll(rightHandSide);
		for (TokenPatternMatch match : matches) {
			orderInsensitiveDataStructure.put(
					TokenStreamTextUtils.concatTokenTexts(match.groupTokens(NAME_GROUP_INDEX)),
					match.groupTokens(VARIABLE_GROUP_INDEX));
		}

		return orderInsensitiveDataStructure;
	}

	/**
	 * Checks if a dataStructure is order-sensitive or not, e.g. an array. Only JavaScript is supported; there, it
	 * returns true if an opening square bracket comes before any opening brace.
	 */
	private boolean isOrderSensitive(List<IToken> tokens) {
		if (context.getLanguage() != ELanguage.JAVASCRIPT) {
			return false;
		}

		return isOrderSensitiveForJavascript(tokens);
	}

	// Only the first '[' or '{' decides the result. A side with neither is treated as
	// order-insensitive.
	private static boolean isOrderSensitiveForJavascript(List<IToken> tokens) {
		for (IToken token : tokens) {
			ETokenType currentType = token.getType();
			if (currentType == ETokenType.LBRACK) {
				return true;
			}
			if (currentType == ETokenType.LBRACE) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Matches the given TokenPattern tokens from a list of tokens and only returns the token pattern matched using a
	 * specific groupIndex.
	 */
	private static List<List<IToken>> extractMatchedObjectsFromTokens(List<IToken> tokens, TokenPattern pattern,
			int groupIndex) {
		List<TokenPatternMatch> patternMatches = pattern.findAll(tokens);
		List<List<IToken>> objects = new ArrayList<>();
		for (TokenPatternMatch match : patternMatches) {
			List<IToken> matchedToken = match.groupTokens(groupIndex);
			objects.add(matchedToken);
		}
		return objects;
	}

	/**
	 * Returns list of tokens before '='
	 */
	private List<IToken> getLeftHandSideTokens(List<IToken> tokens, int equalSignTokenIndex) {
		// This path is for languages other than JavaScript. It walks backwards from '=' and
		// alternates between expecting an identifier-like token and a member-access token. For
		// "a.b.c = c", it keeps "a.b.c". For "foo(x).y = y", it stops at ')' and keeps "x).y"...
		// no, it keeps ".y"? Actually index walk: y is an identifier, '.' is member access, ')'
		// ends the walk, so it keeps "y".
		List<IToken> leftHandSide = tokens.subList(0, equalSignTokenIndex);
		if (context.getLanguage() == ELanguage.JAVASCRIPT) {
			return extractValidLeftHandSideForJavascript(leftHandSide);
		}
		int startIndex = 0;
		boolean isIdentifierExpected = true;
		// If the loop never breaks, startIndex stays 0 and the whole prefix becomes the left-hand
		// side.
		for (int i = leftHandSide.size() - 1; i >= 0; i--) {
			ETokenType currentTokenType = leftHandSide.get(i).getType();
			boolean isReachedStartOfExpression;
			if (isIdentifierExpected) {
				isReachedStartOfExpression = !isReferenceTokenType(currentTokenType);
			} else {
				isReachedStartOfExpression = !MEMBER_ACCESS_TOKEN_TYPES.contains(currentTokenType);
			}

			if (isReachedStartOfExpression) {
				startIndex = i + 1;
				break;
			}
			isIdentifierExpected = !isIdentifierExpected;
		}
		// The slice is taken from tokens rather than leftHandSide. The two share index 0, so
		// startIndex is valid for both.
		return tokens.subList(startIndex, equalSignTokenIndex);
	}

	private static List<IToken> extractValidLeftHandSideForJavascript(List<IToken> uncheckedLeftHandSide) {
		// Everything up to and including an unmatched '(' before the '=' is dropped. For "f(x =
		// x)", the left side starts after '('. If no opening token is found, the result is assumed
		// to be -1, which gives a start of 0.
		int startIndex = TokenStreamUtils.findMatchingOpeningToken(uncheckedLeftHandSide,
				uncheckedLeftHandSide.size() - 1, ETokenType.LPAREN, ETokenType.RPAREN) + 1;
		int endIndex = uncheckedLeftHandSide.size();

		// A leading 'let', 'var' or 'const' is part of the declaration, not of the assigned
		// target.
		if (uncheckedLeftHandSide.size() > startIndex
				&& TYPESCRIPT_VARIABLE_DEFINE_TOKEN_TYPES.contains(uncheckedLeftHandSide.get(startIndex).getType())) {
			startIndex++;
		}

		// This assumes the left side is not empty. An '=' at index 0 is never searched, so at
		// least one token precedes it.
		ETokenType lastTokenType = uncheckedLeftHandSide.get(endIndex - 1).getType();
		if (lastTokenType != ETokenType.RBRACE && lastTokenType != ETokenType.RBRACK) {
			// Objects and arrays are taken as a whole; otherwise, find the start of the last expression.
			boolean isColonExpected = false;
			boolean isNewStartExpected = true;
			for (int i = startIndex; i < uncheckedLeftHandSide.size(); i++) {
				ETokenType currentTokenType = uncheckedLeftHandSide.get(i).getType();
				// Once a '{' has been seen, later colons belong to object entries and no longer
				// end the left side.
				isColonExpected = isColonExpected || currentTokenType == ETokenType.LBRACE;

				// A colon outside of braces ends the left-hand side.
				if (currentTokenType == ETokenType.COLON && !isColonExpected) {
					endIndex = i;
					break;
				} else if (isNewStartExpected) {
					// Skips to the beginning of the next expression.
					startIndex = i;
				}
				// The next token starts a new candidate expression after ':', '[', '{' or ','. The
				// last such start before '=' wins.
				isNewStartExpected = currentTokenType == ETokenType.COLON
						|| JAVASCRIPT_LEFT_HAND_SIDE_START_TOKEN_TYPES.contains(currentTokenType);
			}
		}
		return uncheckedLeftHandSide.subList(startIndex, endIndex);
	}

	// Self-reference tokens such as 'this' or 'self' count as identifiers. This lets "this.x =
	// this.x" be walked in full.
	private boolean isReferenceTokenType(ETokenType currentTokenType) {
		return currentTokenType == ETokenType.IDENTIFIER
				|| SELF_REFERENCE_TOKEN_TYPES_BY_LANGUAGE
						.getOrDefault(context.getLanguage(), Collections.emptySet())
						.contains(currentTokenType);
	}

	/**
	 * Returns list of tokens after '='.
	 */
	private List<IToken> getRightHandSideTokens(List<IToken> tokens, int equalsSignTokenIndex) {
		List<IToken> rightHandSide = tokens.subList(equalsSignTokenIndex + 1, tokens.size());
		if (context.getLanguage() == ELanguage.JAVASCRIPT) {
			return extractValidRightHandSideForJavascript(rightHandSide);
		}
		if (context.getLanguage() == ELanguage.SWIFT) {
			return extractValidRightHandSideForSwift(rightHandSide);
		}

		// For Python, commas and '}' do not end the right side. So "a = a, b" yields "a, b", which
		// differs from "a" in length and is not reported.
		int endIndex = TokenStreamUtils.firstTokenMatching(rightHandSide, endOfAnalyzeToken(context.getLanguage()));
		if (endIndex == -1) {
			endIndex = rightHandSide.size();
		}

		return rightHandSide.subList(0, endIndex);
	}

	/**
	 * Returns the leftmost part of the right hand side expression.
	 */
	private static List<IToken> extractValidRightHandSideForJavascript(List<IToken> uncheckedRightHandSide) {
		// endIndex defaults to the last token, excluding it. Typically this is the statement
		// terminator.
		int endIndex = uncheckedRightHandSide.size() - 1;
		if (endIndex < 0) {
			return uncheckedRightHandSide;
		}

		// The closing match is searched from index 0, so only a right side that starts with a
		// parenthesised group gets a bound here.
		int validSize = TokenStreamUtils.findMatchingClosingToken(uncheckedRightHandSide, 0, ETokenType.LPAREN,
				ETokenType.RPAREN);
		if (validSize == -1) {
			validSize = endIndex;
		}

		for (int i = 0; i < validSize; i++) {
			ETokenType currentType = uncheckedRightHandSide.get(i).getType();
			// A bracket or brace before any terminator means the right side is a data structure.
			// It is kept up to validSize so that entry pairing can see all of it.
			if (currentType == ETokenType.LBRACK || currentType == ETokenType.LBRACE) {
				// The rhs is an object or an array, so it spans up to validSize.
				endIndex = validSize;
				break;
			}

			// Terminators are only checked before validSize. A terminator at or beyond that point
			// leaves the default end.
			if (JAVASCRIPT_RIGHT_HAND_SIDE_END_TOKEN_TYPES.contains(currentType)) {
				endIndex = i;
				break;
			}
		}
		return uncheckedRightHandSide.subList(0, endIndex);
	}

	private static List<IToken> extractValidRightHandSideForSwift(List<IToken> rightHandSide) {
		// A terminator followed by a token that continues a simple Swift statement does not end
		// the right side. Line breaks inside the kept range are then removed so they cannot break
		// the token-by-token comparison.
		int endIndex = TokenStreamUtils
				.firstTokenOfTypeNotFollowedBy(rightHandSide,
						0, rightHandSide.size(),
						DEFAULT_END_OF_ANALYZE_TOKEN_TYPES, SwiftShallowParser.CONTINUES_SIMPLE_STATEMENTS);
		if (endIndex == -1) {
			endIndex = rightHandSide.size();
		}
		return rightHandSide.subList(0, endIndex)
				.stream()
				.filter(token -> token.getType() != ETokenType.EOL)
				.collect(Collectors.toList());
	}

	/**
	 * Analyzes the statement identified by tokens before and after '=' try to identify self assignment.
	 *
	 * @param equalSignTokenIndex index of '=' in the given tokens
	 */
	private void analyzeAssignment(List<IToken> leftHandSide, List<IToken> rightHandSide, List<IToken> tokens,
			int equalSignTokenIndex) {
		// The comparison is a prefix match on token text. The right side may be longer, and the
		// tail is judged next.
		if (!areLeftAndRightTokensSame(leftHandSide, rightHandSide)) { return; }

		// Anything other than '++' (or '!!' in Kotlin) after the repeated tokens makes it a different expression.
		if (ignoreAssignmentWithRightHandSide(rightHandSide.subList(leftHandSide.size(), rightHandSide.size()))) {
			return;
		}

		if (hasExcludedCases(tokens, equalSignTokenIndex)) {
			return;
		}

		String variableName = TokenStreamTextUtils.concatTokenTexts(leftHandSide);
		// The location spans the left-hand tokens, which are non-empty here because the prefix
		// comparison rejects an empty left side.
		buildFinding("`" + variableName + "` is assigned to itself",
				buildLocation().betweenTokens(leftHandSide.getFirst(), leftHandSide.getLast()))
						.createAndStore();
	}

	/**
	 * Checks for specific cases that should not be reported as violations.
	 */
	private boolean hasExcludedCases(List<IToken> tokens, int equalSignTokenIndex) {
		// These exclusions use the full statement tokens, not the two sides, because they depend
		// on surrounding context such as enclosing parentheses, braces or a leading 'if'.
		return isOptionalArgumentAssignmentInsideFunctionCall(tokens, equalSignTokenIndex) ||
				hasNullCheckInSwift(tokens) ||
				isCSharpObjectInitializer(tokens, equalSignTokenIndex);
	}

	private boolean hasNullCheckInSwift(List<IToken> tokens) {
		if (context.getLanguage() != ELanguage.SWIFT) {
			return false;
		}

		// Swift iterative null check.
		if (SWIFT_NULL_CHECK_TOKEN_TYPES.contains(tokens.getFirst().getType()) ||
				TokenStreamUtils.startsWith(tokens, ETokenType.ELSE, ETokenType.IF)) {
			for (IToken token : tokens) {
				if (SWIFT_VARIABLE_DEFINE_TOKEN_TYPES.contains(token.getType())) {
					// After 'let' or 'var' we know a variable is defined.
					return true;
				}

				if (token.getType() == ETokenType.LBRACE) {
					// When no 'let'/'var' was found, and we enter 'if {'
					// there is no null check.
					return false;
				}
			}
		}

		return false;
	}

	// Tokens are compared by text, not by type, so "x" and "x" match regardless of token kind.
	private static boolean areLeftAndRightTokensSame(List<IToken> leftHandSide, List<IToken> rightHandSide) {
		if (leftHandSide.isEmpty() || rightHandSide.size() < leftHandSide.size()) {
			return false;
		}

		for (int i = 0; i < leftHandSide.size(); i++) {
			IToken leftToken = leftHandSide.get(i);
			IToken rightToken = rightHandSide.get(i);
			if (!leftToken.getText().equals(rightToken.getText())) {
				return false;
			}
		}
		return true;
	}

	private boolean ignoreAssignmentWithRightHandSide(List<IToken> remainingTokens) {
		// The tail must consist only of '++' tokens, or also '!!' in Kotlin. For example, "x =
		// x++" is reported and "x = x + 1" is not.
		return !remainingTokens.stream()
				.map(IToken::getType)
				.allMatch(type -> type == ETokenType.PLUSPLUS ||
						(context.getLanguage() == ELanguage.KOTLIN && type == ETokenType.DOUBLE_EXCLAMATION));
	}

	/**
	 * Optional argument may be assignment to itself in Python or Kotlin when this is used inside function call.
	 */
	private boolean isOptionalArgumentAssignmentInsideFunctionCall(List<IToken> tokens, int equalSignTokenIndex) {
		if (context.getLanguage() != ELanguage.PYTHON && context.getLanguage() != ELanguage.KOTLIN) { return false; }
		// The guard needs at least two tokens on each side of '='. For "f(a = a)", '(' is at index
		// 1, and the opening search starts at '=' - 2, which is the argument name itself.
		int beforeEqualSignIndex = equalSignTokenIndex - 2;
		int afterEqualSignIndex = equalSignTokenIndex + 2;
		if (beforeEqualSignIndex <= 0 || tokens.size() <= afterEqualSignIndex) { return false; }
		// find enclosing parentheses
		int leftParenthesisIndex = TokenStreamUtils.findMatchingOpeningToken(tokens, beforeEqualSignIndex,
				ETokenType.LPAREN, ETokenType.RPAREN);
		int rightParenthesisIndex = TokenStreamUtils.findMatchingClosingToken(tokens, equalSignTokenIndex,
				ETokenType.LPAREN, ETokenType.RPAREN);
		if (leftParenthesisIndex == -1 || rightParenthesisIndex == -1) { return false; }

		// check left and right parenthesis found before and after '='
		return leftParenthesisIndex < equalSignTokenIndex && equalSignTokenIndex < rightParenthesisIndex;
	}

	private boolean isCSharpObjectInitializer(List<IToken> tokens, int equalSignTokenIndex) {
		if (context.getLanguage() != ELanguage.CS) {
			return false;
		}

		// Only the first "new ... {" in the statement is considered. An assignment in a later
		// initializer is not excluded.
		TokenPatternMatch match = CSHARP_OBJECT_INITIALIZER_TEMPLATE.findFirstMatch(tokens);
		if (isNullOrEmptyMatch(match, OBJECT_INITIALIZER_OPENING_BRACKET_INDEX)) {
			return false;
		}
		// find the matching closing bracket for the object initializer record
		int openingLeftBracketIndex = findTokenIndex(match, tokens, OBJECT_INITIALIZER_OPENING_BRACKET_INDEX);
		// The search starts one past the '{'. This relies on findMatchingClosingToken counting
		// from inside the brace rather than on the brace itself.
		int closingRightBracketIndex = TokenStreamUtils.findMatchingClosingToken(tokens, openingLeftBracketIndex + 1,
				ETokenType.LBRACE, ETokenType.RBRACE);

		// An assignment inside an object initializer sets a member of the new object,
		// e.g. "new Person() { Age = Age }", so it is excluded.
		return openingLeftBracketIndex < equalSignTokenIndex && equalSignTokenIndex < closingRightBracketIndex;
	}

	/**
	 * Finds the index of a token using a match of a {@link TokenPattern} and returns the index in tokens.
	 */
	private static int findTokenIndex(TokenPatternMatch match, List<IToken> tokens, int groupIndex) {
		// The match gives the token, not its position, so the index is recovered by comparing
		// source offsets. If the token is not found, -1 is returned.
		int tokenOffset = match.groupTokens(groupIndex).getFirst().getOffset();
		Optional<IToken> matchedToken = tokens.stream().filter(token -> token.getOffset() == tokenOffset).findFirst();
		return matchedToken.map(tokens::indexOf).orElse(-1);
	}

	/**
	 * Checks whether the given match is null or empty, i.e. without matched groups.
	 *
	 * @param match Matched {@link TokenPatternMatch} result.
	 * @return true if empty, else false.
	 */
	private static boolean isNullOrEmptyMatch(TokenPatternMatch match, int groupIndex) {
		// The cast assumes the first element of the group is a MatchGroupElement. A group with no
		// tokens counts as empty.
		return (match == null || !match.hasGroup(groupIndex)
				|| match.getMatchGroup(groupIndex).isEmpty()
				|| ((MatchGroupElement) match.getMatchGroup(groupIndex).getFirst()).getTokens().isEmpty());
	}

	private static ITokenMatcher endOfAnalyzeToken(ELanguage language) {
		if (language == ELanguage.PYTHON) {
			return PYTHON_END_OF_ANALYZE_TOKEN_TYPES;
		}
		return DEFAULT_END_OF_ANALYZE_TOKEN_TYPES;
	}
}
