package com.melnevo.index.configuration.tools.message;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

/**
 * Base class for a message manager that additionally stores a specific rule prefix.
 */
public abstract class RulePrefixMessageManagerBase extends RuleBasedMessageManagerBase {
	private final String rulePrefix;

	protected RulePrefixMessageManagerBase(String findingCategory, String rulePrefix, String... rulesJsonFilePaths)
			throws ProjectConfigurationException {
		super(findingCategory, rulesJsonFilePaths);
		// Stored only for callers; this class does not filter rule ids by it.
		this.rulePrefix = rulePrefix;
	}

	public String getRulePrefix() {
		return rulePrefix;
	}
}
