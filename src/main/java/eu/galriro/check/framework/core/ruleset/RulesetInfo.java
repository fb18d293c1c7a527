package eu.galriro.check.framework.core.ruleset;

/** One rule of a guideline (rule set), e.g. a rule of a coding standard, that checks map to. */
public class RulesetInfo {

	/** The readable name of the guideline the rule belongs to. */
	public final String rulesetName;

	/** The id of the rule within its guideline. */
	public final String ruleId;

	/** The category of the rule within its guideline, or an empty string. */
	public final String ruleCategory;

	/** The text of the rule. */
	public final String ruleText;

	/** Creates the rule info. */
	public RulesetInfo(String rulesetName, String ruleId, String ruleCategory, String ruleText) {
		this.rulesetName = rulesetName;
		this.ruleId = ruleId;
		this.ruleCategory = ruleCategory;
		this.ruleText = ruleText;
	}

	/** Returns the rule's id followed by its text, e.g. "Rule 15.1: The goto statement should not be used". */
	public String getFullDescription() {
		if (ruleText.isEmpty()) {
			return ruleId;
		}
		return ruleId + ": " + ruleText;
	}

	@Override
	public String toString() {
		return rulesetName + " " + getFullDescription();
	}
}
