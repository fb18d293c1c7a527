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
 * A named quality indicator that groups one or more {@link AnalysisGroup}s.
 */
@IndexValueClass(containedInBackup = true)
public class QualityIndicator extends ConfigurableObjectBase {

	private static final long serialVersionUID = 1L;

	static final String NAME_PROPERTY = "name";
	public static final String GROUPS_PROPERTY = "groups";
	public static final String INSTANCE_COMPARISON_ANALYSIS_GROUP_VIEW_PROPERTY = "analysisGroup";

	/** Name of the quality indicator. */
	@JsonProperty
	private final String name;

	/**
	 * The groups contained in this {@link QualityIndicator}.
	 */
	@JsonProperty
	@CanonicalJson(ordering = @CanonicalJson.OrderBy(properties = NAME_PROPERTY))
	private final List<AnalysisGroup> groups = new ArrayList<>();

	/** Constructor */
	@JsonCreator
	public QualityIndicator(@JsonProperty String name) {
		this.name = name;
	}

	/** Return the name of the {@link QualityIndicator}. */
	public String getName() {
		return name;
	}

	/**
	 * Returns an unmodifiable view of the currently configured groups.
	 */
	public UnmodifiableList<AnalysisGroup> getGroups() {
		return CollectionUtils.asUnmodifiable(groups);
	}

	/** Add a new group to this {@link QualityIndicator}. */
	public void addGroup(AnalysisGroup group) {
		groups.add(group);
	}

	/** Remove group from this {@link QualityIndicator} */
	public void removeGroup(AnalysisGroup group) {
		groups.remove(group);
	}

	/**
	 * Exposes groups to the instance comparison endpoint. Groups are mapped by name; for duplicate names the first
	 * group is kept.
	 */
	@JsonGetter(INSTANCE_COMPARISON_ANALYSIS_GROUP_VIEW_PROPERTY)
	@JsonView(SerializationViews.InstanceComparisonView.class)
	@Schema(hidden = true)
	Map<String, AnalysisGroup> instanceComparisonAnalysisGroups() {
		// The merge function keeps the first group for a duplicate name, and LinkedHashMap keeps
		// the list order in the JSON output.
		return groups.stream().collect(
				Collectors.toMap(NamedConfigurableObjectBase::getName, Function.identity(), (a, b) -> a,
						LinkedHashMap::new));
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Returns a map that maps the names of the groups to their options.
	 */
	public Map<String, Map<String, String>> getGroupToOptionsMapping() {
		// For duplicate group names the last group wins here, unlike in the instance comparison
		// map.
		Map<String, Map<String, String>> optionsMapPerGroup = new HashMap<>();
		getGroups().forEach(group -> optionsMapPerGroup.put(group.getName(), group.getOptions()));
		return optionsMapPerGroup;
	}
}
