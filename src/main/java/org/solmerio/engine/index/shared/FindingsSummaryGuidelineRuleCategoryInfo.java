package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The finding counts of one rule category of a {@link FindingsSummaryGuidelineInfo}: all findings, the red ones, and how many
 * of the checks mapped to the rule category are enabled and available.
 */
public class FindingsSummaryGuidelineRuleCategoryInfo {

	/** The name of the JSON property holding {@link #category}. */
	private static final String CATEGORY_PROPERTY = "category";

	/** The name of the JSON property holding {@link #count}. */
	private static final String COUNT_PROPERTY = "count";

	/** The name of the JSON property holding {@link #countRed}. */
	private static final String COUNT_RED_PROPERTY = "countRed";

	/** The name of the JSON property holding {@link #numberOfEnabledChecks}. */
	private static final String NUMBER_OF_ENABLED_CHECKS_PROPERTY = "numberOfEnabledChecks";

	/** The name of the JSON property holding {@link #numberOfAvailableChecks}. */
	private static final String NUMBER_OF_AVAILABLE_CHECKS_PROPERTY = "numberOfAvailableChecks";

	/** The name of the rule category. */
	@JsonProperty(CATEGORY_PROPERTY)
	private final String category;

	/** The number of findings. */
	@JsonProperty(COUNT_PROPERTY)
	private final int count;

	/** The number of red findings. */
	@JsonProperty(COUNT_RED_PROPERTY)
	private final int countRed;

	/** The number of enabled checks mapped to the rule category. */
	@JsonProperty(NUMBER_OF_ENABLED_CHECKS_PROPERTY)
	private final int numberOfEnabledChecks;

	/** The number of checks mapped to the rule category that are available for the languages of the project. */
	@JsonProperty(NUMBER_OF_AVAILABLE_CHECKS_PROPERTY)
	private final int numberOfAvailableChecks;

	/** Constructor. */
	@JsonCreator
	public FindingsSummaryGuidelineRuleCategoryInfo(@JsonProperty(CATEGORY_PROPERTY) String category,
			@JsonProperty(COUNT_PROPERTY) int count, @JsonProperty(COUNT_RED_PROPERTY) int countRed,
			@JsonProperty(NUMBER_OF_ENABLED_CHECKS_PROPERTY) int numberOfEnabledChecks,
			@JsonProperty(NUMBER_OF_AVAILABLE_CHECKS_PROPERTY) int numberOfAvailableChecks) {
		this.category = category;
		this.count = count;
		this.countRed = countRed;
		this.numberOfEnabledChecks = numberOfEnabledChecks;
		this.numberOfAvailableChecks = numberOfAvailableChecks;
	}

	/** Returns the name of the rule category. */
	public String getCategory() {
		return category;
	}

	/** Returns the number of findings. */
	public int getCount() {
		return count;
	}

	/** Returns the number of red findings. */
	public int getCountRed() {
		return countRed;
	}

	/** Returns the number of enabled checks mapped to the rule category. */
	public int getNumberOfEnabledChecks() {
		return numberOfEnabledChecks;
	}

	/** Returns the number of available checks mapped to the rule category. */
	public int getNumberOfAvailableChecks() {
		return numberOfAvailableChecks;
	}
}
