/*
 * Reads mypy rules from a text resource into a map keyed by error code and shares them through a
 * lazily created singleton. Each line holds three fields separated by ":#:". Lookups return the
 * code itself as the group name and the stored name as the readable name, or null when the code is
 * unknown.
 */
package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.MypyConfiguration;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.resources.Resource;

/**
 * Knows how to render mypy findings that appear in Melnevo.
 */
public class MypyMessageManager implements IMessageManager {
	// name used for the whole category
	public static final String MYPY_FINDINGS_CATEGORY_NAME = "Mypy";

	// name used for the analysis group
	public static final String MYPY_ANALYSIS_GROUP_NAME = "Mypy";

	private static final String RULES_FILE = "mypy/rules.txt";

	private static final String FIELD_SEPARATOR = ":#:";
	private static final int FIELD_COUNT_PER_LINE = 3;
	private static MypyMessageManager instance;

	/**
	 * If the rules file lists an error code twice, the line that comes later replaces the earlier
	 * one.
	 */
	private final HashMap<String, MypyRule> mypyRulesByErrorCode = new HashMap<String, MypyRule>();

	public MypyMessageManager() {
		List<String> rules = Resource.of(MypyConfiguration.class, RULES_FILE).getLines();
		parseRules(rules).forEach(rule -> mypyRulesByErrorCode.put(rule.errorCode, rule));
	}

	@Override
	public String getFindingCategoryName() {
		return MYPY_FINDINGS_CATEGORY_NAME;
	}

	@Override
	public String getFindingsGroupNameFor(String errorCode) {
		// The group name is just the error code, and only codes present in the map get one.
		if (hasRule(errorCode)) {
			return errorCode;
		}
		return null;
	}

	@Override
	public String getReadableNameFor(String errorCode) {

		if (hasRule(errorCode)) {
			return mypyRulesByErrorCode.get(errorCode).errorName;
		}
		return null;
	}

	@Override
	public boolean hasRule(String errorCode) {
		return mypyRulesByErrorCode.containsKey(errorCode);
	}

	public Collection<MypyRule> getMypyRules() {
		return mypyRulesByErrorCode.values();
	}

	private static List<MypyRule> parseRules(List<String> ruleFileLines) {

		List<MypyRule> parsedRules = new ArrayList<>();

		for (String line : ruleFileLines) {
			// String.split drops trailing empty fields, so a line like "a:#:b:#:" gives two parts
			// and is skipped, as are blank lines and lines with extra fields.
			String[] parts = line.split(FIELD_SEPARATOR);
			if (parts.length != FIELD_COUNT_PER_LINE) {
				continue;
			}

			String errorCode = parts[0];
			String errorName = parts[1];
			String enablement = parts[2];
			EFindingEnablement defaultEnablement;
			try {
				// Enum.valueOf matches names exactly, including case, so any value that is not an
				// exact constant name falls back to AUTO.
				defaultEnablement = Enum.valueOf(EFindingEnablement.class, enablement);
			} catch (IllegalArgumentException ex) {
				defaultEnablement = EFindingEnablement.AUTO;
			}

			parsedRules.add(new MypyRule(errorCode, errorName, defaultEnablement));
		}

		return parsedRules;
	}

	/**
	 * Gets the message manager instance. Lazily instantiates it if needed.
	 */
	public static synchronized MypyMessageManager getInstance() {
		// Because the method is synchronized, concurrent first calls cannot build two instances.
		if (instance == null) {
			instance = new MypyMessageManager();
		}
		return instance;
	}

	/** A mypy rule with its error code, name and default enablement. */
	public static class MypyRule {
		public final String errorCode;
		public final String errorName;
		public final EFindingEnablement defaultEnablement;

		private MypyRule(String errorCode, String errorName, EFindingEnablement defaultEnablement) {
			CCSMAssert.isNotNull(errorCode);
			CCSMAssert.isNotNull(errorName);
			CCSMAssert.isNotNull(defaultEnablement);
			this.errorCode = errorCode;
			this.errorName = errorName;
			this.defaultEnablement = defaultEnablement;
		}

	}
}
