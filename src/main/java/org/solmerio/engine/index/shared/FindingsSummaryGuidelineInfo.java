package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The finding counts of one coding guideline of a {@link FindingsSummaryInfo}: per rule of the guideline and per
 * rule category.
 */
public class FindingsSummaryGuidelineInfo {

	/** The name of the JSON property holding {@link #guidelineName}. */
	private static final String GUIDELINE_NAME_PROPERTY = "guidelineName";

	/** The name of the JSON property holding {@link #ruleInfos}. */
	private static final String RULE_INFOS_PROPERTY = "ruleInfos";

	/** The name of the JSON property holding {@link #ruleCategoryInfos}. */
	private static final String RULE_CATEGORY_INFOS_PROPERTY = "ruleCategoryInfos";

	/** The readable name of the guideline. */
	@JsonProperty(GUIDELINE_NAME_PROPERTY)
	private final String guidelineName;

	/** The counts per rule. */
	@JsonProperty(RULE_INFOS_PROPERTY)
	private final List<FindingsSummaryGuidelineRuleInfo> ruleInfos;

	/** The counts per rule category, summed over the rules of each category. */
	@JsonProperty(RULE_CATEGORY_INFOS_PROPERTY)
	private final List<FindingsSummaryGuidelineRuleCategoryInfo> ruleCategoryInfos;

	/** Constructor. */
	@JsonCreator
	public FindingsSummaryGuidelineInfo(@JsonProperty(GUIDELINE_NAME_PROPERTY) String guidelineName,
			@JsonProperty(RULE_INFOS_PROPERTY) List<FindingsSummaryGuidelineRuleInfo> ruleInfos,
			@JsonProperty(RULE_CATEGORY_INFOS_PROPERTY) List<FindingsSummaryGuidelineRuleCategoryInfo> ruleCategoryInfos) {
		this.guidelineName = guidelineName;
		this.ruleInfos = new ArrayList<>(ruleInfos);
		this.ruleCategoryInfos = new ArrayList<>(ruleCategoryInfos);
	}

	/** Returns the readable name of the guideline. */
	public String getGuidelineName() {
		return guidelineName;
	}

	/** Returns the counts per rule. */
	public List<FindingsSummaryGuidelineRuleInfo> getRuleInfos() {
		return ruleInfos;
	}

	/** Returns the counts per rule category. */
	public List<FindingsSummaryGuidelineRuleCategoryInfo> getRuleCategoryInfos() {
		return ruleCategoryInfos;
	}
}
