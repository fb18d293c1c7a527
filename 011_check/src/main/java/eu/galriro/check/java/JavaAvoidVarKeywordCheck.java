package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;
import eu.galriro.check.framework.util.tokens.TokenStream;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Check that verifies that the {@code var} keyword is not used. As an option,
 * some specific usages (e.g., assigning/initializing with a literal) can be
 * allowed.
 */
@Check(id = "cqse-java-avoid-var-keyword", languages = ELanguage.JAVA)
public class JavaAvoidVarKeywordCheck extends CheckImplementationBase {

	/** {@link CheckOption} flag for allowing literal assignments. */
	@CheckOption(name = "Allow var keyword when a literal value is assigned", description = "Allow the usage of `var` when the right-hand side of an assignment is a literal value.")
	private boolean allowVarWhenALiteralValueIsAssigned = false;

	/** {@link CheckOption} flag for allowing assignments with {@code new}. */
	@CheckOption(name = "Allow var keyword when an object is allocated", description = "Allow the usage of `var` when the right-hand side of an assignment is an object allocation, e.g., `var list = new ArrayList<String>();`.")
	private boolean allowVarWhenAnObjectAllocated = false;

	/** The findings message. */
	private static final String FINDINGS_MESSAGE = "The `var` keyword should not be used";

	/** Token pattern for matching variable assignments. */
	private static final TokenPattern VAR_ASSIGNMENT_LEFT_SIDE_PATTERN = new TokenPattern().sequence(ETokenType.VAR,
			ETokenType.IDENTIFIER, ETokenType.EQ.or(ETokenType.COLON)).group(0);

	/** Token pattern for matching a simple literal */
	private static final TokenPattern SIMPLE_LITERAL_PATTERN = new TokenPattern().optional(ETokenType.MINUS)
			.sequence(ETokenType.ETokenClass.LITERAL);

	/** Token pattern for matching a composite type (typecasts, class literals) */
	private static final TokenPattern COMPOSITE_LITERAL_PATTERN = new TokenPattern().alternative(
			new TokenPattern().sequence(ETokenType.IDENTIFIER, ETokenType.DOT, ETokenType.CLASS_LITERAL),
			new TokenPattern().sequence(ETokenType.LPAREN, ETokenType.BYTE, ETokenType.RPAREN,
					ETokenType.INTEGER_LITERAL),
			new TokenPattern().sequence(ETokenType.LPAREN, ETokenType.SHORT, ETokenType.RPAREN,
					ETokenType.INTEGER_LITERAL));

	/** Token pattern consisting of all allowed literal assignments. */
	private static final TokenPattern LITERAL_PATTERN = new TokenPattern()
			.alternative(SIMPLE_LITERAL_PATTERN, COMPOSITE_LITERAL_PATTERN);

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<IToken> tokens = context.getTokens(getCodeViewOption());

		// Every var token is found, whether or not it starts an assignment.
		List<Integer> varIndices = TokenStreamUtils.findAll(tokens, ETokenType.VAR);
		// With both options off every var is reported directly, and no right-hand side is parsed.
		if (!allowVarWhenALiteralValueIsAssigned && !allowVarWhenAnObjectAllocated) {
			varIndices.forEach(varIndex -> {
				buildFinding(FINDINGS_MESSAGE, buildLocation().forToken(tokens.get(varIndex))).createAndStore();
			});
			return;
		}

		processVarAssignmentsWithFiltering(varIndices, tokens);
	}

	/**
	 * Process all {@code var} assignments with the enabled filters.
	 */
	private void processVarAssignmentsWithFiltering(List<Integer> varIndices, List<IToken> tokens) {
		// Keys are the var tokens; entries whose left side does not match are absent, so such var
		// usages never get a finding on this path.
		Map<IToken, List<IToken>> varAssignments = extractAssignmentRightSides(varIndices, tokens);

		if (allowVarWhenALiteralValueIsAssigned) {
			// The two filters are applied one after the other, so an entry passing either one is
			// dropped.
			varAssignments.entrySet().removeIf(JavaAvoidVarKeywordCheck::isLiteralAssignment);
		}
		if (allowVarWhenAnObjectAllocated) {
			varAssignments.entrySet().removeIf(JavaAvoidVarKeywordCheck::isAllocationAssignment);
		}

		varAssignments.keySet().forEach(varToken -> buildFinding(FINDINGS_MESSAGE, buildLocation().forToken(varToken))
				.createAndStore());
	}

	/**
	 * Extracts all assignment right-hand sides for the given var variable indices.
	 */
	private static Map<IToken, List<IToken>> extractAssignmentRightSides(List<Integer> varIndices,
			List<IToken> tokens) {
		Map<IToken, List<IToken>> varAssignments = new HashMap<>(
				CollectionUtils.computeHashMapCapacity(varIndices.size(), 0.75f));
		TokenStream tokenStream = new TokenStream(tokens, 0);
		for (int varIndex : varIndices) {
			tokenStream.setPosition(varIndex);

			// Matches var, name and then either = or : (the latter as in an enhanced for loop).
			TokenPatternMatch leftSideMatch = VAR_ASSIGNMENT_LEFT_SIDE_PATTERN.matchAtCurrentPosition(tokenStream);
			if (leftSideMatch == null) {
				// varIndex may indicate another usage than an assignment
				continue;
			}

			// Skips the three tokens var, name and = or :, so the right side starts right after
			// them.
			int rightSideStartIndex = varIndex + 3;
			// The right side ends at the first top-level semicolon or closing parenthesis, so the
			// parenthesis of a for header ends it while nested brackets do not.
			int rightSideEndIndex = TokenStreamUtils.findFirstTopLevel(tokens, rightSideStartIndex,
					ETokenType.SEMICOLON.or(ETokenType.RPAREN), TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
					TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES);
			// Without a terminator the entry is left out and, as with unmatched left sides, no
			// finding is raised for it.
			if (rightSideEndIndex == -1) {
				// No assignment, ignore
				continue;
			}

			// The sublist is a view on the token list and must not be used after that list
			// changes.
			List<IToken> rightSideTokens = tokens.subList(rightSideStartIndex, rightSideEndIndex);
			varAssignments.put(tokens.get(varIndex), rightSideTokens);
		}
		return varAssignments;
	}

	/** Checks if the given assignment right-hand side is a literal assignment. */
	private static boolean isLiteralAssignment(Map.Entry<IToken, List<IToken>> entry) {
		List<IToken> rightSideTokens = entry.getValue();
		// The whole right side must be the literal, e.g. -5 or (byte) 1; 5 + 1 does not match.
		TokenPatternMatch tokenPatternMatch = LITERAL_PATTERN.matchFully(rightSideTokens);

		return tokenPatternMatch != null;
	}

	/**
	 * Checks if the given assignment right-hand side is an assignment via
	 * {@code new}.
	 */
	private static boolean isAllocationAssignment(Map.Entry<IToken, List<IToken>> entry) {
		List<IToken> rightSideTokens = entry.getValue();
		// Only right sides that begin with new can count as allocations.
		if (!TokenStreamUtils.startsWith(rightSideTokens, ETokenType.NEW)) {
			return false;
		}

		// Check if the assignment has a function call on the right side (method, static
		// member function, ...) after the allocation.
		int dotIndex = TokenStreamUtils.findFirstTopLevel(rightSideTokens, 0, ETokenType.DOT,
				TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES, TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES);

		// Dots inside the constructor arguments are nested and do not block the allocation.
		return dotIndex == -1;
	}

}
