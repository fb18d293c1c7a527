package eu.galriro.check.python;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/** Checks for missing f-String prefixes */
@Check(id = "cqse-missing-f-string-prefix", languages = ELanguage.PYTHON, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class MissingFStringPrefixCheck extends CheckImplementationBase {

	private static final String FINDING_MESSAGE = "Missing f-String prefix";

	private static final char OPENING_BRACE = '{';
	private static final char CLOSING_BRACE = '}';
	private static final int NO_OPENING_BRACE = -1;

	private static final int STRING_LITERAL_GROUP_INDEX = 0;
	private static final Set<String> F_STRING_PREFIXES = Set.of("f", "rf");
	private static final String STRING_FORMAT_IDENTIFIER_NAME = "format";
	/**
	 * The pattern to NOT consider when extracting string literals (from string
	 * literals) to avoid false positives.
	 */
	private static final TokenPattern STRING_FORMAT_PATTERN = new TokenPattern()
			.sequence(ETokenType.STRING_LITERAL).group(STRING_LITERAL_GROUP_INDEX)
			.repeated(new TokenPattern().alternative(ETokenType.STRING_LITERAL, ETokenType.PLUS, ETokenType.RPAREN))
			.sequence(ETokenType.DOT).regex(STRING_FORMAT_IDENTIFIER_NAME);
	private static final String SELF_REFERENCE_WORD = "self";
	private static final int SELF_REFERENCE_GROUP_INDEX = 1;
	private static final TokenPattern SELF_REFERENCE_CALL_PATTERN = new TokenPattern().regex(SELF_REFERENCE_WORD)
			.group(SELF_REFERENCE_GROUP_INDEX).repeatedAtLeastOnce(
					new TokenPattern().sequence(ETokenType.DOT, ETokenType.IDENTIFIER).skipNested(ETokenType.LPAREN,
							ETokenType.RPAREN, true))
			.group(SELF_REFERENCE_GROUP_INDEX);

	/**
	 * Stores mappings from {@link ShallowEntity} to names that are declared in that
	 * entity
	 */
	private final SetMap<ShallowEntity, String> declaredIdentifierNamesByEntity = new SetMap<>();
	private Set<String> declaredIdentifiersInCurrentScope;

	@Override
	public void execute() throws CheckException {
		// Cleared at the start because the map is a field and would otherwise carry names from an
		// earlier run into this one.
		declaredIdentifierNamesByEntity.clear();
		// The first pass records every declared name before any string is examined, so a string
		// can use a name declared later in the file.
		for (ShallowEntity entity : select("//TYPE | //METHOD | //ATTRIBUTE | //STATEMENT")) {
			declaredIdentifierNamesByEntity.addAll(entity, variableNamesForEntityScope(entity));
			// Method names and statement-level assignments are visible in the enclosing scope, so
			// they are registered on the parent entity as well.
			declaredIdentifierNamesByEntity.addAll(entity.getParent(), variableNamesForParentScope(entity));
		}

		// Only statements and attributes are scanned; type and method headers are not checked.
		for (ShallowEntity entity : select("//STATEMENT | //ATTRIBUTE")) {
			processEntity(entity);
		}
	}

	private static Set<String> variableNamesForEntityScope(@NonNull ShallowEntity entity) {
		switch (entity.getType()) {
		case TYPE -> {
			String className = entity.getName();
			return Set.of(className);
		}
		case METHOD -> {
			return declaredVariableNamesForEntity(entity);
		}
		default -> {
			return CollectionUtils.emptySet();
		}
		}
	}

	private static Set<String> declaredVariableNamesForEntity(@NonNull ShallowEntity entity) {
		List<IToken> tokens = LanguageFeatureParser.PYTHON.getDeclaredVariableNames(entity);
		return tokens.stream().map(IToken::getText).collect(Collectors.toSet());
	}

	private static Set<String> variableNamesForParentScope(@NonNull ShallowEntity entity) {
		switch (entity.getType()) {
		case TYPE -> {
			return CollectionUtils.emptySet();
		}
		// A method with a null name falls through to the default branch and contributes its
		// declared variables instead.
		case METHOD -> {
			String methodName = entity.getName();
			if (methodName != null) {
				return Set.of(methodName);
			}
		}
		default -> {
			// default case ignored
		}
		}

		return declaredVariableNamesForEntity(entity);
	}

	private void processEntity(@NonNull ShallowEntity entity) {
		// The scope set is rebuilt for each entity before its tokens are scanned, because
		// isValidFStringExpression reads this field.
		declaredIdentifiersInCurrentScope = getDeclaredIdentifiersInScopeOfEntity(entity);
		processTokens(entity.ownStartTokens());
		// End tokens are scanned only for entities with children, where they belong to the same
		// construct's closing part.
		if (entity.hasChildren()) {
			processTokens(entity.ownEndTokens());
		}
	}

	/**
	 * Returns all identifiers that are known to be declared in the scope of the
	 * given {@link ShallowEntity}.
	 */
	private Set<String> getDeclaredIdentifiersInScopeOfEntity(@NonNull ShallowEntity scopeEntity) {
		Set<String> identifiers = new HashSet<>();

		ShallowEntity entity = scopeEntity;
		// Names from every enclosing entity up to the root are merged, so an outer scope's names
		// count as visible here.
		while (entity != null) {
			Set<String> identifiersFromEntity = declaredIdentifierNamesByEntity.getCollection(entity);
			if (identifiersFromEntity != null) {
				identifiers.addAll(identifiersFromEntity);
			}
			entity = entity.getParent();
		}

		return identifiers;
	}

	/**
	 * Analyzes the given tokens for possible f-String portions, not marked with the
	 * {@link MissingFStringPrefixCheck#F_STRING_PREFIXES}.
	 */
	private void processTokens(@NonNull List<IToken> tokens) {
		// The prefix test lowercases the text, so "F" and "RF" count as well. "fr" is not in the
		// set and is treated as lacking a prefix.
		List<IToken> stringLiterals = tokens.stream()
				.filter(token -> token.getType() == ETokenType.STRING_LITERAL
						&& F_STRING_PREFIXES.stream().noneMatch(prefix -> token.getText().toLowerCase().startsWith(prefix)))
				.collect(Collectors.toList());
		List<IToken> stringFormats = stringLiteralsFromPatternMatch(STRING_FORMAT_PATTERN, tokens);
		// Literals that are later formatted with .format are removed, because braces there are
		// filled at run time without an f prefix.
		stringLiterals.removeAll(stringFormats);

		for (IToken stringLiteral : stringLiterals) {
			analyseStringToken(stringLiteral);
		}
	}

	/**
	 * Extracts all string literals defined in the capture group
	 * {@link MissingFStringPrefixCheck#STRING_LITERAL_GROUP_INDEX} of the pattern in the given tokens
	 */
	private static List<IToken> stringLiteralsFromPatternMatch(@NonNull TokenPattern tokenPattern,
			@NonNull List<IToken> tokens) {
		List<IToken> result = new ArrayList<>();
		for (TokenPatternMatch match : tokenPattern.findAll(tokens)) {
			result.addAll(match.groupTokens(STRING_LITERAL_GROUP_INDEX));
		}
		return result;
	}

	/**
	 * Analyzes the given string token for possible missing f-String prefixes. If one is found, a finding is raised on the beginning of the string
	 */
	private void analyseStringToken(@NonNull IToken token) {
		if (isPotentiallyFString(token)) {
			buildFinding(FINDING_MESSAGE, buildLocation().forToken(token)).createAndStore();
		}
	}

	/**
	 * Checks whether the given {@link IToken} may be an expression for an usage of an f-String. Therefore, the "word" in curly braces { ... } are considered. Words are
	 * variables and function calls
	 */
	private boolean isPotentiallyFString(@NonNull IToken token) {
		List<String> expressions = extractFStringExpressions(token.getText());
		// A string without any complete brace pair is never reported.
		if (expressions.isEmpty()) {
			return false;
		}

		// Every brace expression must resolve to known names. One unknown name clears the whole
		// string, which keeps false positives down.
		return expressions.stream().allMatch(this::isValidFStringExpression);
	}

	/**
	 * Extracts all parts that are enclosed in a pair of {@value MissingFStringPrefixCheck#OPENING_BRACE} and
	 * {@value MissingFStringPrefixCheck#CLOSING_BRACE}
	 */
	private static List<String> extractFStringExpressions(@NonNull String stringContent) {
		List<String> expressions = new ArrayList<>();

		int openingBraceIndex = NO_OPENING_BRACE;
		for (int i = 0; i < stringContent.length(); i++) {
			char currentChar = stringContent.charAt(i);

			// Each new opening brace moves the start forward, so only the innermost pair is taken.
			// Example: "{a{b}" yields "b", and "{{x}}" yields "x".
			if (currentChar == OPENING_BRACE) {
				openingBraceIndex = i;
			} else if (currentChar == CLOSING_BRACE && openingBraceIndex != NO_OPENING_BRACE) {
				String expression = stringContent.substring(openingBraceIndex + 1, i);
				expressions.add(expression);
				// After a closing brace the start is reset, so a lone closing brace later on adds
				// nothing.
				openingBraceIndex = NO_OPENING_BRACE;
			}
		}

		return expressions;
	}

	/**
	 * Checks each part, collected in {@link MissingFStringPrefixCheck#isPotentiallyFString(IToken)}, whether each identifier: <br>
	 * - is known to be defined in the current/parent scope within the current file<br>
	 * - is a call to a built-in function<br>
	 * - is part of a reference to a self variable (a call to an instance variable)<br>
	 * <br>
	 * If one of these requirements matches for every identifier, this check considers the expression as a potentially valid f-String part.
	 */
	private boolean isValidFStringExpression(@NonNull String expression) {
		List<IToken> tokens = ScannerUtils.getTokens(expression, ELanguage.PYTHON, context.getUniformPath());
		// Identifiers such as variables, function calls, attribute accesses ...
		List<IToken> identifiers = tokens.stream().filter(token -> token.getType().isIdentifier()).toList();
		// An expression with no identifiers, such as "{}" or "{1}", is rejected, so braces around
		// literal content never count.
		if (identifiers.isEmpty()) {
			return false;
		}

		// The expression may contain calls to the self variable of an instance,
		// therefore, this part uses the
		// SELF_REFERENCE_CALL_PATTERN to extract
		// the calls to instance variables
		Set<IToken> instanceVariableCalls = extractInstanceVariableCalls(tokens);

		// Collect all words that are a call to a built in method ...
		Set<IToken> builtInFunctionCalls = extractBuiltInFunctionCalls(tokens);

		for (IToken identifier : identifiers) {
			String name = identifier.getText();
			boolean isDeclaredIdentifier = declaredIdentifiersInCurrentScope.contains(name);
			boolean isBuiltInName = builtInFunctionCalls.contains(identifier);
			boolean isPartOfInstanceVariableCall = instanceVariableCalls.contains(identifier);
			boolean isValid = isDeclaredIdentifier || isBuiltInName || isPartOfInstanceVariableCall;
			if (!isValid) {
				return false;
			}
		}

		return true;
	}

	private static Set<IToken> extractBuiltInFunctionCalls(List<IToken> tokens) {
		Set<IToken> builtInCalls = new HashSet<>();
		// The last token is never tested because a built-in only counts when an opening
		// parenthesis follows. A bare "len" must be declared elsewhere to count.
		for (int i = 0; i < tokens.size() - 1; i++) {
			IToken token = tokens.get(i);
			if (LanguageFeatureParser.PYTHON.isBuiltInName(token.getText())
					&& tokens.get(i + 1).getType() == ETokenType.LPAREN) {
				builtInCalls.add(token);
			}
		}

		return builtInCalls;
	}

	/**
	 * Uses {@link MissingFStringPrefixCheck#SELF_REFERENCE_CALL_PATTERN} to find all calls to an instance variable
	 */
	private static Set<IToken> extractInstanceVariableCalls(List<IToken> tokens) {
		Set<IToken> instanceVariableCallTokens = new HashSet<>();
		// All tokens of the self chain are collected, including "self" and every attribute name,
		// so none of them needs a declaration.
		for (TokenPatternMatch match : SELF_REFERENCE_CALL_PATTERN.findAll(tokens)) {
			List<IToken> groupTokens = match.groupTokens(SELF_REFERENCE_GROUP_INDEX);
			instanceVariableCallTokens.addAll(groupTokens);
		}

		return instanceVariableCallTokens;
	}

}
