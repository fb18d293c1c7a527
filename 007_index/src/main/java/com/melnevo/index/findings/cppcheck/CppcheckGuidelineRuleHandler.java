package com.melnevo.index.findings.cppcheck;

import eu.galriro.check.framework.core.ruleset.RulesetInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles the parsing of cppcheck check ids to map cppcheck checks to individual rules of the MISRA, CERT or AUTOSAR
 * standards.
 */
public class CppcheckGuidelineRuleHandler {

	private static final String MISRA_CHECK_IDENTIFIER = "misra-";
	private static final String SEI_CERT_CHECK_IDENTIFIER = "cert-";
	private static final String AUTOSAR_CHECK_IDENTIFIER = "autosar-";

	/**
	 * Captures everything after the last hyphen, e.g. "misra-c2012-5-5" yields "5". Only the final
	 * segment is compared with rule ids.
	 */
	private static final String MISRA_CHECK_IDENTIFIER_PATTERN = "-(?!.*-)(.+)$";
	/**
	 * Skips the first two hyphen-separated segments and captures the rest, e.g. "autosar-a-1-2"
	 * yields "1-2". An id with fewer than two hyphens does not match.
	 */
	private static final String AUTOSAR_CHECK_IDENTIFIER_PATTERN = "^(?:[^-]*-){2}(.*)$";
	private static final String SEI_CHECK_IDENTIFIER_PATTERN = "^(?:[^-]*-){2}(.*)$";

	private static final Map<String, Pattern> RULE_IDENTIFIER_TO_PATTERN = new HashMap<>();

	static {
		RULE_IDENTIFIER_TO_PATTERN.put(MISRA_CHECK_IDENTIFIER, Pattern.compile(MISRA_CHECK_IDENTIFIER_PATTERN));
		RULE_IDENTIFIER_TO_PATTERN.put(AUTOSAR_CHECK_IDENTIFIER, Pattern.compile(AUTOSAR_CHECK_IDENTIFIER_PATTERN));
		RULE_IDENTIFIER_TO_PATTERN.put(SEI_CERT_CHECK_IDENTIFIER, Pattern.compile(SEI_CHECK_IDENTIFIER_PATTERN));
	}

	/**
	 * Checks whether the given check id contains 'misra-', 'autosar-', or 'cert-' and returns the matching rule of all
	 * rules of the given standard if there is one.
	 */
	public static Optional<RulesetInfo> findRuleForCheckId(String checkId, List<RulesetInfo> allRules) {
		// The map is a HashMap, so the order in which the prefixes are tried is unspecified. An id
		// containing more than one prefix may resolve through any of them.
		for (var entry : RULE_IDENTIFIER_TO_PATTERN.entrySet()) {
			if (checkId.contains(entry.getKey())) {
				// The first prefix found decides the pattern. Other prefixes are not tried even if
				// this lookup finds no rule.
				return findRuleForCheckId(checkId, allRules, entry.getValue());
			}
		}
		return Optional.empty();
	}

	private static Optional<RulesetInfo> findRuleForCheckId(String checkId, List<RulesetInfo> allRules, Pattern pattern) {
		var matcher = pattern.matcher(checkId);
		if (!matcher.find()) {
			return Optional.empty();
		}

		for (RulesetInfo rule : allRules) {
			// Rule ids are compared case-insensitively, and the first rule in list order wins.
			if (rule.ruleId.equalsIgnoreCase(matcher.group(1))) {
				return Optional.of(rule);
			}
		}

		return Optional.empty();
	}

}
