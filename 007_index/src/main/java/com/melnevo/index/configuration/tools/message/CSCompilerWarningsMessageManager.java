/*
 * Serves C# compiler warning rules through a lazily created singleton. The base constructor loads
 * the rules from two JSON resources into one map keyed by rule id. The overrides below then derive
 * names and enablement from each loaded Rule: the analysis group is built from the rule category,
 * the findings group is the bare rule id, and every rule is YELLOW.
 */
package com.melnevo.index.configuration.tools.message;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.configuration.tools.Rule;

import eu.galriro.check.framework.core.EFindingEnablement;

/**
 * Knows how to render C# Compiler warnings that appear in Melnevo.
 */
public class CSCompilerWarningsMessageManager extends RulePrefixMessageManagerBase {

	private static final String COMPILER_WARNINGS_JSON_FILE = "cs-compiler/cscompiler-rules.json";
	private static final String COMPILER_LEGACY_WARNINGS_JSON_FILE = "cs-compiler/cscompiler-legacy-rules.json";

	public static final String CATEGORY_NAME = "CSCompiler";
	private static final String RULE_PREFIX = "CS";

	private static CSCompilerWarningsMessageManager instance;

	private CSCompilerWarningsMessageManager() throws ProjectConfigurationException {
		// The legacy file is passed before the current one. The base constructor loads the paths
		// in order and puts each rule under its id, so an id found in both files keeps the
		// definition from cscompiler-rules.json.
		super(CATEGORY_NAME, RULE_PREFIX, COMPILER_LEGACY_WARNINGS_JSON_FILE, COMPILER_WARNINGS_JSON_FILE);
	}

	/**
	 * Gets the message manager instance. Lazily instantiates it if needed, which
	 * may throw an exception.
	 */
	public static synchronized CSCompilerWarningsMessageManager getInstance() throws ProjectConfigurationException {
		// If loading fails, the exception leaves instance null, so the next call tries to load
		// again.
		if (instance == null) {
			instance = new CSCompilerWarningsMessageManager();
		}
		return instance;
	}

	@Override
	public String getAnalysisGroupNameFor(Rule rule) {
		// For example, a rule with category "Usage" yields "Compiler warning Usage".
		return "Compiler warning " + rule.category;
	}

	@Override
	public String getFindingsGroupNameFor(Rule rule) {
		return rule.id;
	}

	@Override
	public EFindingEnablement getFindingEnablementFor(Rule rule) {
		return EFindingEnablement.YELLOW;
	}
}
