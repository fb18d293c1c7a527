/*
 * Flags literals used as operands in IF conditions and CASE-WHEN statements by overriding hooks of
 * AbapConditionalStatementsCheckBase. initialize normalizes both configurable allow lists once, so
 * lookups can compare normalized token text. checkCondition splits a condition at AND, OR and
 * EQUIV, excluding an AND that directly follows a BETWEEN operand. It returns true if any part
 * contains a literal and contains neither an allowed literal nor an allowed variable, unless the
 * part is a +offset(length) substring access. A CASE whose operand mentions an allowed variable is
 * skipped as a whole.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Checks for usage of magic number operands in IF- and CASE-WHEN statements.<br>
 * A magic number is a string, character, integer or floating point literal that is not an allowed literal, used in a
 * logical expression that contains no allowed variable.
 */
@Check(id = "cqse-abap-magic-number-usage-check", languages = { ELanguage.ABAP }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class MagicNumberUsageCheck extends AbapConditionalStatementsCheckBase {

	// These four token types count as literals, both for detecting magic numbers and for deciding
	// which allow list a token is looked up in.
	private static final ITokenMatcher LITERAL_TOKENS = ITokenMatcher.anyOfType(ETokenType.STRING_LITERAL,
			ETokenType.CHARACTER_LITERAL, ETokenType.INTEGER_LITERAL, ETokenType.FLOATING_POINT_LITERAL);

	private static final ITokenMatcher LOGICAL_LINK_OPERATORS = ITokenMatcher.anyOfType(ETokenType.AND, ETokenType.OR,
			ETokenType.EQUIV);
	
	// Group 1 captures an opening ', ` or |, and the backreference \1 requires the same character
	// at the end. Group 2 is the inner text. Examples: '5' becomes 5, `ab` becomes ab, and 'a|
	// does not match.
	private static final Pattern STRIP_QUOTE_PATTERN = Pattern.compile("^([\'`|])(.*)\\1$");
	
	// Matches offset and length access such as lv_text+2(3), where the offset token's text begins
	// with "+".
	private static final ETokenType[] SUBSTRING_ACCESS_TOKEN_SEQUENCE = new ETokenType[] {
			ETokenType.INTEGER_LITERAL,
			ETokenType.LPAREN,
			ETokenType.INTEGER_LITERAL,
			ETokenType.RPAREN
	};
	
	private static final String SUBSTRING_ACCESS_STARTING_CHARACTER = "+";

	// The defaults are 0 and 1. After normalization, both 1 and '1' in source match the entry 1.
	@CheckOption(name = "Allowed literals", description = "Comma seperated list of literal values that are allowed as magic numbers.")
	private Set<String> allowedLiterals = CollectionUtils.asHashSet( "0", "1");
	
	@CheckOption(name = "Allowed variables", description = "Comma seperated list of variable names that are allowed to be compared to magic numbers.")
	private Set<String> allowedVariables = CollectionUtils.asHashSet(
			"sy-subrc",
			"sy-tabix",
			"sy-dbcnt",
			"sy-ucomm");
	
	/** {@inheritDoc} */
	@Override
	public void initialize() {
		// Must run before any check method, since every lookup normalizes token text in the same
		// way before calling contains.
		normalizeAllowList(allowedLiterals, MagicNumberUsageCheck::normalizeLiteral);
		normalizeAllowList(allowedVariables, LanguageFeatureParser.ABAP::normalizeVariable);
	}
	
	// Rewrites the set in place. It iterates over a copy because changing a HashSet while
	// iterating it would throw ConcurrentModificationException.
	private static void normalizeAllowList(Set<String> allowList, Function<String, String> normalizer) {
		Set<String> allowListCopy = new HashSet<>(allowList);
		for (String ignoredOperand : allowListCopy) {
			allowList.remove(ignoredOperand);
			allowList.add(normalizer.apply(ignoredOperand));
		}
	}

	// Returns the text between matching outer quotes, or the input unchanged when it is not quoted
	// that way.
	@VisibleForTesting
	static String normalizeLiteral(String literal) {
		Matcher matcher = STRIP_QUOTE_PATTERN.matcher(literal);
		return matcher.matches() ? matcher.group(2) : literal;
	}

	@Override
	protected void checkCaseWhenStatements(ShallowEntity caseEntity) {
		// Takes the CASE statement's tokens from index 1 up to the DOT, which are the operand
		// after CASE. For example, CASE sy-subrc. matches an allowed variable and the whole CASE
		// is skipped.
		List<IToken> caseOperandTokens = TokenStreamUtils.tokensFromTo(caseEntity.ownStartTokens(), 1,
				ETokenType.DOT);
		if (caseOperandTokens.stream().anyMatch(
				token -> allowedVariables.contains(LanguageFeatureParser.ABAP.normalizeVariable(token.getText())))) {
			return;
		}
		super.checkCaseWhenStatements(caseEntity);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean checkCondition(List<IToken> conditionTokens) {
		// 1. split logical expressions in token array
		// 2. check logical expressions for magic number usage
		List<List<IToken>> logicalExpressions = getLogicalExpressions(conditionTokens);
		// A single qualifying part is enough to report the whole condition.
		return logicalExpressions.stream().anyMatch(this::checkMagicNumbers);
	}

	private static List<List<IToken>> getLogicalExpressions(List<IToken> conditionTokens) {
		List<List<IToken>> logicalExpressions = new ArrayList<>();
		// Example: a = 5 AND b = 1 has its operator at index 3. In x BETWEEN 1 AND 5 the AND sits
		// two places after BETWEEN, so it is dropped and the range stays one expression.
		List<Integer> conditionalOperators = TokenStreamUtils.findAll(conditionTokens, LOGICAL_LINK_OPERATORS);
		
		
		// remove conditional operators that are part of a BETWEEN expression
		conditionalOperators.removeIf(operand -> operand - 2 >= 0 && conditionTokens.get(operand - 2).getType() == ETokenType.BETWEEN);
		
		// check for logical links
		if (conditionalOperators.isEmpty()) {
			// With no linking operator, the whole condition is checked as one expression.
			logicalExpressions.add(conditionTokens);
		} else {
			// split token stream by logical operators
			logicalExpressions.add(conditionTokens.subList(0, conditionalOperators.getFirst()));
			// Every part after the first begins with its operator token. For a = 5 AND b = 1 the
			// parts are [a, =, 5] and [AND, b, =, 1]; the second holds the allowed 1, while the
			// first reports 5.
			for (int i = 1; i < conditionalOperators.size(); i++) {
				logicalExpressions.add(conditionTokens.subList(conditionalOperators.get(i-1), conditionalOperators.get(i)));
			}
			logicalExpressions.add(conditionTokens.subList(conditionalOperators.getLast(), conditionTokens.size()));
		}
		return logicalExpressions;
	}

	// One allowed operand anywhere in the part clears it, even if other literals are present. For
	// example, sy-subrc = 4 returns false.
	private boolean checkMagicNumbers(List<IToken> expressionTokens) {
	    if (isSubstringAccess(expressionTokens)) {
	        return false;
	    }

	    boolean containsMagicNumber = false;
	    for (IToken token : expressionTokens) {
	        if (isIgnoredOperand(token)) {
	            return false;
	        }
	        if (LITERAL_TOKENS.matches(token)) {
	            containsMagicNumber = true;
	        }
	    }
	    return containsMagicNumber;
	}


	// Literals are normalized and looked up in allowedLiterals. Every other token, including
	// keywords and operators, is normalized as a variable and looked up in allowedVariables. It is
	// looked up both as written and with only the part that getLastPart returns for separator "-".
	private boolean isIgnoredOperand(IToken token) {
		if (LITERAL_TOKENS.matches(token)) {
			return allowedLiterals.contains(normalizeLiteral(token.getText()));
		} else {
			return allowedVariables
					.contains(LanguageFeatureParser.ABAP.normalizeVariable(token.getText()))
					|| allowedVariables
							.contains(
									LanguageFeatureParser.ABAP
											.normalizeVariable(StringUtils.getLastPart(token.getText(), "-")));
		}
	}

	// Only the first INTEGER_LITERAL ( INTEGER_LITERAL ) sequence is examined. It counts as a
	// substring access when that first token's text starts with "+".
	private static boolean isSubstringAccess(List<IToken> expressionTokens) {
		int substringAccessOffsetIndex = TokenStreamUtils.firstTokenOfTypeSequence(
				expressionTokens, 
				0, 
				SUBSTRING_ACCESS_TOKEN_SEQUENCE);
		if (substringAccessOffsetIndex != -1) {
			return expressionTokens.get(substringAccessOffsetIndex).getText().startsWith(SUBSTRING_ACCESS_STARTING_CHARACTER);
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	void buildFinding(List<IToken> tokens) {
		// The finding covers exactly the tokens passed in by the caller.
		buildFinding("Replace magic numbers with named constants", buildLocation().forTokens(tokens)).createAndStore();
	}

}
