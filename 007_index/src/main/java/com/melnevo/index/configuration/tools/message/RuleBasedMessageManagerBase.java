package com.melnevo.index.configuration.tools.message;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.configuration.tools.Rule;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;

/**
 * Base class for message manager that can be called with a rule id and return information from a config file.
 */
public abstract class RuleBasedMessageManagerBase implements IMessageManager {
	/**
	 * Filled only in the constructor; duplicate ids across or within files keep the last one
	 * loaded.
	 */
	private final Map<String, Rule> ruleIdToRule;
	private final String findingCategory;

	/**
	 * Construct a mapping from rule id to rules.
	 * 
	 * @param findingCategory
	 *            category shown for findings by this message manager.
	 * @param rulesJsonFilePaths
	 *            paths to files containing rules in json format.
	 */
	protected RuleBasedMessageManagerBase(String findingCategory, String... rulesJsonFilePaths)
			throws ProjectConfigurationException {
		this.findingCategory = findingCategory;
		ruleIdToRule = new HashMap<>();
		for (String rulesJsonFilePath : rulesJsonFilePaths) {
			loadRules(rulesJsonFilePath);
		}
	}

	private void loadRules(String rulesJsonFilePath) throws ProjectConfigurationException {
		try {
			// Paths resolve relative to this class's package, not the subclass.
			String rulesFileContent = Resource.of(RuleBasedMessageManagerBase.class, rulesJsonFilePath).getContent();
			// Any read or parse failure is rethrown as ProjectConfigurationException, aborting
			// construction.
			Rule[] rules = JsonUtils.deserializeFromJsonWithNullCheck(rulesFileContent, Rule[].class);
			for (Rule rule : rules) {
				ruleIdToRule.put(rule.id, rule);
			}
		} catch (SolmeRioException | ResourceException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Returns the live values view; changes to its rules, as the Astrée manager does, affect later
	 * lookups.
	 */
	public Collection<Rule> getRules() {
		return ruleIdToRule.values();
	}

	private Rule getRule(String ruleId) {
		return ruleIdToRule.get(ruleId);
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasRule(String ruleId) {
		return ruleIdToRule.containsKey(ruleId);
	}

	/** {@inheritDoc} */
	@Override
	public String getFindingCategoryName() {
		return findingCategory;
	}

	/** {@inheritDoc} */
	@Override
	public String getFindingsGroupNameFor(String ruleId) {
		// Unknown ids pass null to the subclass, which typically throws.
		return getFindingsGroupNameFor(getRule(ruleId));
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableNameFor(String ruleId) {
		// Throws NullPointerException for an unknown rule id.
		return getRule(ruleId).type;
	}

	/**
	 * Gets the description for a rule
	 */
	public String getDescription(String ruleId) {
		return getRule(ruleId).description;
	}

	/**
	 * Gets the name of the findings group based on the rule
	 */
	public abstract String getFindingsGroupNameFor(Rule rule);

	/**
	 * Gets the name of the analysis group based on the rule
	 */
	public abstract String getAnalysisGroupNameFor(Rule rule);

	/**
	 * Gets the finding enablement based on the rule
	 */
	public abstract EFindingEnablement getFindingEnablementFor(Rule rule);

	/**
	 * Gets the name of the findings descriptor based on the rule
	 */
	public static String getFindingsDescriptorNameFor(Rule rule) {
		// the rule id is appended to the message
		return rule.message + " (" + rule.id + ")";
	}
}
