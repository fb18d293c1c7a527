package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.SerializationViews;
import org.solmerio.engine.commons.util.canonical.CanonicalJson;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Groups analysis groups that are logically related.
 */
@IndexValueClass(containedInBackup = true)
public class QualityIndicator extends ConfigurableObjectBase {

	private static final long serialVersionUID = 1L;

	/** Property name for {@link #name}. */
	/* package */ static final String NAME_PROPERTY = "name";
	/** Property name for {@link #groups}. */
	public static final String GROUPS_PROPERTY = "groups";
	/** Property name for the instance comparison view of {@link #groups}. */
	public static final String INSTANCE_COMPARISON_ANALYSIS_GROUP_VIEW_PROPERTY = "analysisGroup";

	/** The name of this quality indicator. */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** The groups for this quality indicator. */
	@JsonProperty(GROUPS_PROPERTY)
	@CanonicalJson(ordering = @CanonicalJson.OrderBy(properties = "name"))
	private final List<AnalysisGroup> groups = new ArrayList<>();

	/** Create instance with given name. */
	@JsonCreator
	public QualityIndicator(@JsonProperty(NAME_PROPERTY) String name) {
		this.name = name;
	}

	/** Return the name of this quality indicator. */
	public String getName() {
		return name;
	}

	/** Return the analysis groups that are part of this quality indicator. */
	public UnmodifiableList<AnalysisGroup> getGroups() {
		return CollectionUtils.asUnmodifiable(groups);
	}

	/**
	 * Adds a new analysis group definition to this quality indicator.
	 */
	public void addGroup(AnalysisGroup group) {
		groups.add(group);
	}

	/** Removes the given analysis group from the indicator. */
	public void removeGroup(AnalysisGroup group) {
		// Removes only the first equal occurrence.
		groups.remove(group);
	}

	/**
	 * Get all groups attached to this
	 * quality indicator as a map of Analysis-Group name and the corresponding object.
	 */
	@JsonGetter(INSTANCE_COMPARISON_ANALYSIS_GROUP_VIEW_PROPERTY)
	@JsonView(SerializationViews.InstanceComparisonView.class)
	@Schema(hidden = true)
	/* package */ Map<String, AnalysisGroup> instanceComparisonAnalysisGroups() {
		// Keys are group names in list order; on a duplicate name the first group wins.
		return groups.stream().collect(Collectors.toMap(AnalysisGroup::getName, Function.identity(),
				(analysisGroup, group) -> (analysisGroup), LinkedHashMap::new));
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Returns map with all {@link AnalysisGroup}s and their (Strings) options,
	 * for this quality indicator.
	 * <p>
	 * Key is the name of a group.
	 * Value is a Map with Strings for its options.
	 */
	public Map<String, Map<String, String>> getGroupToOptionsMapping() {
		Map<String, Map<String, String>> optionsMapPerGroup = new HashMap<>();
		// The group's own options map is put in, not a copy; a duplicate group name keeps the last
		// group's options.
		getGroups().forEach(group -> optionsMapPerGroup.put(group.getName(), group.getOptions()));
		return optionsMapPerGroup;
	}
}
