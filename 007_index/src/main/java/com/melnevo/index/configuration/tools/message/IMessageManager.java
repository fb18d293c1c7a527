package com.melnevo.index.configuration.tools.message;

/**
 * Interface for all message managers of plugins.
 */
public interface IMessageManager {

	/**
	 * Get the category name used when writing findings
	 *
	 * @return category name used for all findings of this type.
	 */
	String getFindingCategoryName();

	/**
	 * Ruleid to finding group mapping.
	 *
	 * @param ruleId
	 *            Rule id of a specific finding.
	 * @return Group name for the finding with the respective rule id.
	 */
	String getFindingsGroupNameFor(String ruleId);

	/**
	 * Mapping from ruleId to the nice message name.
	 *
	 * @param ruleId
	 *            Rule id of a specific finding.
	 * @return Finding display message.
	 */
	String getReadableNameFor(String ruleId);

	/**
	 * Check whether we have a knowledge about the rule belonging to the ruleId.
	 *
	 * @param ruleId
	 *            Rule id of a specific finding.
	 * @return True iff the manager knows about the rule.
	 */
	boolean hasRule(String ruleId);
}
