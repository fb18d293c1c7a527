package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.melnevo.index.testgap.ETestGapState;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Treemap data in the form of a method hierarchy decorated with the respective state markers (e.g., indicating whether
 * a method is executed or not). Additionally, it provides meta info on the coverage used for determining the state.
 */
@JsonSerialize(using = TestGapTreeMapWrapperSerializer.class)
public class TestGapTreeMapWrapper {

	/**
	 * Each key name is shared by the JSON creator annotations and the hand-written
	 * serializeToJson, so renaming one changes both forms.
	 */
	private static final String TREEMAP_PROPERTY = "treemap";

	private static final String STATE_COUNTER_PROPERTY = "stateCounter";

	private static final String RATIO_PROPERTY = "ratio";

	private static final String END_COMMIT_PROPERTY = "endCommit";

	private static final String BASELINE_TIMESTAMP_PROPERTY = "baselineTimestamp";

	private static final String USED_PARTITIONS_PROPERTY = "usedPartitions";

	private static final String USED_CROSS_ANNOTATION_PROJECTS_PROPERTY = "usedCrossAnnotationProjects";

	/** Treemap hierarchy */
	@JsonProperty(TREEMAP_PROPERTY)
	private final TgaMethodTreeMapNode treemap;

	/** Counter for meta info regarding the treemap nodes */
	@JsonProperty(STATE_COUNTER_PROPERTY)
	private final CounterSet<ETestGapState> stateCounter;

	/** Percentage of the measures being covered */
	@JsonProperty(RATIO_PROPERTY)
	private final double ratio;

	/** The commit up until the re-calculated treemap data is valid */
	@JsonProperty(END_COMMIT_PROPERTY)
	private final CommitDescriptor endCommit;

	/** The baseline timestamp of the coverage used to determine state */
	@JsonProperty(BASELINE_TIMESTAMP_PROPERTY)
	private final long baselineTimestamp;

	/** The Test Partitions which were used to determine the test relevant code that was touched (for incremental coverage) */
	@JsonProperty(USED_PARTITIONS_PROPERTY)
	private final List<String> usedPartitions;

	/** Projects used in cross project measurement mode */
	@JsonProperty(USED_CROSS_ANNOTATION_PROJECTS_PROPERTY)
	private final Collection<PublicProjectId> usedCrossAnnotationProjects;


	/**
	 * Creates a wrapper from the given treemap and meta data.
	 */
	@JsonCreator
	public TestGapTreeMapWrapper(
		@JsonProperty(TREEMAP_PROPERTY) TgaMethodTreeMapNode treemap,
		@JsonProperty(STATE_COUNTER_PROPERTY) CounterSet<ETestGapState> stateCounter,
		@JsonProperty(RATIO_PROPERTY) double ratio, @JsonProperty(END_COMMIT_PROPERTY) CommitDescriptor endCommit,
		@JsonProperty(BASELINE_TIMESTAMP_PROPERTY) long baselineTimestamp,
		@JsonProperty(USED_PARTITIONS_PROPERTY) List<String> usedPartitions,
		@JsonProperty(USED_CROSS_ANNOTATION_PROJECTS_PROPERTY) Collection<PublicProjectId> usedCrossAnnotationProjects
	) {
		this.treemap = treemap;
		this.stateCounter = stateCounter;
		this.ratio = ratio;
		this.endCommit = endCommit;
		this.baselineTimestamp = baselineTimestamp;
		this.usedPartitions = usedPartitions;
		this.usedCrossAnnotationProjects = usedCrossAnnotationProjects;
	}

	/**
	 * Serializes this wrapper into a JSON string.
	 */
	public String serializeToJson() {
		// This output is written raw by TestGapTreeMapWrapperSerializer, so it must be complete,
		// valid JSON by itself.
		StringBuilder result = new StringBuilder("{");
		// Each append leaves a trailing comma; the last one is removed before the closing brace.
		appendCounters(result, STATE_COUNTER_PROPERTY, stateCounter);
		MethodBasedTreeMapSerializationUtils.append(result, RATIO_PROPERTY, ratio);
		MethodBasedTreeMapSerializationUtils.append(result, BASELINE_TIMESTAMP_PROPERTY, baselineTimestamp);
		// Calls toJson on the commit, so a null endCommit throws here.
		MethodBasedTreeMapSerializationUtils.append(result, END_COMMIT_PROPERTY, endCommit);
		MethodBasedTreeMapSerializationUtils.append(result, TREEMAP_PROPERTY, treemap);
		MethodBasedTreeMapSerializationUtils.append(result, USED_PARTITIONS_PROPERTY, usedPartitions);
		// Project ids are written as their string forms, so serializing does not write the object
		// structure of the ids.
		MethodBasedTreeMapSerializationUtils.append(result, USED_CROSS_ANNOTATION_PROJECTS_PROPERTY,
			CollectionUtils.map(usedCrossAnnotationProjects, ProjectIdBase::toString));
		// delete last comma
		result.deleteCharAt(result.length() - 1);
		return result.append("}").toString();
	}

	/**
	 * Serializes the given key and counters into the given string builder.
	 */
	private static void appendCounters(StringBuilder builder, String key, CounterSet<ETestGapState> counters) {
		MethodBasedTreeMapSerializationUtils.appendKey(builder, key);
		builder.append(JsonUtils.serializeToJSON(counters));
		builder.append(",");
	}

	/**
	 * Returns the root node of the treemap hierarchy.
	 */
	public TgaMethodTreeMapNode getTreemap() {
		return treemap;
	}

	/**
	 * Returns the counter for the states of the treemap nodes.
	 */
	public CounterSet<ETestGapState> getStateCounter() {
		return stateCounter;
	}

	/**
	 * Returns the ratio of the percentage being covered by tests.
	 */
	public Double getRatio() {
		return ratio;
	}

	/** Returns the Test Partitions which were used to determine the test relevant code that was touched (for incremental coverage) */
	public List<String> getUsedPartitions() {
		return usedPartitions;
	}

	/** Returns the projects that were used in cross project measurement mode */
	public Collection<PublicProjectId> getUsedCrossAnnotationProjects() {
		return usedCrossAnnotationProjects;
	}
}
