package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The finding counts of one category (quality indicator) of a {@link FindingsSummaryInfo}, per group.
 */
public class FindingsSummaryCategoryInfo {

	/** The name of the JSON property holding {@link #category}. */
	private static final String CATEGORY_PROPERTY = "category";

	/** The name of the JSON property holding {@link #groupInfos}. */
	private static final String GROUP_INFOS_PROPERTY = "groupInfos";

	/** The name of the category. */
	@JsonProperty(CATEGORY_PROPERTY)
	private final String category;

	/** The counts per group of the category. */
	@JsonProperty(GROUP_INFOS_PROPERTY)
	private final List<FindingsSummaryGroupInfo> groupInfos;

	/** Constructor for a category without groups. */
	public FindingsSummaryCategoryInfo(String category) {
		this(category, new ArrayList<>());
	}

	@JsonCreator
	private FindingsSummaryCategoryInfo(@JsonProperty(CATEGORY_PROPERTY) String category,
			@JsonProperty(GROUP_INFOS_PROPERTY) List<FindingsSummaryGroupInfo> groupInfos) {
		this.category = category;
		this.groupInfos = new ArrayList<>(groupInfos);
	}

	/** Adds the counts of a group. */
	public void addGroupInfo(FindingsSummaryGroupInfo groupInfo) {
		groupInfos.add(groupInfo);
	}

	/** Returns the name of the category. */
	public String getCategory() {
		return category;
	}

	/** Returns the counts per group. */
	public List<FindingsSummaryGroupInfo> getGroupInfos() {
		return groupInfos;
	}
}
