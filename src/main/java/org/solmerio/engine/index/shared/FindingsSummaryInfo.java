package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary of a list of findings: the finding counts per category (quality indicator), group and finding type, and
 * the finding counts per rule of the coding guidelines the findings are mapped to.
 */
public class FindingsSummaryInfo {

	/** The name of the JSON property holding {@link #categoryInfos}. */
	private static final String CATEGORY_INFOS_PROPERTY = "categoryInfos";

	/** The name of the JSON property holding {@link #guidelineInfos}. */
	private static final String GUIDELINE_INFOS_PROPERTY = "guidelineInfos";

	/** The counts per category, sorted by category name. */
	@JsonProperty(CATEGORY_INFOS_PROPERTY)
	private final List<FindingsSummaryCategoryInfo> categoryInfos;

	/** The counts per guideline. */
	@JsonProperty(GUIDELINE_INFOS_PROPERTY)
	private final List<FindingsSummaryGuidelineInfo> guidelineInfos;

	/** Constructor. */
	@JsonCreator
	public FindingsSummaryInfo(@JsonProperty(CATEGORY_INFOS_PROPERTY) List<FindingsSummaryCategoryInfo> categoryInfos,
			@JsonProperty(GUIDELINE_INFOS_PROPERTY) List<FindingsSummaryGuidelineInfo> guidelineInfos) {
		this.categoryInfos = new ArrayList<>(categoryInfos);
		this.guidelineInfos = new ArrayList<>(guidelineInfos);
	}

	/** Returns the counts per category. */
	public List<FindingsSummaryCategoryInfo> getCategoryInfos() {
		return categoryInfos;
	}

	/** Returns the counts per guideline. */
	public List<FindingsSummaryGuidelineInfo> getGuidelineInfos() {
		return guidelineInfos;
	}
}
