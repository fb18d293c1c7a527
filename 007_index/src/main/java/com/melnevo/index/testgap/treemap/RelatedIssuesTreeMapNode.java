package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.MelnevoIssueId;

import java.awt.Color;
import java.util.Set;

import org.solmerio.lib.commons.test.NoIndexValueClass;

/** A node that shows related issue ids. This is only used for aggregating these issues along the hierarchy for the interactive traffic light. */
@NoIndexValueClass
public class RelatedIssuesTreeMapNode extends TreeMapNode {

	/** Json property name for {@link #relatedIssueIds}. */
	protected static final String RELATED_ISSUE_IDS_PROPERTY = "relatedIssueIds";


	/** Issue ids in the given node.
	 * This is only meant to be used for aggregating them along the hierarchy for the interactive traffic light.
	 */
	@JsonProperty(RELATED_ISSUE_IDS_PROPERTY)
	private final Set<MelnevoIssueId> relatedIssueIds;

	/**
	 * @param uniformPath   uniform path of the node.
	 * @param relatedIssueIds issue ids in the given node.
	 * @param area          area of the node.
	 * @param metricValue   value string of the node.
	 * @param color         color of the node.
	 */
	@JsonCreator
	public RelatedIssuesTreeMapNode(
		@JsonProperty("uniformPath") String uniformPath,
		@JsonProperty(RELATED_ISSUE_IDS_PROPERTY) Set<MelnevoIssueId> relatedIssueIds,
		@JsonProperty("area") double area,
		@JsonProperty(METRIC_VALUE_PROPERTY) String metricValue,
		@JsonProperty(COLOR_PROPERTY) Color color) {
		// The set is stored as passed, and a null set is kept as null.
		super(uniformPath, area, metricValue, color);
		this.relatedIssueIds = relatedIssueIds;
	}


	public Set<MelnevoIssueId> getRelatedIssueIds() {
		return relatedIssueIds;
	}
}
