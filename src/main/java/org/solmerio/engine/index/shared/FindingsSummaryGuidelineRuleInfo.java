package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The finding counts of one rule of a {@link FindingsSummaryGuidelineInfo}: all findings, the red ones, and how many
 * of the checks mapped to the rule are enabled and available.
 */
public class FindingsSummaryGuidelineRuleInfo {

	/** The name of the JSON property holding {@link #ruleName}. */
	private static final String RULE_NAME_PROPERTY = "ruleName";

	/** The name of the JSON property holding {@link #count}. */
	private static final String COUNT_PROPERTY = "count";

	/** The name of the JSON property holding {@link #countRed}. */
	private static final String COUNT_RED_PROPERTY = "countRed";

	/** The name of the JSON property holding {@link #numberOfEnabledChecks}. */
	private static final String NUMBER_OF_ENABLED_CHECKS_PROPERTY = "numberOfEnabledChecks";

	/** The name of the JSON property holding {@link #numberOfAvailableChecks}. */
	private static final String NUMBER_OF_AVAILABLE_CHECKS_PROPERTY = "numberOfAvailableChecks";

	/** The name of the rule. */
	@JsonProperty(RULE_NAME_PROPERTY)
	private final String ruleName;

	/** The number of findings. */
	@JsonProperty(COUNT_PROPERTY)
	private final int count;

	/** The number of red findings. */
	@JsonProperty(COUNT_RED_PROPERTY)
	private final int countRed;

	/** The number of enabled checks mapped to the rule. */
	@JsonProperty(NUMBER_OF_ENABLED_CHECKS_PROPERTY)
	private final int numberOfEnabledChecks;

	/** The number of checks mapped to the rule that are available for the languages of the project. */
	@JsonProperty(NUMBER_OF_AVAILABLE_CHECKS_PROPERTY)
	private final int numberOfAvailableChecks;

	/** Constructor. */
	@JsonCreator
	public FindingsSummaryGuidelineRuleInfo(@JsonProperty(RULE_NAME_PROPERTY) String ruleName,
			@JsonProperty(COUNT_PROPERTY) int count, @JsonProperty(COUNT_RED_PROPERTY) int countRed,
			@JsonProperty(NUMBER_OF_ENABLED_CHECKS_PROPERTY) int numberOfEnabledChecks,
			@JsonProperty(NUMBER_OF_AVAILABLE_CHECKS_PROPERTY) int numberOfAvailableChecks) {
		this.ruleName = ruleName;
		this.count = count;
		this.countRed = countRed;
		this.numberOfEnabledChecks = numberOfEnabledChecks;
		this.numberOfAvailableChecks = numberOfAvailableChecks;
	}

	/** Returns the name of the rule. */
	public String getRuleName() {
		return ruleName;
	}

	/** Returns the number of findings. */
	public int getCount() {
		return count;
	}

	/** Returns the number of red findings. */
	public int getCountRed() {
		return countRed;
	}

	/** Returns the number of enabled checks mapped to the rule. */
	public int getNumberOfEnabledChecks() {
		return numberOfEnabledChecks;
	}

	/** Returns the number of available checks mapped to the rule. */
	public int getNumberOfAvailableChecks() {
		return numberOfAvailableChecks;
	}
}
