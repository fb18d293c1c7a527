package com.melnevo.index.configuration.tools.message;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.configuration.tools.Rule;

import eu.galriro.check.framework.core.EFindingEnablement;

/** Knows how to render Absint Astrée findings that appear in Melnevo. */
public class AstreeMessageManager extends RuleBasedMessageManagerBase {

	// as there is no description available, we set a generic description
	private static final String ASTREE_GENERIC_DESCRIPTION = "No detailed descriptions available for Absint"
			+ " Astr\u00e9e checks (called alarms in Astr\u00e9e)";

	private static final String ASTREE_RULES_JSON_FILE = "astree/rules.json";
	private static final String CATEGORY_NAME = "Astree";

	private static AstreeMessageManager instance;

	/**
	 * Public, unlike the other managers, so callers may build instances that bypass the shared
	 * one; every loaded rule gets the same generic description.
	 */
	public AstreeMessageManager() throws ProjectConfigurationException {
		super(CATEGORY_NAME, ASTREE_RULES_JSON_FILE);
		for (Rule rule : getRules()) {
			// Overwrites whatever description the rules file held, so getDescription returns this
			// text for every Astrée rule.
			rule.description = ASTREE_GENERIC_DESCRIPTION;
		}
	}

	/**
	 * Gets the message manager instance. Lazily instantiates it if needed, which
	 * may throw an exception.
	 */
	public static synchronized AstreeMessageManager getInstance() throws ProjectConfigurationException {
		if (instance == null) {
			instance = new AstreeMessageManager();
		}
		return instance;
	}

	@Override
	public String getFindingsGroupNameFor(Rule rule) {
		// Same format as getFindingsDescriptorNameFor, so each rule forms its own findings group.
		return rule.message + " (" + rule.id + ")";
	}

	@Override
	public String getAnalysisGroupNameFor(Rule rule) {
		// the category field is used as group name
		return rule.category;
	}

	@Override
	public EFindingEnablement getFindingEnablementFor(Rule rule) {
		// Case-insensitive substring match, so any category mentioning "error" becomes RED; a null
		// category throws.
		if (rule.category.toLowerCase().contains("error")) {
			return EFindingEnablement.RED;
		}
		return EFindingEnablement.YELLOW;
	}

}
