package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The finding counts of one analysis group of a {@link FindingsSummaryCategoryInfo}: all findings, the red ones,
 * and the counts per finding type.
 */
public class FindingsSummaryGroupInfo {

	/** The name of the JSON property holding {@link #group}. */
	private static final String GROUP_PROPERTY = "group";

	/** The name of the JSON property holding {@link #count}. */
	private static final String COUNT_PROPERTY = "count";

	/** The name of the JSON property holding {@link #countRed}. */
	private static final String COUNT_RED_PROPERTY = "countRed";

	/** The name of the JSON property holding {@link #typeIdInfos}. */
	private static final String TYPE_ID_INFOS_PROPERTY = "typeIdInfos";

	/** The name of the group. */
	@JsonProperty(GROUP_PROPERTY)
	private final String group;

	/** The number of findings in the group. */
	@JsonProperty(COUNT_PROPERTY)
	private final int count;

	/** The number of red findings in the group. */
	@JsonProperty(COUNT_RED_PROPERTY)
	private final int countRed;

	/** The counts per finding type of the group. */
	@JsonProperty(TYPE_ID_INFOS_PROPERTY)
	private final List<FindingsSummaryTypeIdInfo> typeIdInfos;

	/** Constructor for a group without finding type counts. */
	public FindingsSummaryGroupInfo(String group, int count, int countRed) {
		this(group, count, countRed, new ArrayList<>());
	}

	@JsonCreator
	private FindingsSummaryGroupInfo(@JsonProperty(GROUP_PROPERTY) String group,
			@JsonProperty(COUNT_PROPERTY) int count, @JsonProperty(COUNT_RED_PROPERTY) int countRed,
			@JsonProperty(TYPE_ID_INFOS_PROPERTY) List<FindingsSummaryTypeIdInfo> typeIdInfos) {
		this.group = group;
		this.count = count;
		this.countRed = countRed;
		this.typeIdInfos = new ArrayList<>(typeIdInfos);
	}

	/** Adds the counts of a finding type. */
	public void addTypeIdInfo(FindingsSummaryTypeIdInfo typeIdInfo) {
		typeIdInfos.add(typeIdInfo);
	}

	/** Returns the name of the group. */
	public String getGroup() {
		return group;
	}

	/** Returns the number of findings in the group. */
	public int getCount() {
		return count;
	}

	/** Returns the number of red findings in the group. */
	public int getCountRed() {
		return countRed;
	}

	/** Returns the counts per finding type. */
	public List<FindingsSummaryTypeIdInfo> getTypeIdInfos() {
		return typeIdInfos;
	}
}
